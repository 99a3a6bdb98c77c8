/*
 * Shows a list of treatments as a sortable table dialog with one column per requested field, and
 * lets the user print it, export it to CSV, and edit treatment and patient notes. displayScreen
 * and printChart both store the treatments and field names in shared fields. They then apply font,
 * alignment and width preferences and rebuild the model through initFieldModel. After restoring
 * column widths, they either show the dialog or print, and finish with cleanup, which empties the
 * lists again. The table model, the sorter and the printable all read those shared fields, so the
 * fields must be set before the model announces a structure change. Buttons, the export menu item,
 * keyboard shortcuts, double-clicks and the window close box all end in actionPerformed or close.
 */
package com.calmevo.gpd;

import static com.calmevo.gpd.Export.printTreatmentsAsCSV;
import static com.calmevo.gpd.GUIUtils.getGpdIcon;
import static com.calmevo.gpd.GUIUtils.getInfoAreaFont;
import static com.calmevo.gpd.GUIUtils.saveBoundsToPref;
import static com.calmevo.gpd.GUIUtils.setBoundsFromPrefs;
import static com.calmevo.gpd.Utils.fmt;
import static com.calmevo.gpd.Utils.formatDateTime;
import static com.calmevo.gpd.Utils.getTextWriter;
import static com.calmevo.gpd.Utils.logger;
import static com.calmevo.gpd.Utils.parseBoolean;
import static com.calmevo.gpd.Utils.parseInt;

import com.calmevo.gpd.GUIUtils.MutablePageFormat;
import com.calmevo.gpd.Utils.FieldValueComparator;
import com.calmevo.gpd.Utils.TreatmentFieldHelper;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;

public class TreatmentsChart implements ActionListener, AnalysisScreen {
    /**
     * Package-visible so other screens can bind the same print and patient-info shortcuts.
     */
    static final KeyStroke PRINT_KEY_STROKE = KeyStroke.getKeyStroke("ctrl P");
    static final KeyStroke PATIENT_INFO_KEY_STROKE = KeyStroke.getKeyStroke("ctrl I");

    private JDialog chartDialog;
    private JTable table;
    private JButton configureButton;
    private JButton closeButton;
    private JButton printButton;
    private JButton patientInfoButton;
    private JButton treatmentInfoButton;
    private JMenuItem exportMenuItem;
    /**
     * Set only by the Configure button and returned from displayScreen, so the caller can tell a
     * configure request from a plain close.
     */
    private boolean configureClicked;
    /**
     * Becomes true once a treatment's info has been saved to the database, and is reported through
     * dataModified().
     */
    private boolean dataModified;

    /**
     * Both lists are read live by ChartTableModel, so replacing them changes what the table shows
     * after the next structure-changed event.
     */
    private List<Treatment> treatments;
    private List<String> fieldNames;
    /**
     * Rebuilt for each display from the current treatments; it supplies every cell value and is
     * updated when a treatment is edited.
     */
    private TreatmentFieldHelper fieldHelper;
    private ChartTableModel model;
    private TableRowSorter<ChartTableModel> sorter;
    private Comparator<String> comparator;
    private JFileChooser fileChooser;
    private TreatmentInfoDialog treatmentInfoDialog;
    private PatientInfoDialog patientInfoDialog;
    private GpdDAO dao; 

