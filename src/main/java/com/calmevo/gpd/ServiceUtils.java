package com.calmevo.gpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

// Service code maintenance helpers: the licence file, online key generation and stored treatment summaries.
final class ServiceUtils {
    private static final String PROGRAM_FIELD = "Program Selected";
    /**
     * Lines starting with this begin an imported summary. Only the lines before it are changed.
     */
    private static final String IMPORTED_MARK = "  -- Imported on ";

    static void deleteLicenseFile() throws IOException {
        Files.deleteIfExists(GPD.licensePath);
    }

    // Asks the licence server (server.prefs "license-server-url") to generate a key for the License Text entered.
    // The server answers 200 with the new key, or refuses with another status and a reason.
    static void generateLicenseOnline(JFrame owner) throws IOException {
        String text = JOptionPane.showInputDialog(owner, "License Text:", "Generate Key Online", JOptionPane.QUESTION_MESSAGE);
        // Null when the prompt is cancelled.
        if (text == null || text.trim().isEmpty())
            return;
        text = text.trim();

        int status;
        String reply;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(GPD.serverConfig.getProperty("license-server-url")).openConnection();
            // Output makes this a POST whose body is the trimmed text in UTF-8.
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // Sends the request and waits for the status.
            status = conn.getResponseCode();
            // getErrorStream can be null when a refusal has no body. The reply is then empty.
            InputStream is = (status == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
            reply = (is == null) ? "" : IOUtils.toString(is, StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            Utils.logger.log(Level.WARNING, "generateLicenseOnline()", ex);
            JOptionPane.showMessageDialog(owner, "Could not contact the license server:\n" + ex,
                "Generate Key Online", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (status != HttpURLConnection.HTTP_OK) {
            JOptionPane.showMessageDialog(owner, "The license server refused to generate a key:\n" + reply,
                "Generate Key Online", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Text and key are shown together in a read-only area so they can be selected and copied.
        JTextArea area = new JTextArea(text + "\n" + reply);
        area.setEditable(false);
        JOptionPane.showMessageDialog(owner, area, "New License", JOptionPane.INFORMATION_MESSAGE);
    }

    // Puts the device-name first line and the single "Program Selected" line of each treatment's summary data file
    // into its stored summary; returns the number of summaries changed.
    static int fixSummaryNameAndProgram(GpdDAO dao, WaitDialog wd) throws IOException {
        // Loaded once, before the loop.
        loadSummaryReplacements();
        int n = 0;

        for (Iterator<Treatment> it = dao.getTreatmentIterator(); it.hasNext(); ) {
            Treatment t = it.next();
            String summary = "";

            // Only the first data file with a summary extension is used.
            for (String key : t.treatmentData) {
                if (StringUtils.endsWithAny(key.toLowerCase(), GPD.driver.getSummaryExts())) {
                    Path p = GPD.fileMan.getPathForTreatmentData(t, key);
                    // The stored contents are fetched to a local path before extracting.
                    GPD.dbFileMan.retrieveTreatmentDataContents(t, key, p);
                    summary = GPD.driver.extractSummary(p);
                    break;
                }
            }

            // Treatments without a summary file are skipped.
            if (summary.isEmpty())
                continue;

            String info = fixNameAndProgram(t.info, summary);
            if (!info.equals(t.info)) {
                t.info = info;
                dao.saveTreatment(t);
                // The count shown counts the summaries changed.
                wd.setMessage(Utils.fmt("%d treatment summaries fixed", ++n));
            }
        }

        return n;
    }

    // Applies Utils.processSummaryFields to every line of every stored summary; returns the number changed.
    static int processSummaryFields(GpdDAO dao) throws IOException {
        loadSummaryReplacements();
        int n = 0;

        for (Iterator<Treatment> it = dao.getTreatmentIterator(); it.hasNext(); ) {
            Treatment t = it.next();
            String[] lines = t.info.split("\n", -1);   // line by line, so blank lines are kept

            for (int i = 0; i < lines.length; i++)
                lines[i] = StringUtils.chomp(Utils.processSummaryFields(lines[i]));

            String info = String.join("\n", lines);
            if (!info.equals(t.info)) {
                t.info = info;
                dao.saveTreatment(t);
                n++;
            }
        }

        return n;
    }

    // As TreatmentList.init: replacements loaded if enabled, otherwise cleared.
    private static void loadSummaryReplacements() {
        // When disabled, replacements are cleared so earlier ones do not apply.
        if (Utils.parseBoolean(GPD.prefs.getProperty("perform_summary_replacements")))
            Utils.loadSummaryReplacements(GPD.summaryReplacementsPath);
        else Utils.setSummaryReplacements(null, null);
    }

    // The summary's first (device name) line put first in info, and its "Program Selected" line in place of
    // those in info, up to the first imported summary.
    private static String fixNameAndProgram(String info, String summary) {
        // StringUtils.split drops empty lines, so index 0 is the first non-empty summary line.
        List<String> summaryLines = Arrays.asList(StringUtils.split(summary, '\n'));
        // Splitting with -1 keeps trailing blank lines, and there is always at least one element.
        List<String> lines = new ArrayList<>(Arrays.asList(info.split("\n", -1)));

        // The name line is prepended unless it is already first.
        if (!lines.get(0).equals(summaryLines.get(0)))
            lines.add(0, summaryLines.get(0));

        // end is the index of the first imported-summary line, or the line count if there is none.
        int end = 0;
        while (end < lines.size() && !lines.get(end).startsWith(IMPORTED_MARK))
            end++;

        int at = -1;
        // Walks backwards so removals don't shift unvisited lines. at ends at the position of the
        // first program line removed.
        for (int i = end - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(PROGRAM_FIELD)) {
                lines.remove(i);
                end--;
                at = i;
            }
        }

        for (int i = 0; i < summaryLines.size(); i++) {
            if (summaryLines.get(i).startsWith(PROGRAM_FIELD)) {
                // The new line goes where the first old one was. Without an old one it goes at its
                // summary index, capped at end. E.g. [name, A, "Program Selected: 1", B] puts it
                // back at 2.
                lines.add(at >= 0 ? at : Math.min(i, end), summaryLines.get(i));
                break;
            }
        }

        return String.join("\n", lines);
    }
}
