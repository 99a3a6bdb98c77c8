/*
 * Runs each export on the Treatment List's File menu end to end for one patient, whose info
 * carries PATIENT ID 77. Treatments are stored first, then the window is opened with its first
 * list entry selected. Menu items are clicked off the event thread, and file choosers and
 * completion prompts are answered through helpers in TreatmentListTest and TestGPD. The resulting
 * files are read back: CSV lines, PDF page counts, page text and embedded files through iText, and
 * EDF header fields at fixed byte offsets. Preferences set in GPD.prefs during a test steer the
 * exports that follow, so their order within a test matters.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNameTree;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Treatment List's exports, reports and printing (File menu), driven as a user does
class ExportTest {
    @TempDir Path dir;
    /**
     * Recreated before each test together with the rest of the environment.
     */
    Patient patient;
    /**
     * Set by open(); used only by tests that open the window.
     */
    JFrame frame;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        patient = TestGPD.patient("nurse", "Ann Lee", "PATIENT ID: 77\n");
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    /**
     * The day is a day of March 2026 at 09:00, as the later assertions show: day 10 gives
     * "2026-03-10 09:00".
     */
    Treatment treatment(String info, int day, String... data) throws Exception {
        return TestGPD.treatment(patient, info, day, data);
    }

    // The Treatment List with its first (newest) treatment selected
    void open() throws Exception {
        TestGPD.onEDT(() -> GPD.showTreatmentWindow(patient));
        frame = TestGPD.showingFrame("returnButton");
        // Index 0 is the newest treatment, since the list and the CSV rows run newest first.
        TestGPD.onEDT(() -> TestGPD.find(frame, "treatmentList", JList.class).setSelectedIndex(0));
    }

    void clickLater(String name) {
        TreatmentsChartTest.clickLater(frame, name);
    }

    // A yes/no question at the end of a job: No, and wait for the job to end
    static void no(String title) throws Exception {
        TestGPD.answer(title, "No");
        // Used as a barrier: the empty task runs only after the events the answer queued on the
        // event thread.
        TestGPD.onEDT(() -> { });
    }

    // Embedded files of a PDF, by name
    static Map<String, String> attachments(Path pdf) throws Exception {
        // Embedded files sit in the catalog's Names dictionary under EmbeddedFiles; a PDF without
        // Names gives an empty map. The TreeMap keeps names sorted, so tests can compare key lists
        // in name order.
        PdfReader reader = new PdfReader(pdf.toString());
        Map<String, String> files = new TreeMap<>();
        PdfDictionary names = reader.getCatalog().getAsDict(PdfName.NAMES);
        if (names != null) {
            for (Map.Entry<String, PdfObject> e : PdfNameTree.readTree(names.getAsDict(PdfName.EMBEDDEDFILES)).entrySet()) {
                PdfDictionary spec = (PdfDictionary) PdfReader.getPdfObject(e.getValue());
                // Each file specification holds its stream under F inside its EF dictionary.
                PRStream stream = (PRStream) PdfReader.getPdfObject(spec.getAsDict(PdfName.EF).get(PdfName.F));
                // ISO-8859-1 maps each byte to exactly one character, so binary EDF content
                // survives and its leading text can be matched.
                files.put(e.getKey(), new String(PdfReader.getStreamBytes(stream), StandardCharsets.ISO_8859_1));
            }
        }
        reader.close();
        return files;
    }

    static int pages(Path pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.toString());
        int n = reader.getNumberOfPages();
        reader.close();
        return n;
    }

    static String edfField(byte[] edf, int offset, int length) {
        // EDF header fields are fixed-width, space-padded ASCII, and the trim removes the padding.
        return new String(edf, offset, length, StandardCharsets.US_ASCII).trim();
    }

    // all fields of all treatments, units removed
    @Test
    void treatmentsAreExportedAsCSV() throws Exception {
        // CSV columns are the info fields of all treatments plus generated ones, in alphabetical
        // order. A field a treatment lacks is written as N/A, units such as "%" are removed, and a
        // finalized treatment is marked with √.
        treatment("CHARGE: 50 %\nNOTES: calm", 10);
        Treatment t = treatment("CHARGE: 75 %", 12);
        // Saved a second time so the FINALIZED column picks up the flag.
        t.finalized = true;
        GPD.dao.saveTreatment(t);
        open();
        clickLater("exportCSVMenuItem");
        // The name is given without an extension, and ".csv" is appended to it.
        TreatmentListTest.choose("Save", dir.resolve("all").toFile());
        assertEquals("Treatment CSV data saved as all.csv", TestGPD.message("Message"));
        List<String> rows = Files.readAllLines(dir.resolve("all.csv"));
        assertEquals("CHARGE,FINALIZED,NOTES,PATIENT COUNTER,TREATMENT COUNTER,TREATMENT DATE", rows.get(0));
        assertTrue(rows.get(1).matches("75,\u221a,N/A,\\d+,\\d+,2026-03-12 09:00"), rows.get(1));
        assertTrue(rows.get(2).matches("50,N/A,calm,\\d+,\\d+,2026-03-10 09:00"), rows.get(2));
        // A header plus one row per treatment.
        assertEquals(3, rows.size());
    }

    // the chosen recording's samples in microvolts, a row per sample point
    @Test
    void recordingSamplesAreExportedAsCSV() throws Exception {
        treatment("CHARGE: 50 %", 10, "sample.dat");
        open();
        clickLater("exportCSVGraphMenuItem");
        // The chooser asks which of the treatment's recordings to export.
        TreatmentListTest.pick("Choose Treatment Data", "sample.dat");
        TreatmentListTest.choose("Save", dir.resolve("samples").toFile());
        no("CSV Saved");
        List<String> rows = Files.readAllLines(dir.resolve("samples.csv"));
        assertEquals("EEG1 (uV),EEG2 (uV),EMG (uV),ECG (uV)", rows.get(0));
        // A header plus 400 rows, one per sample point; each row holds four channel values with
        // one decimal place.
        assertEquals(1 + 400, rows.size());
        assertTrue(rows.get(1).matches("-?\\d+\\.\\d,-?\\d+\\.\\d,-?\\d+\\.\\d,-?\\d+\\.\\d"), rows.get(1));
    }

    // the report: the summary on one page, the recording's graph on the next
    @Test
    void treatmentReportIsExportedAsPDF() throws Exception {
        treatment("CHARGE: 50 %", 10, "sample.dat");
        open();
        clickLater("exportPDFMenuItem");
        TreatmentListTest.choose("Save", dir.resolve("report").toFile());
        no("PDF Saved");
        // Two pages: the summary, then the recording's graph.
        assertEquals(2, pages(dir.resolve("report.pdf")));
        // With default preferences nothing is embedded.
        assertEquals(Map.of(), attachments(dir.resolve("report.pdf")));

        // without the page break the graph follows the summary, labeled as on a page of its own
        GPD.prefs.setProperty("pdf_graph_page_break", "false");
        GPD.prefs.setProperty("pdf_text_rendering", "ASCII"); // text, not shapes: it can be read back
        clickLater("exportPDFMenuItem");
        TreatmentListTest.choose("Save", dir.resolve("one").toFile());
        no("PDF Saved");
        // The graph title follows the summary directly on the same single page.
        assertEquals(1, pages(dir.resolve("one.pdf")));
        String page = PdfTextExtractor.getTextFromPage(new PdfReader(dir.resolve("one.pdf").toString()), 1);
        assertTrue(page.contains("CHARGE: 50 %\nTreatment Report Graph: sample.dat"), page);
    }

    // the preferences' custom summary instead: the template's fields filled from the treatment, aligned to units
    @Test
    void reportWithTheCustomSummary() throws Exception {
        // The info is the summary the driver extracts from the sample recording, so the template
        // has real fields to fill.
        treatment(GPD.driver.extractSummary(TestGPD.sample()), 10, "sample.dat");
        GPD.prefs.setProperty("pdf_use_custom_treatment_summary", "true");
        GPD.prefs.setProperty("pdf_text_rendering", "ASCII"); // text, not shapes: it can be read back
        open();
        clickLater("exportPDFMenuItem");
        TreatmentListTest.choose("Save", dir.resolve("report").toFile());
        no("PDF Saved");
        String page = PdfTextExtractor.getTextFromPage(new PdfReader(dir.resolve("report.pdf").toString()), 1);
        // Values are padded so units line up; a field with no value prints N/A.
        assertTrue(page.contains("Charge Delivered:        252 mC\n"), page);
        assertTrue(page.contains("Peak Heart Rate:         N/A"), page);
    }

    // what gets attached to the report, as the preferences say, only when iText is there; temporary files removed
    @Test
    void reportAttachmentsFollowThePreferences() throws Exception {
        Treatment t = treatment("CHARGE: 50 %", 10, "a.dat", "b.mon");
        open();
        Path pdf = dir.resolve("r.pdf");
        // Writes a bare report directly; checkAttachPdfDataFiles then embeds files into it
        // according to the current preferences.
        Export.saveTreatmentAsPDF2(t, t.info, "Ann Lee", pdf);
        GPD.prefs.setProperty("pdf_attach_graph_data", "true");
        GPD.prefs.setProperty("pdf_attach_graph_data_format", "EDF");
        GPD.prefs.setProperty("pdf-attach-csv-summary", "true");
        GPD.treatmentWindow.checkAttachPdfDataFiles(t, pdf);
        Map<String, String> files = attachments(pdf);
        // Only a-dat.edf is attached, because the .mon recording is left out until monitoring data
        // is included. Attachment names replace the dot with a dash and add the format's
        // extension.
        assertEquals(List.of("a-dat.edf", "summary.csv"), List.copyOf(files.keySet()));
        // The EDF begins with version "0" padded to 8 bytes, followed by the patient field "77".
        assertTrue(files.get("a-dat.edf").startsWith("0       77 "));
        // The summary CSV omits the NOTES column this treatment lacks and ends its rows with CRLF.
        assertTrue(files.get("summary.csv").startsWith("CHARGE,FINALIZED,PATIENT COUNTER,TREATMENT COUNTER,TREATMENT DATE\r\n50,"));

        // The report is rewritten before each round, so attachments from the previous round do not
        // carry over.
        Export.saveTreatmentAsPDF2(t, t.info, "Ann Lee", pdf);
        GPD.prefs.setProperty("pdf_attach_graph_data_format", "CSV");
        GPD.prefs.setProperty("pdf_attach_include_monitoring_data", "true");
        GPD.prefs.setProperty("pdf-attach-csv-summary", "false");
        GPD.treatmentWindow.checkAttachPdfDataFiles(t, pdf);
        assertEquals(List.of("a-dat.csv", "b-mon.csv"), List.copyOf(attachments(pdf).keySet()));
        // Temporary files made while attaching are removed afterwards.
        assertEquals(List.of(), TestGPD.names(GPD.directoryPaths.get("temp-dir")));

        Export.saveTreatmentAsPDF2(t, t.info, "Ann Lee", pdf);
        // With the PDF library flagged as unavailable, nothing is attached.
        GPD.pdfLibAvailable = false;
        GPD.treatmentWindow.checkAttachPdfDataFiles(t, pdf);
        assertEquals(Map.of(), attachments(pdf));
    }

    // a report per treatment, named by patient ID and time
    @Test
    void everyTreatmentIsExportedAsPDF() throws Exception {
        treatment("CHARGE: 50 %", 10, "sample.dat");
        treatment("CHARGE: 75 %", 12);
        Path out = Files.createDirectories(dir.resolve("pdfs"));
        open();
        clickLater("exportAllPDFMenuItem");
        TreatmentListTest.choose("Save", out.toFile());
        no("PDF Files Saved");
        // Names are the patient ID plus yyyyMMddHHmmss: 10 March 2026 at 09:00 gives
        // 77-20260310090000.pdf.
        assertEquals(List.of("77-20260310090000.pdf", "77-20260312090000.pdf"), TestGPD.names(out));
        assertEquals(2, pages(out.resolve("77-20260310090000.pdf")));
        // A treatment without a recording gets only the summary page.
        assertEquals(1, pages(out.resolve("77-20260312090000.pdf")));
        // Exporting all treatments leaves the list selection unchanged.
        TestGPD.onEDT(() -> assertEquals(0, TestGPD.find(frame, "treatmentList", JList.class).getSelectedIndex()));
    }

    // one EDF per recording of the treatment: its header, one 2-s record of 4 signals for 400 sample points
    @Test
    void treatmentIsExportedAsEDF() throws Exception {
        treatment("CHARGE: 50 %", 10, "sample.dat");
        treatment("CHARGE: 75 %", 12, "a.dat", "b.dat");
        open();
        clickLater("exportEDFMenuItem");
        // With two recordings, the chosen name is split into two-1.edf and two-2.edf.
        TreatmentListTest.choose("Save", dir.resolve("two.edf").toFile());
        no("EDF Saved");
        assertTrue(Files.exists(dir.resolve("two-1.edf")) && Files.exists(dir.resolve("two-2.edf")));
        // The recording field, 80 bytes at offset 88, holds the treatment time plus "-2" for the
        // second recording.
        assertEquals("2026-03-12 09:00-2", edfField(Files.readAllBytes(dir.resolve("two-2.edf")), 88, 80));

        // Index 1 is the older treatment, which has a single recording.
        TestGPD.onEDT(() -> TestGPD.find(frame, "treatmentList", JList.class).setSelectedIndex(1));
        clickLater("exportEDFMenuItem");
        TreatmentListTest.choose("Save", dir.resolve("one").toFile());
        no("EDF Saved");
        byte[] edf = Files.readAllBytes(dir.resolve("one.edf"));
        // The fields read are version 0/8, patient 8/80, recording 88/80, start date 168/8
        // (dd.mm.yy), start time 176/8, and header size 184/8. Then come record count 236/8,
        // record seconds 244/8, signal count 252/4, and a 16-byte label per signal starting at
        // 256.
        assertEquals(List.of("0", "77", "2026-03-10 09:00", "10.03.26", "09.00.00", "1280", "1", "2", "4", "EEG1", "EEG2", "EMG", "ECG"),
                List.of(edfField(edf, 0, 8), edfField(edf, 8, 80), edfField(edf, 88, 80), edfField(edf, 168, 8),
                        edfField(edf, 176, 8), edfField(edf, 184, 8), edfField(edf, 236, 8), edfField(edf, 244, 8),
                        edfField(edf, 252, 4), edfField(edf, 256, 16), edfField(edf, 272, 16), edfField(edf, 288, 16),
                        edfField(edf, 304, 16)));
        // The header is 256 + 4×256 = 1280 bytes, and the data is 4 signals × 400 samples × 2
        // bytes = 3200, so 400 samples in one 2-second record is 200 per second.
        assertEquals(1280 + 4 * 400 * 2, edf.length);
    }

    // every treatment with a recording as EDF, named by the auto-export name template
    @Test
    void everyTreatmentIsExportedAsEDF() throws Exception {
        treatment("CHARGE: 50 %", 10, "sample.dat");
        // A treatment without a recording produces no EDF.
        treatment("NOTES: none", 11);
        treatment("CHARGE: 75 %", 12, "a.dat", "b.dat");
        Path out = Files.createDirectories(dir.resolve("edfs"));
        // The template gives 77_20260310.edf; a treatment with two recordings adds -1 and -2 to
        // the name.
        GPD.prefs.setProperty("auto_export_filename", "${PATIENT ID}_${DATESTAMP}");
        open();
        clickLater("exportAllEDFMenuItem");
        TreatmentListTest.choose("Save", out.toFile());
        no("EDF Files Saved");
        assertEquals(List.of("77_20260310.edf", "77_20260312-1.edf", "77_20260312-2.edf"), TestGPD.names(out));
    }

    // the report PDF goes to the printer, here a custom print command that copies it; a failing command is reported
    @Test
    void treatmentReportIsPrintedWithTheCustomCommand() throws Exception {
        treatment("CHARGE: 50 %", 10, "sample.dat");
        GPD.prefs.setProperty("use_custom_print_command", "true");
        // ${PDF} is replaced by the report's path, so cp leaves a copy where the test can count
        // its pages.
        GPD.prefs.setProperty("custom_print_command", "cp ${PDF} " + dir.resolve("printed.pdf"));
        open();
        // A direct click is used here because success shows no prompt; the failing run below uses
        // clickLater because its error dialog is modal.
        TreatmentsChartTest.click(frame, "printReportMenuItem");
        assertEquals(2, pages(dir.resolve("printed.pdf")));
        // The printed report is also kept in printout-dir, under the same ID-and-time name as the
        // batch PDF export.
        assertTrue(Files.exists(GPD.directoryPaths.get("printout-dir").resolve("77-20260310090000.pdf")));

        // The false command exits with code 1, and that code appears in the Print Error message.
        GPD.prefs.setProperty("custom_print_command", "false ${PDF}");
        clickLater("printReportMenuItem");
        assertEquals("Error printing treatment report:\nCustom print command failed (exit code 1)",
                TestGPD.message("Print Error"));
    }

    // the chosen FreeMarker templates rendered on the patient and all treatments, into the chosen folder
    @Test
    void summaryReportsAreRenderedFromTheTemplates() throws Exception {
        treatment("CHARGE: 50 %", 10);
        treatment("CHARGE: 75 %", 12);
        // The template reads fields by name from the patient, from every treatment (newest first)
        // and from the selected treatment, here the 75 % one at index 0.
        Files.writeString(GPD.templatePath.resolve("course.ftl"),
                "${patient['PATIENT ID']}: <#list treatments as t>${t['CHARGE']}; </#list>now ${currentTreatment['CHARGE']}");
        Path out = Files.createDirectories(dir.resolve("reports"));
        open();
        clickLater("summaryReportsMenuItem");
        JDialog d = TestGPD.awaitDialog("Choose Summary Report Templates");
        TestGPD.onEDT(() -> TestGPD.find(d, "templateList", JList.class).setSelectedIndex(0));
        SwingUtilities.invokeLater(TestGPD.find(d, "okButton", JButton.class)::doClick);
        TreatmentListTest.choose("Save", out.toFile());
        no("Summary Saved");
        List<String> reports = TestGPD.names(out);
        assertEquals(1, reports.size());
        // The output name is the template's base name plus a 14-digit timestamp and .txt.
        assertTrue(reports.get(0).matches("course-\\d{14}\\.txt"), reports.get(0));
        assertEquals("77: 75 %; 50 %; now 75 %", Files.readString(out.resolve(reports.get(0))));
    }
}