    /**
     * Any exception while loading the form is logged and swallowed, which can leave the widget
     * fields null and the dao unset.
     */
    TreatmentsChart(GpdDAO dao) {
        try {
            FormModel formModel = FormLoader.load("com/calmevo/gpd/TreatmentsChart.jfd");
            FormCreator creator = new FormCreator(formModel);
            chartDialog = creator.createDialog(null);
            
            table = creator.getTable("chartTable");
            
            configureButton = creator.getButton("configureButton");
            printButton = creator.getButton("printButton");
            closeButton = creator.getButton("closeButton");
            patientInfoButton = creator.getButton("patientInfoButton");
            treatmentInfoButton = creator.getButton("treatmentInfoButton");
            exportMenuItem = creator.getMenuItem("exportMenuItem");
            
            // All six controls report to actionPerformed, which tells them apart by comparing the
            // event source with each field.
            AbstractButton[] abs = {  
                    configureButton, closeButton, printButton, patientInfoButton, treatmentInfoButton, exportMenuItem
            };
            for (AbstractButton b: abs)
                b.addActionListener(this);
            
            // Empty lists make the model report zero rows and columns until a list is displayed.
            treatments = Collections.emptyList();
            fieldNames = Collections.emptyList();
            model = new ChartTableModel();
            table.setModel(model);
            comparator = new FieldValueComparator();
            sorter = new TableRowSorter<ChartTableModel>(model);
            table.setRowSorter(sorter);
            table.addMouseListener(new ChartMouseListener());
            table.getTableHeader().setFont(table.getFont());
            // Enter on the focused table goes through doClick, so it takes the same path as
            // pressing the Treatment Info button.
            table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "treatmentInfo");
            table.getActionMap().put("treatmentInfo", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    treatmentInfoButton.doClick();
                }                
            });
            // WHEN_IN_FOCUSED_WINDOW lets Ctrl+W work wherever the focus is inside the chart
            // dialog, not only on the button.
            closeButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl W"), "closeChart");
            closeButton.getActionMap().put("closeChart",  new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) {
                    closeButton.doClick();
                }                
            });
            printButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(PRINT_KEY_STROKE, "printTable");
            printButton.getActionMap().put("printTable",  new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) {
                    printButton.doClick();
                }                
            });            
            patientInfoButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(PATIENT_INFO_KEY_STROKE, "patientInfo");
            patientInfoButton.getActionMap().put("patientInfo",  new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) {
                    patientInfoButton.doClick();
                }                
            });            
            
            // The close box does nothing by itself, so that closing goes through
            // ChartWindowListener and close(), which also hides any open patient info dialog.
            chartDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            chartDialog.addWindowListener(new ChartWindowListener());
            chartDialog.setIconImage(getGpdIcon(0, 0).getImage());
            
            this.dao = dao; 
        } catch (Exception ex) {
            logger.log(Level.WARNING, "TreatmentsChart()", ex);
        }
    }    
    
    @Override
    public boolean displayScreen(List<Treatment> treatments, List<String> fieldNames) {
        this.treatments = treatments;
        this.fieldNames = fieldNames;
        configureTable();
        initFieldModel();
        configureClicked = false;
        dataModified = false;
        setBoundsFromPrefs(chartDialog, "treatment_chart_bounds");
        loadFieldColumnSizes();
        chartDialog.setVisible(true);
        saveBoundsToPref(chartDialog, "treatment_chart_bounds");
        // Bounds are saved only if the patient info dialog was ever created during this chart's
        // life.
        if (patientInfoDialog != null)
            saveBoundsToPref(patientInfoDialog.dialog, "treatment_chart_patient_info_bounds");
        // Must run before cleanup, because it maps columns to names through fieldNames, which
        // cleanup empties.
        saveFieldColumnSizes();
        cleanup();
        return configureClicked;
    }

    /**
     * Lays out the dialog without showing it, so the table has real sizes to print from. With
     * silent set to true, the print dialog is skipped and the job goes straight to the default
     * printer setup.
     */
    void printChart(List<Treatment> treatments, List<String> fieldNames, boolean silent) {
        this.treatments = treatments;
        this.fieldNames = fieldNames;
        configureTable();
        initFieldModel();
        chartDialog.pack();
        setBoundsFromPrefs(chartDialog, "treatment_chart_bounds");
        loadFieldColumnSizes();
        chartDialog.revalidate();
        printChartInternal(silent);
        cleanup();
    }
    
    /**
     * A new helper is built from the current treatments each time, so values cached for an earlier
     * list are not reused.
     */
    private void initFieldModel() {
        fieldHelper = new TreatmentFieldHelper(treatments);
        model.fireTableStructureChanged();
        // IMPORTANT - the statement above MUST get called first so that the sorter
        // column count is updated before setting comparator
        for (int i = 0; i < fieldNames.size(); i++)
            sorter.setComparator(i, comparator);
    }
    
    /**
     * Only changes font and alignment when the preference differs from what the table already has,
     * which avoids redundant updates on repeated displays.
     */
    private void configureTable() {
        // configure font and row height
        Font tableFont = table.getFont();
        int currentFontSize = tableFont.getSize();
        int fontSize = parseInt(GPD.prefs.getProperty("chart_font_size"), currentFontSize);
        if (fontSize != currentFontSize) {
            tableFont = tableFont.deriveFont((float)fontSize);
            table.setFont(tableFont);
            // Converts the point size to pixels and adds padding, for example 12 * 96 / 72 + 5 =
            // 21 pixels at 96 dpi, with integer division applied after the multiply.
            table.setRowHeight(fontSize * Toolkit.getDefaultToolkit().getScreenResolution() / 72 + 5);
            table.getTableHeader().setFont(tableFont);
        }
        
        // configure cell alignment
        DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)table.getDefaultRenderer(String.class);
        int currentAlignment = renderer.getHorizontalAlignment();
        // Left alignment is the default when the preference is absent, and the header renderer is
        // given the same alignment so titles line up with cells.
        int alignment = parseInt(GPD.prefs.getProperty("chart_cell_alignment"), SwingConstants.LEFT);
        if (alignment != currentAlignment) {
            renderer.setHorizontalAlignment(alignment);
            DefaultTableCellRenderer headerRenderer = (DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
            headerRenderer.setHorizontalAlignment(alignment);
        }
        // With fit-width on, columns shrink to fit the dialog, and otherwise the table keeps its
        // own widths and scrolls horizontally.
        table.setAutoResizeMode(parseBoolean(GPD.prefs.getProperty("chart_fit_width")) ? 
                JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
    }
    
    /**
     * Widths are matched by field name, not by position, so a saved width follows its field into
     * any column set. Column i is looked up as fieldNames.get(i), so this relies on the columns
     * still being in model order.
     */
    private void loadFieldColumnSizes() {
        Map<String,Integer> fieldColumnSizeMap = parseFieldColumnSizes(); 
        if (fieldColumnSizeMap != null) {
            TableColumnModel columnModel = table.getColumnModel();
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                if (fieldColumnSizeMap.containsKey(fieldNames.get(i))) {
                    int width = fieldColumnSizeMap.get(fieldNames.get(i));
                    columnModel.getColumn(i).setPreferredWidth(width);
                }
            }
        }
    }
    
    /**
     * Reads a colon-separated pref of name and width pairs, for example "Date:120:Notes:300"
     * becomes {Date=120, Notes=300}. Returns null when the pref is absent or the token count is
     * odd, so the whole pref is then ignored.
     */
    static Map<String,Integer> parseFieldColumnSizes() {
        Map<String,Integer> fieldColumnSizeMap = null;
        // parse field column size pref
        String[] sa = StringUtils.split(GPD.prefs.getProperty("chart_field_column_sizes"), ':');            
        if (sa != null) {
            if (sa.length % 2 == 0) {
                // Sized from the token count, for example 4 tokens hold 2 entries with an initial
                // capacity of 4 * 4 / 5 = 3.
                fieldColumnSizeMap = new HashMap<String,Integer>(sa.length * 4 / 5);
                for (int i = 0; i < sa.length; i+= 2) {
                    String field = sa[i];
                    int width = parseInt(sa[i + 1]);
                    // A width that parses to 0 is skipped, so that field keeps its default width.
                    if (width != 0)
                        fieldColumnSizeMap.put(field, width);
                }
            }
        }
        return fieldColumnSizeMap;
    }

    /**
     * Walks columns in view order but names each one through getModelIndex, so columns the user
     * dragged into a new order still save under their own field names. It stores the actual width
     * rather than the preferred width.
     */
    private void saveFieldColumnSizes() {
        List<String> colSizes = new ArrayList<>(fieldNames.size() * 2);
        TableColumnModel columnModel = table.getColumnModel();
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            colSizes.add(fieldNames.get(columnModel.getColumn(i).getModelIndex()));
            colSizes.add(Integer.toString(columnModel.getColumn(i).getWidth()));
        }
        GPD.prefs.setProperty("chart_field_column_sizes", StringUtils.join(colSizes, ':'));
    }
    
    /**
     * Drops references to the displayed data and fires a structure change so the table shows
     * nothing. It calls fieldHelper, so it needs initFieldModel to have run first.
     */
    private void cleanup() {
        treatments = Collections.emptyList();
        fieldNames = Collections.emptyList();
        fieldHelper.clear();
        model.fireTableStructureChanged();
    }
    
    @Override
    public String getScreenName() {
        return "chart";
    }

    @Override
    public boolean dataModified() {
        return dataModified;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == closeButton) {
            close();
        } else if (source == configureButton) {
            configureClicked = true;
            close();
        } else if (source == exportMenuItem) {
            // Created lazily and then kept, so later exports open in the directory used last time.
            if (fileChooser == null)
                fileChooser = new JFileChooser();
            if (fileChooser.showSaveDialog(chartDialog) == JFileChooser.APPROVE_OPTION) {
                Path savePath = fileChooser.getSelectedFile().toPath();
                String name = savePath.getFileName().toString();
                // Appends the extension only when it is missing in any case, so "report" becomes
                // "report.csv" while "data.CSV" is left unchanged.
                if (!StringUtils.endsWithIgnoreCase(name, ".csv"))
                    savePath = savePath.resolveSibling(name + ".csv");
                // Exports every loaded treatment in model order, regardless of how the view is
                // currently sorted.
                try (BufferedWriter bw = getTextWriter(savePath)) {
                    printTreatmentsAsCSV(bw, treatments, fieldNames);
                    JOptionPane.showMessageDialog(chartDialog, "Treatment chart data saved as " + savePath.getFileName());
                } catch (IOException ioException) {
                    logger.log(Level.WARNING, "Export CSV", ioException);
                    JOptionPane.showMessageDialog(chartDialog, "IO Error saving CSV file:\n\n" + ioException.getMessage(), 
                            "IO Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (source == printButton) {
            printChartInternal(false);
        } else if (source == patientInfoButton) {
            Patient p = GPD.treatmentWindow.getPatient();
            // The anonymous patient is recognised by its reserved name, and its info cannot be
            // edited.
            if (p.name.equals("--ANONYMOUS--")) {
                JOptionPane.showMessageDialog(chartDialog, "You cannot edit the info of the anonymous patient.");
                return;
            }
            if (patientInfoDialog == null) {
                // This object is passed as the save listener, so saving in the dialog comes back
                // here as an event whose source is patientInfoDialog.
                patientInfoDialog = new PatientInfoDialog(chartDialog, this);
                setBoundsFromPrefs(patientInfoDialog.dialog, "treatment_chart_patient_info_bounds");
            }
            patientInfoDialog.showDialog(p.info, "Patient Info", GPD.treatmentWindow.getPatientNameText());
        } else if (source == patientInfoDialog) {
            // Writes the edited text into the current patient, persists it, and refreshes the
            // dialog label from the saved patient.
            GPD.treatmentWindow.getPatient().info = patientInfoDialog.getInfo();            
            GPD.treatmentWindow.savePatient();
            patientInfoDialog.setLabelText(GPD.treatmentWindow.getPatientNameText());
            JOptionPane.showMessageDialog(chartDialog, "Patient Info Saved");
        } else if (source == treatmentInfoButton) {
            int viewRow = table.getSelectedRow();
            if (viewRow == -1) {
                JOptionPane.showMessageDialog(chartDialog, "No treatment selected.");
                return;
            }
            // The selected view row is converted to a model row because sorting can reorder rows,
            // and treatments is indexed in model order.
            int modelRow = table.convertRowIndexToModel(viewRow);
            Treatment t = treatments.get(modelRow);
            if (treatmentInfoDialog == null)
                treatmentInfoDialog = new TreatmentInfoDialog(chartDialog);
            // On true, the dialog has already written the edited text into t, which is then saved.
            if (treatmentInfoDialog.showDialog(t, "Treatment Info", formatDateTime(t.getTreatmentTime()))) {
                try {
                    dao.saveTreatment(t);
                    // Resubmitting the treatment refreshes the helper's values before the row
                    // repaints, so the cell shows the new info.
                    fieldHelper.submitTreatment(t);
                    model.fireTableRowsUpdated(modelRow, modelRow);
                    dataModified = true;
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "TreatmentsChart()", ex);
                    JOptionPane.showMessageDialog(null, "Database error: couldn't save treatment info", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Page dimensions come in points and are converted to inches. For example, a 792 by 612 point
     * landscape page becomes 8.5 by 11 after the swap, and a pdf_margin of 36 points gives
     * 0.5-inch margins and a 7.5 by 10 inch printable area.
     */
    private void printChartInternal(boolean silent) {
        try {
            String summaryLine = GPD.treatmentWindow.getPatientNameText();
            String firstPageInfo = parseBoolean(GPD.prefs.getProperty("include_patient_info")) ? 
                    formatPatientInfo(GPD.treatmentWindow.getPatient()) : summaryLine;
            PrinterJob job = PrinterJob.getPrinterJob();
            PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
            attr.add(OrientationRequested.LANDSCAPE);
            attr.add(new JobName("Treatment Chart - " + summaryLine, Locale.getDefault()));
            PageFormat pf = job.getPageFormat(attr);
            float m = parseInt(GPD.prefs.getProperty("pdf_margin")) / 72.0f;
            float w = (float)pf.getWidth() / 72.0f;
            float h = (float)pf.getHeight() / 72.0f;
            // The width and height are forced into portrait order before the printable area is
            // built, even though landscape orientation was requested.
            if (w > h) {
                // swap width and height
                float t = w;
                w = h;
                h = t;
            }
            attr.add(new MediaPrintableArea(m, m, w - (2 * m), h - (2 * m), MediaPrintableArea.INCH));
            job.setPrintable(new ChartTablePrintable(table, firstPageInfo, summaryLine, getInfoAreaFont()));
            // Silent printing skips the dialog, and a cancelled dialog prints nothing.
            if (silent || job.printDialog(attr))
                job.print(attr);
        } catch (PrinterException e1) {
            JOptionPane.showMessageDialog(chartDialog, "Error Printing Table:\n\n" +
                    e1.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
        }        
    }

    private void close() {
        if (patientInfoDialog != null)
            patientInfoDialog.hideDialog();
        chartDialog.setVisible(false);
    }
    
    /**
     * Builds the first-page header text from a name line plus each non-blank line of the patient
     * info. Every line, including the last, ends with a newline.
     */
    private String formatPatientInfo(Patient p) {
        StringBuilder sb = new StringBuilder();
        sb.append("NAME: ").append(p.name).append('\n');
        String[] lines = StringUtils.split(p.info, '\n');            
        for (String line: lines) {
            if (!StringUtils.isWhitespace(line))
                sb.append(line).append('\n');
        }
        return sb.toString();    
    }

    /**
     * Every column reports String, so the String renderer set up in configureTable draws every
     * cell.
     */
    private class ChartTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return treatments.size();
        }

        @Override
        public int getColumnCount() {
            return fieldNames.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return fieldNames.get(column);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Cell values come from the helper, not from the treatment directly, so edits appear
            // only after submitTreatment.
            return fieldHelper.getField(treatments.get(rowIndex), fieldNames.get(columnIndex));
        }        
    }
    
    private class ChartMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            Object source = e.getSource();
            // A double-click anywhere on the table opens the Treatment Info dialog for the
            // selected row.
            if (source == table && e.getClickCount() == 2) {
                treatmentInfoButton.doClick();
            }
        }
    }
    
    /**
     * Opens at a fixed size, centred on the screen rather than over the chart.
     */
    private static class TreatmentInfoDialog extends InfoAreaDialog {
        TreatmentInfoDialog(Window parent) {
            super(parent);
            dialog.setSize(570, 620);
            dialog.setLocationRelativeTo(null);
        }
        /**
         * Loads the treatment's info and writes the edited text back into it only when the dialog
         * returns true.
         */
        boolean showDialog(final Treatment t, final String title, final String nameString) {
            infoArea.setText(t.info);
            if (showDialog(title, nameString)) {
                t.info = infoArea.getText();
                return true;
            }
            return false;
        }
    }    

    /**
     * Saving is reported through the listener passed to the constructor, so showDialog itself
     * returns nothing.
     */
    private static class PatientInfoDialog extends InfoAreaDialog {
        PatientInfoDialog(Window parent, ActionListener saveListener) {
            super(parent, saveListener); 
        }
        void showDialog(final String info, final String title, final String label) {
            infoArea.setText(info);
            showDialog(title, label);
        }
        String getInfo() {
            return infoArea.getText();
        }
    }    

    /**
     * Wraps the table's own Printable and reserves a band at the top of each page for header text
     * and a page number.
     */
    private static class ChartTablePrintable implements Printable {
        private JTable table;
        private Printable printable;
        private String firstPageInfo;
        private String summaryLine;
        private Font infoFont;
        private int fontSize;
        
        public ChartTablePrintable(JTable table, String firstPageInfo, String summaryLine, Font infoFont) {
            this.table = table;
            JTable.PrintMode printMode = parseBoolean(GPD.prefs.getProperty("chart_fit_width")) ? 
                    JTable.PrintMode.FIT_WIDTH : JTable.PrintMode.NORMAL;
            // Passing null header and footer formats means JTable adds no text of its own.
            printable = table.getPrintable(printMode, null, null);
            this.firstPageInfo = firstPageInfo;
            this.summaryLine = summaryLine;
            fontSize = table.getFont().getSize();
            // The info font is resized to the table's font size so header lines and cells match.
            this.infoFont = infoFont.deriveFont((float)fontSize);
        }

        @Override
        public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
            // render page.
            int ix = (int)pf.getImageableX();
            int iy = (int)pf.getImageableY();
            int iw = (int)pf.getImageableWidth();
            int ih = (int)pf.getImageableHeight();

            // Four pixels of spacing are added to the font size, for example 14 for a 10-point
            // table font.
            int lineHeight = fontSize + 4;
            g.setFont(infoFont);
            int textHeight;
            if (pageIndex == 0) {
                // Empty tokens are kept, so blank lines take up space. The trailing newline from
                // formatPatientInfo adds one empty last line that still counts in the height.
                String[] lines = StringUtils.splitPreserveAllTokens(firstPageInfo, '\n');
                // For example, three lines at a line height of 14 give a text height of 42, with
                // baselines at 14, 28 and 42 below the top.
                textHeight = lineHeight * lines.length;
                for (int i = 0; i < lines.length; i++)
                    g.drawString(lines[i], ix, iy + (i + 1) * lineHeight);
            } else {
                textHeight = lineHeight;
                g.drawString(summaryLine, ix, iy + lineHeight);
            }                    
            // draw page number
            String pageNumStr = fmt("p. %d", pageIndex + 1);
            Rectangle2D rect = g.getFontMetrics().getStringBounds(pageNumStr, g);
            // The page number is right-aligned, and its baseline sits one ascent below the top,
            // since the bounds' Y value is the negative ascent.
            g.drawString(pageNumStr, ix + iw - (int)Math.ceil(rect.getWidth()),
                    iy + (int)Math.ceil(Math.abs(rect.getY())));
            
            // An 8-pixel gap separates the header text from the table.
            textHeight += 8;

            // A copy of the page format shifted down by the header band is passed to the table's
            // printable. The table therefore prints below the text, and its return value decides
            // whether this page exists.
            MutablePageFormat nextPF = new MutablePageFormat(pf);
            nextPF.setImageableY(iy + textHeight);
            nextPF.setImageableHeight(ih - textHeight);
            return printable.print(g, nextPF, pageIndex);
        }
    }    

    /**
     * Routes the window close box through close() because the default close operation is disabled.
     */
    private class ChartWindowListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            close();
        }
        
    }
}
