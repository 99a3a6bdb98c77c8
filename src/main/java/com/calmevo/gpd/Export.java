/*
 * Exports treatments and patients in four forms: a CSV table of parsed treatment fields, a CSV of
 * one data file's samples per channel, a paginated PDF report, and template-rendered summary
 * files. The PDF path writes the header and summary lines first. It then walks each .dat or .gpdt
 * data file and calls drawGraphPortion once per row of secsPerRow seconds. The page, its
 * Graphics2D and the baseline y carry over from the text into the graphs, so graphs continue on
 * the text's last page unless the page-break preference is set. The two summary-report methods
 * build a nested map of parsed fields and render every named template into outputDir.
 */
package com.calmevo.gpd;

import com.calmevo.thymatron.DATFile;
import com.calmevo.thymatron.GPDTFile;
import com.orsonpdf.PDFDocument;
import com.orsonpdf.PDFGraphics2D;
import com.orsonpdf.PDFHints;
import com.orsonpdf.Page;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class Export {

    /**
     * Generates a spreadsheet-compatible CSV file containing patient/treatment data.
     *
     * @param treatments the treatments to export
     * @param fields     the field names to export; if null, exports all fields
     */
    static void printTreatmentsAsCSV(BufferedWriter bw, List<Treatment> treatments, Collection<String> fields)
            throws IOException {
        // One map is reused for every treatment; each row reads whatever parseTreatment has put
        // into it for the current treatment.
        HashMap<String, String> fieldMap = new HashMap<>(32);
        // With no field list given, the columns are the union of keys over all treatments, so a
        // column appears if any one treatment has that field.
        if (fields == null) {
            // Generate list of all fields for all treatments
            fields = new HashSet<>(32);

            for (Treatment t : treatments) {
                Text.parseTreatment(t, fieldMap, true);
                fields.addAll(fieldMap.keySet());
            }
        }

        // Sort field names
        String[] headers = new String[fields.size()];
        // Sorting gives a fixed alphabetical column order whatever the collection's iteration
        // order; a caller's list with duplicates would give duplicate columns.
        headers = fields.toArray(headers);
        Arrays.sort(headers);

        boolean removeUnits = Utils.parseBoolean(GPD.prefs.getProperty("remove_field_value_units"));

        // The header row is written when the printer is created; the printer writes through the
        // caller's writer, which the caller still owns and must close.
        CSVPrinter printer = CSVFormat.EXCEL.withHeader(headers).print(bw);
        for (Treatment t : treatments) {
            Text.parseTreatment(t, fieldMap, true);

            // Values are emitted in header order so that each row lines up with the sorted header.
            for (String field : headers) {
                String val = null;
                // These three columns come from the treatment object itself rather than from the
                // parsed map.
                switch (field) {
                    case "TREATMENT DATE":
                        val = Utils.formatDateTime(t.getTreatmentTime());
                        break;
                    case "TREATMENT COUNTER":
                        val = t.treatmentId.toString();
                        break;
                    case "PATIENT COUNTER":
                        val = t.parentPatientId.toString();
                        break;
                    default:
                        val = fieldMap.get(field);
                }

                // Missing and empty values both become N/A, and unit stripping runs only on
                // non-empty values, so N/A is never passed to getNumericalFieldValue.
                if (val == null || val.length() == 0) {
                    // Spreadsheet-compatible CSV file should have a value for every column
                    val = "N/A";
                } else if (removeUnits) {
                    val = Utils.getNumericalFieldValue(val);
                }

                printer.print(val);
            }

            printer.println();
        }
    }

    /**
     * Exports the sampled treatment data of all channels to a CSV format.
     *
     * @param t         The treatment whose sampled data to export
     * @param dataIndex Index of the data file
     * @param savePath  The path to write the CSV data to
     */
    static void saveTreatmentDataAsCSV(Treatment t, int dataIndex, Path savePath) throws IOException {
        // dataIndex indexes t.treatmentData; an index outside the list makes List.get throw.
        String dataKey = t.treatmentData.get(dataIndex);
        Path dataPath = GPD.fileMan.getPathForTreatmentData(t, dataKey);
        // The data is fetched into its local path before it is loaded, so loadFrom reads the
        // retrieved contents.
        GPD.dbFileMan.retrieveTreatmentDataContents(t, dataKey, dataPath);
        TreatmentDataSamples tds = TreatmentDataSamples.loadFrom(dataPath);

        // Files.newOutputStream with no options creates or truncates savePath; closing the writer
        // at the end of the block flushes everything the printer wrote.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(savePath)))) {
            // e.g., EEG1 (uV),EEG2 (uV)
            int numChannels = tds.channelNames.length;
            String[] headers = new String[numChannels];
            for (int i = 0; i < numChannels; i++) {
                // Each channel name gets a "(uV)" suffix, matching the microvolt values below.
                headers[i] = tds.channelNames[i] + " (uV)";
            }

            // One decimal place, e.g. 12.34 prints as 12.3 and -3.06 as -3.1.
            DecimalFormat df = new DecimalFormat("0.0");
            CSVPrinter printer = CSVFormat.EXCEL.withHeader(headers).print(bw);

            // One CSV row per sample point, with one column per channel in channel order.
            int n = tds.getNumSamplePoints();
            for (int i = 0; i < n; i++) {
                for (int c = 0; c < numChannels; c++) {
                    printer.print(df.format(tds.getSampleValueMicrovolts(c, i)));
                }
                printer.println();
            }
        }
    }

    /**
     * Fonts shared by the graph drawing; pdfTextFont is used for axis and channel labels, and
     * pdfMarkerFont is its rotated form for marker labels.
     */
    private static Font pdfLabelFont,
            pdfTextFont,
            pdfMarkerFont;
    /**
     * Thick strokes draw the border and channel separators, thin strokes draw the grid and
     * markers, and the trace stroke draws the signal.
     */
    private static Stroke pdfThickGridStroke,
            pdfThinGridStroke,
            pdfTraceStroke;

    /**
     * Saves a formatted "PDF document" report for a given treatment, including patient data and
     * the treatment's GPD/G treatment report graph if present, using the OrsonPDF generator.
     *
     * @param t           the treatment whose report is to be exported
     * @param summaryText UI formatted textual summary of the treatment
     * @param header      text that appears as a header in the exported report
     * @param savePath    the output file to write the report to
     */
    static void saveTreatmentAsPDF2(Treatment t,
                                    String summaryText,
                                    String header,
                                    Path savePath) throws IOException {
        // Parse print settings from saved preferences
        String pageSizeText = GPD.prefs.getProperty("pdf_page_size");
        // Each comma or space is a separator and runs of them merge, so "595, 842" gives two
        // tokens; the preference must hold at least two tokens or vals[1] throws.
        String vals[] = StringUtils.split(pageSizeText, ", ");
        int w = Utils.parseInt(vals[0], 612),
                h = Utils.parseInt(vals[1], 792),
                m = Utils.parseInt(GPD.prefs.getProperty("pdf_margin"));

        // Sanitize text and replace unsupported chars, if desired.
        Object drawStringType;
        // ASCII mode draws strings as standard text, so the summary is first mapped to plain
        // characters.
        if (GPD.prefs.getProperty("pdf_text_rendering").equals("ASCII")) {
            drawStringType = PDFHints.VALUE_DRAW_STRING_TYPE_STANDARD;
            // replaceEach handles the mappings whose output is longer than one character (² to ^2,
            // ß to SS), which replaceChars cannot do.
            summaryText = StringUtils.replaceEach(summaryText,
                    new String[]{"µ", "²", "ß"},
                    new String[]{"u", "^2", "SS"});
            // replaceChars swaps each character with the one at the same position in the second
            // string, e.g. é becomes e and × becomes x; the two strings must stay the same length
            // and in step.
            summaryText = StringUtils.replaceChars(summaryText,
                    "áåäàâǎçčðéëèêěíīïìîǐñóõöòôǒøřšúūüùûǔžÁÅÄÀÂǍÇČÐÉĒËÈÊĚÍĪÏÌÎǏÑÓÕÖÒÔǑØŘŠÚŪÜÙÛǓŽ×",
                    "aaaaaaccdeeeeeiiiiiinooooooorsuuuuuuzAAAAAACCDEEEEEEIIIIIINOOOOOOORSUUUUUUZx");
        } else {
            // Vector mode draws glyphs as paths, so characters are left as they are.
            drawStringType = PDFHints.VALUE_DRAW_STRING_TYPE_VECTOR;
        }

        // Parse which channels are enabled for drawing in exported EEG graph
        boolean[] channelsEnabled = Utils.booleanArrayPref("pdf_include_graph_channels", 4, true);

        // The count of enabled channels sets how the graph height is split between channels.
        int numChannelsEnabled = 0;
        for (boolean enabled : channelsEnabled) {
            if (enabled) numChannelsEnabled++;
        }

        // Pages accumulate in memory, and the bytes are written only once at the end.
        PDFDocument pdfDoc = new PDFDocument();
        pdfDoc.setTitle(header);
        pdfDoc.setAuthor("GPD Patient Database");

        // Gather summary and header into a single array of lines
        String[] summary = StringUtils.splitPreserveAllTokens(summaryText, '\n');
        String[] lines;
        // Header lines come first, then one blank line, then the summary; two header lines and ten
        // summary lines give thirteen lines with the blank at index 2.
        if (header != null && !header.isEmpty()) {
            String[] ha = StringUtils.splitPreserveAllTokens(header, '\n');
            lines = new String[ha.length + 1 + summary.length];
            System.arraycopy(ha, 0, lines, 0, ha.length);
            lines[ha.length] = "";
            System.arraycopy(summary, 0, lines, ha.length + 1, summary.length);
        } else {
            lines = summary;
        }

        Font summaryFont = GUIUtils.getInfoAreaFont().deriveFont(
                Utils.parseFloat(GPD.prefs.getProperty("pdf_font_size"), 11F));

        int fontSize = summaryFont.getSize();
        // Line pitch is the integer font size plus 3, e.g. 14 for an 11-point font.
        int pageLineHeight = fontSize + 3;

        // Paginate the text generated by the GPD report format
        int y = 0;
        Page page = null;
        PDFGraphics2D g2d = null;
        for (int lineNo = 0; lineNo < lines.length; lineNo++) {
            // A new page starts when the baseline reaches the bottom margin or when no page exists
            // yet; the previous page's graphics is disposed first.
            if (y >= h - m || page == null) {
                page = pdfDoc.createPage(new Rectangle(w, h));
                if (g2d != null) {
                    g2d.dispose();
                }
                g2d = page.getGraphics2D();

                g2d.setColor(Color.BLACK);
                g2d.setFont(summaryFont);
                g2d.setRenderingHint(PDFHints.KEY_DRAW_STRING_TYPE, drawStringType);
                // E.g. a margin of 36 and a font size of 11 put the first baseline at 47.
                y = m + fontSize;  // y refers to the baseline; want text to start at top margin
            }

            String line = lines[lineNo];
            if (!line.isEmpty()) {
                // Empty lines draw nothing but still advance y, which keeps blank lines as
                // vertical space.
                g2d.drawString(line, m, y);
            }

            y += pageLineHeight;
        }

        // Graph
        int graphWidth = w - 2 * m,
                graphHeight,
                secsPerRow;
        // The percentage becomes a factor, e.g. 100 gives 1.0 and 50 gives 0.5.
        float scale = Utils.parseFloat(GPD.prefs.getProperty("pdf_graph_scale"), 100F) / 100f;
        // A smaller scale fits more seconds per row: 7 seconds at scale 1, 14 at 0.5, and
        // round(3.5) = 4 at 2.
        secsPerRow = Math.round(Utils.intPref("pdf_graph_seconds_per_row", 7) / scale);
        // 270 points for four channels at scale 1; two channels give 135, and four channels at
        // scale 0.5 also give 135.
        graphHeight = (int) (270 * scale * numChannelsEnabled / 4f);

        // Override with channel height in pixels, if defined
        int customChannelHeight = Utils.intPref("pdf-graph-channel-height", 0);
        if (customChannelHeight != 0) {
            // E.g. a channel height of 60 with three channels enabled gives 180, ignoring the
            // scale.
            graphHeight = customChannelHeight * numChannelsEnabled;
        }

        // Override with custom secs-per-row, if defined
        int customSecsPerRow = Utils.intPref("pdf-graph-seconds-per-row", 0);
        if (customSecsPerRow != 0) {
            // This preference overrides the value derived from the scale.
            secsPerRow = customSecsPerRow;
        }

        // A row must fit between the margins, e.g. at most 720 for a 792-high page with 36-point
        // margins.
        graphHeight = Math.min(graphHeight, h - 2 * m);

        int x1 = m,
                x2 = w - m;
        // Samples interleave four channels per sample point, so sample point i of channel c sits
        // at index i * 4 + c.
        short[] samples = null;
        float[] calCoefs = new float[4];
        // Names for channels 3 and 4 are set per data file once their scale is known.
        String[] channelNames = {"EEG1", "EEG2", "", ""};

        int eegScale = Utils.intPref("pdf-graph-eeg-scale", PreferencesDialog.DEFAULT_EEG_SCALE),
                emgEcgScale = Utils.intPref("pdf-graph-emg-ecg-scale", PreferencesDialog.DEFAULT_EMG_ECG_SCALE);
        // Channels 1 and 2 always use the EEG scale; channels 3 and 4 are set from each data
        // file's channel types.
        int[] channelScales = {eegScale, eegScale, 0, 0};
        List<GraphPanelCommon.Marker> markers = null;

        // .dat files are always graphed, while .gpdt files are graphed only when this preference
        // is set.
        boolean includeGpdt = Utils.parseBoolean(GPD.prefs.getProperty("pdf_export_gpdt_graph"));
        // Files of any other type are skipped before page or y is touched, so they leave no gap in
        // the report.
        for (String dataFile : t.treatmentData) {
            Path dataPath = GPD.fileMan.getPathForTreatmentData(t, dataFile);
            GPD.dbFileMan.retrieveTreatmentDataContents(t, dataFile, dataPath);
            String lcFilename = dataPath.getFileName().toString().toLowerCase();

            if (lcFilename.endsWith(".dat")) {
                // .dat file handling
                byte[] datBytes = Files.readAllBytes(dataPath);

                samples = DATFile.retrieveDATSamples(datBytes).buf.array();
                // The coefficients are reset to 1 before reading, so any channel the reader does
                // not set keeps a factor of 1.
                Arrays.fill(calCoefs, 1F);
                DATFile.readCalibrationCoefficients(datBytes, calCoefs);

                short[] channel34Types = new short[2];
                DATFile.readChannel34Types(datBytes, channel34Types);
                // In .dat files a type of 0 selects the EMG/ECG scale, while in .gpdt files a type
                // of 1 does.
                channelScales[2] = (channel34Types[0] == 0 ? emgEcgScale : eegScale);
                channelScales[3] = (channel34Types[1] == 0 ? emgEcgScale : eegScale);
                markers = Collections.emptyList();
            } else if (includeGpdt && lcFilename.endsWith(".gpdt")) {
                // .gpdt file handling
                GPDTFile gf = GPDTFile.readGPDTFile(dataPath);
                samples = gf.samples;
                // calCoefs now refers to the GPDT file's own array, so a later .dat file's fill
                // and read write into that array.
                calCoefs = gf.calCoefs;

                channelScales[2] = (gf.channelTypes[2] == 1 ? emgEcgScale : eegScale);
                channelScales[3] = (gf.channelTypes[3] == 1 ? emgEcgScale : eegScale);
                markers = gf.markers;
            } else {
                // Skip unsupported data sources
                continue;
            }

            // Names follow the chosen scale: a channel on the EMG/ECG scale is labelled EMG or
            // ECG, otherwise EEG3 or EEG4.
            channelNames[2] = (channelScales[2] == emgEcgScale ? "EMG" : "EEG3");
            channelNames[3] = (channelScales[3] == emgEcgScale ? "ECG" : "EEG4");

            // With page breaks on, dropping the page makes the first row of this file open a new
            // page; otherwise one blank line separates it from what came before.
            if (Utils.parseBoolean(GPD.prefs.getProperty("pdf_graph_page_break"))) {
                page = null;
                if (g2d != null) g2d.dispose();
                g2d = null;
            } else {
                y += pageLineHeight;
            }

            // Each sample point holds four shorts and there are 200 points per second, rounded up;
            // 6000 shorts give 1500 points, which is 7.5 and so 8 seconds.
            int totalSecs = (int) Math.ceil((samples.length / 4) / 200.0);
            boolean showGrid = Utils.parseBoolean(GPD.prefs.getProperty("show_grid_in_PDF_graph"));
            // E.g. 8 seconds at 7 per row gives rows starting at 0 and 7; the second row spans 7
            // to 14 seconds but only has data up to 7.5.
            for (int drawnSecs = 0; drawnSecs < totalSecs; drawnSecs += secsPerRow) {
                boolean drawLabels = false;

                // The first row also needs room for the file label, so the label is never left
                // alone at the foot of a page. E.g. with h=792, m=36 and graphHeight 270, a first
                // row starting at y=470 or more (470 + 25 = 495 >= 486) opens a new page.
                if (y + (drawnSecs == 0 ? fontSize + pageLineHeight : 0) >= h - m - graphHeight || page == null) {
                    if (g2d != null) {
                        g2d.dispose();
                    }

                    page = pdfDoc.createPage(new Rectangle(w, h));
                    g2d = page.getGraphics2D();
                    // Rows on a new page start at the top margin, and channel labels repeat on
                    // every new page.
                    y = m;
                    drawLabels = true;
                }

                if (drawnSecs == 0) {
                    // Print the data file label above its first row, with the channel labels, on a new page or not
                    g2d.setColor(Color.BLACK);
                    g2d.setFont(summaryFont);
                    g2d.setRenderingHint(PDFHints.KEY_DRAW_STRING_TYPE, drawStringType);
                    y += fontSize;
                    String msg = lcFilename.endsWith(".dat") ? "Treatment Report Graph: " : "Monitoring Data: ";
                    g2d.drawString(msg + dataFile, m, y);

                    y += pageLineHeight;
                    drawLabels = true;
                }

                // Each call draws one row from x1 to x2 and from y to y + graphHeight, covering
                // seconds drawnSecs to drawnSecs + secsPerRow.
                drawGraphPortion(g2d,
                        channelsEnabled,
                        numChannelsEnabled,
                        x1,
                        y,
                        x2,
                        y + graphHeight,
                        drawnSecs,
                        drawnSecs + secsPerRow,
                        samples,
                        calCoefs,
                        channelNames,
                        channelScales,
                        drawLabels,
                        showGrid,
                        markers);

                // Moves y past the row plus one line of gap before the next row.
                y += graphHeight + pageLineHeight;
            }
        } // for treatmentData

        byte[] bytes = pdfDoc.getPDFBytes();
        // Files.write with no options creates or truncates savePath.
        Files.write(savePath, bytes);

    } // saveTreatmentAsPDF2

    /**
     * Draws one row of the graph in this order: quarter grid, optional fine grid, border and
     * separators, second labels, traces, channel labels and markers. Samples are interleaved four
     * per point at 200 points per second.
     */
    private static void drawGraphPortion(Graphics2D g,
                                         boolean[] channelsEnabled,
                                         int numChannelsEnabled,
                                         float x1,
                                         float y1,
                                         float x2,
                                         float y2,
                                         int startSecs,
                                         int endSecs,
                                         short[] samples,
                                         float[] coefs,
                                         String[] channelNames,
                                         int[] channelScales,
                                         boolean drawLabels,
                                         boolean showGrid,
                                         List<GraphPanelCommon.Marker> markers) {
        if (pdfLabelFont == null) {
            pdfTextFont = new Font(Font.MONOSPACED, Font.BOLD, 9);
            pdfThickGridStroke = new BasicStroke(0.8f);
            pdfThinGridStroke = new BasicStroke(0.4f);
            pdfTraceStroke = new BasicStroke(0.8f);

            // Font rotated a quarter turn for the vertical marker labels
            pdfMarkerFont = pdfTextFont.deriveFont(AffineTransform.getQuadrantRotateInstance(1));
        }

        // The height is shared equally by the enabled channels, e.g. 270 / 4 = 67.5 each.
        float w = x2 - x1,
                h = y2 - y1,
                channelHeight = h / numChannelsEnabled,
                x, y;

        int numSecs = endSecs - startSecs;

        Rectangle2D.Float r = new Rectangle2D.Float();
        Line2D.Float line = new Line2D.Float();

        g.setStroke(pdfThinGridStroke);
        g.setColor(Color.LIGHT_GRAY);

        // Each channel has four vertical divisions; the scale label reads in µV per division.
        float quarterHeight = channelHeight / 4f;

        // First, draw horizontal grid lines at each quarter of every channel
        for (int i = 0; i < numChannelsEnabled; i++) {
            float ybase = y1 + channelHeight * i;

            // j runs 1 to 3, giving three interior lines per channel; channel boundaries are drawn
            // later with the thick stroke.
            for (int j = 1; j < 4; j++) {
                line.setLine(x1, ybase + quarterHeight * j, x2, ybase + quarterHeight * j);
                g.draw(line);
            }
        }

        // Vertical grid lines
        if (showGrid) {
            // Five divisions per second, minus one because the box edges come from the border; 7
            // seconds give 34 lines.
            final int numVertLines = numSecs * 5 - 1;
            // E.g. w=540 and 7 seconds give 540 / 35, about 15.43 points per division.
            float xincr = w / numSecs / 5f;
            x = x1 + xincr;
            for (int i = 0; i < numVertLines; i++, x += xincr) {
                line.setLine(x, y1, x, y2);
                g.draw(line);
            }

            // Next, a 4x4 group of grid "dots" inside every grid square
            int numDotGroupColumns = numSecs * 5;     // 5 vertical lines per second
            // Each cell is cut into fifths both ways, and its 4x4 interior points are drawn as
            // zero-length lines that show as dots.
            float dotGroupIncrX = xincr / 5f;
            float dotGroupIncrY = quarterHeight / 5f;

            float xbase = x1;
            for (int groupCol = 0; groupCol < numDotGroupColumns; groupCol++) {
                float ybase = y1;

                // One group row per quarter of each enabled channel, so four per channel.
                for (int groupRow = 0; groupRow < numChannelsEnabled * 4; groupRow++) {
                    for (int row = 1; row <= 4; row++) {
                        float rowY = ybase + row * dotGroupIncrY;
                        for (int col = 1; col <= 4; col++) {
                            float x0 = xbase + col * dotGroupIncrX;
                            line.setLine(x0, rowY, x0, rowY);
                            g.draw(line);
                        }
                    }

                    ybase += quarterHeight;
                }

                xbase += xincr;
            }
        }

        g.setStroke(pdfThickGridStroke);
        g.setColor(Color.DARK_GRAY);

        // Draw bounding box around entire channel area
        r.setRect(x1, y1, w, h);
        g.draw(r);

        // Draw interior horizontal lines after covering the grid with a border, to
        // visually separate between channels
        for (int i = 1; i < numChannelsEnabled; i++) {
            line.setLine(x1, y1 + channelHeight * i, x2, y1 + channelHeight * i);
            g.draw(line);
        }

        // Next, draw text labels for the x-axis (seconds)
        g.setRenderingHint(PDFHints.KEY_DRAW_STRING_TYPE, PDFHints.VALUE_DRAW_STRING_TYPE_VECTOR);
        FontRenderContext frc = g.getFontRenderContext();
        // The width of "M" stands for every character of the monospaced font, so a label of n
        // characters is n widths wide; "12" is centered by shifting left one width.
        Rectangle2D charSize = pdfTextFont.getStringBounds("M", frc);
        float charWidth = (float) charSize.getWidth();
        float charHeight = (float) charSize.getHeight();
        float secSize = w / numSecs;

        x = x1;
        // The baseline sits 1.5 points above the bottom edge, keeping the labels inside the box.
        y = y2 - 1.5f;
        g.setFont(pdfTextFont);
        g.setColor(Color.BLACK);
        // The loop includes endSecs, so there are numSecs + 1 labels, one at each second boundary.
        for (int sec = startSecs; sec <= endSecs; sec++) {
            String s = Integer.toString(sec);
            float tw = s.length() * charWidth;
            g.drawString(s, x - tw / 2, y);
            x += secSize;
        }

        g.setStroke(pdfTraceStroke);
        g.setColor(Color.BLUE);

        // 200 samples per second, e.g. 540 / 7 / 200, about 0.386 points per sample.
        float ptsPerSample = (w / numSecs) / 200f;

        // Trace is drawn as a series of paths of at most 200 samples each

        // Prepare vertical scale for each displayed channel
        float[] verticalScale = new float[4];
        for (int i = 0; i < 4; i++) {
            float actualScale = channelScales[i];
            // Channels not named EEG get one tenth of their scale, so the same scale stretches
            // them ten times further.
            if (!channelNames[i].startsWith("EEG")) {
                actualScale /= 10;
            }

            // E.g. channelHeight 67.5, scale 50 and coefficient 1 give 67.5 / 200 / 8, about
            // 0.0422 points per raw unit.
            verticalScale[i] = (channelHeight / (actualScale * 4f)) / 8f;
            verticalScale[i] *= coefs[i];
        }

        // Only enabled channels take space, stacked in order; with channels 0 and 2 enabled and
        // height 135, their centers are y1 + 33.75 and y1 + 101.25.
        float[] channelZeroY = new float[4];  // A channel may be enabled or disabled, so not same as i
        float currentZeroY = y1 + channelHeight / 2f;

        for (int i = 0; i < 4; ++i) {
            if (channelsEnabled[i]) {
                channelZeroY[i] = currentZeroY;
                currentZeroY += channelHeight;
            }
        }

        // Prepare trace, mapping data to polyline coordinates
        final int numSamplePoints = samples.length / 4;
        // The end is clamped to the data, so a last row can stop short; seconds 7 to 14 with 1500
        // points give samples 1400 to 1500, which is 100 samples.
        final int startSample = startSecs * 200,
                endSample = Math.min(endSecs * 200, numSamplePoints),
                samplesToProcess = endSample - startSample;
        Path2D.Float path = new Path2D.Float();

        for (int j = 0; j < 4; j++) {
            if (!channelsEnabled[j]) {
                continue;
            }

            int s = startSample;
            x = x1;
            int rem = samplesToProcess;
            while (rem > 0) {
                int batchSize = Math.min(200, rem);

                for (int i = 0; i < batchSize; i++) {
                    // Screen y grows downward, so positive samples rise above the center line; the
                    // result is then clamped to the channel's own band.
                    y = channelZeroY[j] - samples[s * 4 + j] * verticalScale[j];
                    y = Utils.boundedFloat(channelZeroY[j] - channelHeight / 2, channelZeroY[j] + channelHeight / 2, y);
                    // Only the row's first sample starts a new subpath; every later sample extends
                    // it.
                    if (s == startSample) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }

                    s++;
                    x += ptsPerSample;
                } // for i samples

                // Each batch of up to 200 points is drawn and cleared, and the next batch starts
                // at the last point, so the trace stays continuous; 1400 samples give 7 paths.
                g.draw(path);
                path.reset();
                rem -= batchSize;
                if (rem > 0) {
                    path.moveTo(x, y);
                }
            } // while rem > 0

        } // for j channels

        if (drawLabels) {
            g.setColor(Color.BLACK);
            for (int i = 0; i < 4; ++i) {
                if (channelsEnabled[i]) {
                    // The name sits just above the center line and the scale just below it.
                    g.drawString(channelNames[i], x1 + 1, channelZeroY[i] - 3);
                    g.drawString(channelScales[i] + "µV/div", x1 + 1, channelZeroY[i] + charHeight);
                }
            }
        }

        // Draw markers on top of all, thin lines
        g.setStroke(pdfThinGridStroke);
        g.setFont(pdfMarkerFont);

        // Marker positions are sample-point indices; only those in this row's half-open range are
        // drawn, at x1 + (position - startSample) * ptsPerSample, e.g. 1450 with start 1400 lands
        // about 19.3 points in.
        for (GraphPanelCommon.Marker m : markers) {
            if (m.position >= startSample && m.position < endSample) {
                x = x1 + (m.position - startSample) * ptsPerSample;
                g.setColor(m.color);
                line.setLine(x, y1, x, y2);
                g.draw(line);
                g.drawString(m.label, x + 2, y1 + 10);
            }
        }

    } // drawGraphPortion


    /**
     * Builds one root map holding the date range, a list of patient maps (each with its in-range
     * treatments), totals, sorted field-name sets, the current patient, utils and outputTo, then
     * renders each template with it.
     */
    public static void savePatientSummaryReports(List<Patient> patientList,
                                                 Patient currentPatient,
                                                 GpdDAO dao,
                                                 LocalDate startDate,
                                                 LocalDate endDate,
                                                 Path outputDir,
                                                 List<String> templateNames,
                                                 String outputExtension)
            throws IOException {
        Map rootHash = new HashMap();
        Set<String> patientFieldNames = new TreeSet<>();
        Set<String> treatmentFieldNames = new TreeSet<>();

        int totalTreatments = 0;

        // The root map is left untyped so it can hold the nested maps and lists that the templates
        // read.
        rootHash.put("startDate", DateRangeDialog.formatDate(startDate));
        rootHash.put("endDate", DateRangeDialog.formatDate(endDate));

        List patientSequence = new LinkedList<>();
        for (Patient patient : patientList) {
            List treatmentSequence = new LinkedList();

            int numTreatments = 0;
            // The range is inclusive at both ends; only dates before startDate or after endDate
            // are skipped.
            for (Treatment t : dao.getTreatments(patient)) {
                LocalDate treatmentDate = t.getTreatmentTime().toLocalDate();
                if (treatmentDate.compareTo(startDate) < 0 ||
                        treatmentDate.compareTo(endDate) > 0) {
                    // Outside of range
                    continue;
                }

                Map treatmentHash = new HashMap();
                Text.parseTreatment(t, treatmentHash, false);

                // Field names are collected before the dateTime alias is added, so "dateTime"
                // never appears among them.
                treatmentFieldNames.addAll(treatmentHash.keySet());
                treatmentHash.put("dateTime", treatmentHash.get("TREATMENT DATE"));

                treatmentSequence.add(treatmentHash);
                totalTreatments++;
                numTreatments++;
            }

            Map patientHash = new HashMap();
            Text.parsePatient(patient, patientHash, false);

            // Likewise, name, numTreatments and treatments are added after the names are
            // collected, and they replace any parsed keys of the same name.
            patientFieldNames.addAll(patientHash.keySet());
            patientHash.put("name", patient.name);
            patientHash.put("numTreatments", numTreatments);
            patientHash.put("treatments", treatmentSequence);
            patientSequence.add(patientHash);

            // currentPatient is set only if that patient is in the list.
            if (patient.equals(currentPatient)) {
                rootHash.put("currentPatient", patientHash);
            }
        }

        rootHash.put("patients", patientSequence);
        rootHash.put("totalTreatments", totalTreatments);
        rootHash.put("patientFieldNames", patientFieldNames);
        rootHash.put("treatmentFieldNames", treatmentFieldNames);

        // utils gets the finished map and is then stored in that same map, so templates can reach
        // both.
        FTLTemplateUtils utils = new FTLTemplateUtils(outputDir, rootHash);
        rootHash.put("utils", utils);
        rootHash.put("outputTo", utils.getOutputToDirective());

        GTemplate gt = GTemplate.getInstance();
        for (String templateName : templateNames) {
            // The file name is the template's base name, the start and end datestamps and the
            // extension; two templates with the same base name write the same file.
            String outputName = FilenameUtils.getBaseName(templateName) +
                    "-" + Utils.formatDatestamp(startDate) +
                    "-" + Utils.formatDatestamp(endDate) +
                    "." + outputExtension;
            // Each output writer is closed once its template has been rendered.
            try (BufferedWriter w = Utils.getTextWriter(outputDir.resolve(outputName))) {
                gt.renderTemplate(templateName, rootHash, w);
            }
        } // iterate over templateNames
    } // savePatientSummaryReports()

    /**
     * Builds a root map for one patient and all the given treatments, with no date filter, and
     * renders each template into outputDir.
     */
    public static void saveTreatmentSummaryReports(Patient patient,
                                                   List<Treatment> treatments,
                                                   Treatment currentTreatment,
                                                   Path outputDir,
                                                   List<String> templateNames,
                                                   String outputExtension)
            throws IOException {
        Map rootHash = new HashMap();

        Map patientHash = new HashMap();
        Text.parsePatient(patient, patientHash, false);
        rootHash.put("patient", patientHash);
        // These are the map's key set rather than a sorted copy, so their order is that of the
        // HashMap.
        rootHash.put("patientFieldNames", patientHash.keySet());

        Set<String> treatmentFieldNames = new TreeSet<>();
        List treatmentSequence = new LinkedList();

        for (Treatment t : treatments) {
            Map treatmentHash = new HashMap();
            Text.parseTreatment(t, treatmentHash, false);

            treatmentFieldNames.addAll(treatmentHash.keySet());
            treatmentSequence.add(treatmentHash);

            // currentTreatment is set only if that treatment is in the list.
            if (t.equals(currentTreatment)) {
                rootHash.put("currentTreatment", treatmentHash);
            }
        }

        rootHash.put("treatments", treatmentSequence);
        rootHash.put("treatmentFieldNames", treatmentFieldNames);

        FTLTemplateUtils utils = new FTLTemplateUtils(outputDir, rootHash);
        rootHash.put("utils", utils);
        rootHash.put("outputTo", utils.getOutputToDirective());

        GTemplate gt = GTemplate.getInstance();
        for (String templateName : templateNames) {
            // The file name carries a timestamp from utils rather than a date range.
            String outputName = FilenameUtils.getBaseName(templateName) +
                    "-" + utils.timestamp() +
                    "." + outputExtension;
            try (BufferedWriter w = Utils.getTextWriter(outputDir.resolve(outputName))) {
                gt.renderTemplate(templateName, rootHash, w);
            }
        }
    } // saveTreatmentSummaryReports()
} // Export
