/*
 * Builds a Swing preferences editor from a form definition, copies a Properties object into its
 * components when shown, and writes the components back only when OK closed the dialog. Values
 * edited through pop-up text editors, such as the print command, PDF header, summary template,
 * export filename, patient ID fixup table and PDF folder, are held in fields between those two
 * steps. The same class exports and imports the preference files and .ftl templates as a flat ZIP
 * archive. The nested upload dialog pushes such an archive to a remote server under a generated
 * code, which the code menu item can later download and import. A nested raw editor changes keys
 * directly, and ensureDefaultPrefs fills in any keys that are missing.
 */
package com.calmevo.gpd;

import com.calmevo.thymatron.SerialUtils;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Dialog used to edit the preferences.
 */
class PreferencesDialog implements ActionListener, ChangeListener {
    /**
     * Placeholder shown as the only combo entry when no serial ports are found; the combo is then
     * disabled, so saveComponentPrefs never reads this text as a port.
     */
    public static final String NO_COM_PORT_STRING = "(none)";

    /**
     * Page sizes stored in pdf_page_size as width,height; each landscape variant swaps the two
     * numbers, and initializeComponents maps both variants of a size to the same combo entry.
     */
    public static final String LETTER_PAPER_SIZE = "612,792";
    public static final String LETTER_PAPER_SIZE_LANDSCAPE = "792,612";
    public static final String A4_PAPER_SIZE = "595,842";
    public static final String A4_PAPER_SIZE_LANDSCAPE = "842,595";

    /**
     * Channel scale defaults written by ensureDefaultPrefs: the first two channels get the EEG
     * value, and the four-value channel34 keys end with two EMG/ECG values.
     */
    public static final int DEFAULT_EEG_SCALE = 200;
    public static final int DEFAULT_EMG_ECG_SCALE = 800;

    /**
     * Root dialog created from the form; its visibility drives the handshake between show() and
     * the OK and Cancel handlers.
     */
    private JDialog prefsDialog;
    private JMenuBar menuBar;

    private JCheckBox autoCloseCheckBox;
    private JCheckBox promptToExitCheckBox;
    private JCheckBox rememberUserCheckBox;
    private JCheckBox showAllFieldsCheckBox;
    private JCheckBox asciiSummaryCheckBox;
    private JCheckBox performReplacementsCheckBox;
    private JCheckBox includePatientInfoCheckBox;
    private JCheckBox removeUnitsCheckBox;
    private JCheckBox insertMissingFieldsCheckBox;
    private JCheckBox chartFitWidthCheckBox;
    private JCheckBox utf8CheckBox;
    private JCheckBox promptBlankFieldsCheckBox;
    private JCheckBox autoShowDefaultChartCheckBox;

    private JCheckBox collectOnStartCheckBox;
    private JCheckBox verboseTreatmentLoggingCheckBox;
    private JCheckBox logSerialCheckBox;
    private JCheckBox verboseSerialLoggingCheckBox;
    private JCheckBox verbosePdfLoggingCheckBox;
    private JCheckBox verboseHL7LoggingCheckBox;
    private JCheckBox verboseDBLoggingCheckBox;
    private JCheckBox elevatedUpdaterCheckBox;

    private JCheckBox showBlankPatientNameCheckBox;
    private JCheckBox promptForPatientNameCheckBox;
    private JCheckBox promptForPatientIdCheckBox;
    private JCheckBox pidFixupCheckBox;

    private JTextField treatmentTitleField;
    private JTextField patientIdField;
    private JButton editReplacementsButton;
    private JButton patientTemplateButton;
    private JButton treatmentTemplateButton;
    private JButton patientSummaryTemplateButton;
    private JButton processExistingSummariesButton;
    private JButton editPidFixupTableButton;

    private JSpinner chartFontSizeSpinner;
    private JSpinner monitoringScaleMinSpinner;
    private JSpinner monitoringScaleMaxSpinner;
    private JSpinner reviewScaleMinSpinner;
    private JSpinner reviewScaleMaxSpinner;
    private JComboBox<String> chartCellAlignmentCombo;

    private JComboBox<String> comPortCombo;
    private JRadioButton externalCollectionRadioButton;
    private JRadioButton internalCollectionRadioButton;
    private JRadioButton externalViewerRadioButton;
    private JRadioButton internalViewerRadioButton;

    private JMenuItem exportMenuItem;
    private JMenuItem importMenuItem;
    private JMenuItem uploadMenuItem;
    private JMenuItem codeMenuItem;
    private JMenuItem editNetworkPrefsMenuItem;
    private JMenuItem editDirectlyMenuItem;
    private JMenuItem editExtraConfigMenuItem;

    private JLabel infoAreaFontLabel;
    private JButton chooseFontButton;

    private JComboBox<String> paperSizeCombo;
    private JComboBox<String> pdfFontSizeCombo;
    private JComboBox<String> pdfGraphZoomCombo;
    private JComboBox<String> pdfMarginCombo;
    private JComboBox<String> pdfTextRenderingCombo;
    private JComboBox<String> pdfAttachGraphDataFormatCombo;

    private JCheckBox printReportCheckBox;
    private JCheckBox customPrintCheckBox;
    private JCheckBox savePDFCheckBox;
    private JCheckBox saveTextCheckBox;
    private JCheckBox pdfGraphPageBreakCheckBox;
    private JCheckBox printChartCheckBox;
    private JCheckBox customSummaryCheckBox;
    private JCheckBox alignSummaryUnitsCheckBox;
    private JCheckBox includeGpdtPdfCheckBox;
    private JCheckBox showGridCheckBox;
    private JCheckBox landscapeCheckBox;
    private JCheckBox pdfAttachGraphDataCheckBox;
    private JCheckBox pdfAttachMonitoringDataCheckBox;
    private JCheckBox pdfIncludeCh1CheckBox;
    private JCheckBox pdfIncludeCh2CheckBox;
    private JCheckBox pdfIncludeCh3CheckBox;
    private JCheckBox pdfIncludeCh4CheckBox;

    private JButton choosePDFDirButton;
    private JButton exportFilenameButton;
    private JButton customPrintButton;
    private JButton pdfHeaderButton;
    private JButton editCustomSummaryButton;

    /**
     * Values edited through pop-up editors rather than components; initializeComponents loads
     * them, the button handlers replace them, and saveComponentPrefs writes them back.
     */
    private File pdfSaveDir;
    private String pdfHeaderText;
    private String customSummaryText;
    private String autoExportFilename;
    private String customPrintCommand;
    private String pidFixupTable;

    private JTextField hl7IPAddressField;
    private JTextField hl7PortField;
    private JSpinner hl7SocketTimeoutSpinner;
    private JLabel hl7FolderLabel;
    private JButton hl7ChooseFolderButton;
    private JButton hl7QueryTemplateButton;
    private JButton hl7PatientTemplateButton;
    private JButton hl7MessageTemplateButton;

    private JCheckBox hl7QueryPatientCheckBox;
    private JCheckBox hl7SavePdfCheckBox;
    private JCheckBox hl7GenerateMessageCheckBox;
    private JCheckBox hl7SaveMessageCheckBox;
    private JCheckBox hl7SendMLLPCheckBox;
    private JCheckBox hl7HalfCloseCheckBox;
    private JCheckBox hl7CloseAfterMLLPCheckBox;

    private JTextField finalizedTrueField;
    private JTextField finalizedFalseField;
    private JCheckBox showFinalizedCheckBox;
    private JCheckBox finalizeAfterHL7CheckBox;
    private JCheckBox finalizeAfterPDFCheckBox;

    private JButton okButton;
    private JButton cancelButton;

    /**
     * Helper windows created on first use and reused; the file chooser is shared by export, import
     * and both folder pickers, which is why the folder pickers reset its selection mode
     * afterwards.
     */
    private JFileChooser fileChooser;
    private FontChooser fontChooser;
    private EditDirectlyDialog editDirectlyDialog;
    private PatientSummaryTemplatesDialog patientSummaryTemplatesDialog;

    /**
     * Set only by the OK handler and read by show() once the dialog has been hidden.
     */
    private boolean okButtonPressed;
    private UploadPrefsDialog uploadDialog;
    /**
     * Connection object for the online-code import; created for each download attempt and cleared
     * again afterwards.
     */
    private FTP ftp;

    /**
     * Filled from two serial port lookups: comPorts holds what is saved as the port and
     * comPortNames the labels shown in the combo; saveComponentPrefs indexes both with one combo
     * index, so their orders must match.
     */
    private String[] comPorts;
    private String[] comPortNames;
    /**
     * The Properties passed to the latest show(); menu handlers read and write it while the dialog
     * is open, so some of their changes remain even if Cancel is pressed.
     */
    private Properties currentPrefs;

    /**
     * Handed to ServiceUtils when existing treatment summaries are reprocessed.
     */
    private GpdDAO dao;

    /**
     * Instantiates the preferences dialog.
     *
     * @param dao The Data Access Object used for processing treatment summaries.
     */
    PreferencesDialog(GpdDAO dao) {
        // Every component is looked up by its name in the form file; a missing name or a load
        // failure throws, is logged by the catch below, and leaves this and every later field
        // unset, including dao, which is assigned last.
        try {
            // The form file is loaded as a classpath resource, and the FormCreator then returns
            // its components by their form names.
            FormModel formModel = FormLoader.load("com/calmevo/gpd/PreferencesDialog.jfd");
            FormCreator fc = new FormCreator(formModel);

            // A null owner leaves the dialog without a parent window.
            prefsDialog = fc.createDialog(null);
            menuBar = fc.getMenuBar("menuBar");
            //obtain general window components
            autoCloseCheckBox = fc.getCheckBox("autoCloseCheckBox");
            promptToExitCheckBox = fc.getCheckBox("promptToExitCheckBox");
            rememberUserCheckBox = fc.getCheckBox("rememberUserCheckBox");
            showAllFieldsCheckBox = fc.getCheckBox("showAllFieldsCheckBox");
            asciiSummaryCheckBox = fc.getCheckBox("asciiSummaryCheckBox");
            performReplacementsCheckBox = fc.getCheckBox("performReplacementsCheckBox");
            includePatientInfoCheckBox = fc.getCheckBox("includePatientInfoCheckBox");
            chartFitWidthCheckBox = fc.getCheckBox("chartFitWidthCheckBox");
            removeUnitsCheckBox = fc.getCheckBox("removeUnitsCheckBox");
            utf8CheckBox = fc.getCheckBox("utf8CheckBox");
            treatmentTitleField = fc.getTextField("treatmentTitleField");
            patientTemplateButton = fc.getButton("patientTemplateButton");
            patientSummaryTemplateButton = fc.getButton("patientSummaryTemplateButton");
            processExistingSummariesButton = fc.getButton("processExistingSummariesButton");
            treatmentTemplateButton = fc.getButton("treatmentTemplateButton");
            insertMissingFieldsCheckBox = fc.getCheckBox("insertMissingFieldsCheckBox");
            promptBlankFieldsCheckBox = fc.getCheckBox("promptBlankFieldsCheckBox");
            autoShowDefaultChartCheckBox = fc.getCheckBox("autoShowDefaultChartCheckBox");
            editReplacementsButton = fc.getButton("editReplacementsButton");

            chartFontSizeSpinner = fc.getSpinner("chartFontSizeSpinner");
            monitoringScaleMinSpinner = fc.getSpinner("monitoringScaleMinSpinner");
            monitoringScaleMaxSpinner = fc.getSpinner("monitoringScaleMaxSpinner");
            reviewScaleMinSpinner = fc.getSpinner("reviewScaleMinSpinner");
            reviewScaleMaxSpinner = fc.getSpinner("reviewScaleMaxSpinner");
            chartCellAlignmentCombo = fc.getComboBox("chartCellAlignmentCombo");

            //obtain monitoring/import components and actions
            comPortCombo = fc.getComboBox("comPortCombo");
            externalCollectionRadioButton = fc.getRadioButton("externalCollectionRadioButton");
            internalCollectionRadioButton = fc.getRadioButton("internalCollectionRadioButton");
            externalViewerRadioButton = fc.getRadioButton("externalViewerRadioButton");
            internalViewerRadioButton = fc.getRadioButton("internalViewerRadioButton");
            collectOnStartCheckBox = fc.getCheckBox("collectOnStartCheckBox");

            //obtain logging settings components
            verboseTreatmentLoggingCheckBox = fc.getCheckBox("verboseTreatmentLoggingCheckBox");
            logSerialCheckBox = fc.getCheckBox("logSerialCheckBox");
            verboseSerialLoggingCheckBox = fc.getCheckBox("verboseSerialLoggingCheckBox");
            verbosePdfLoggingCheckBox = fc.getCheckBox("verbosePdfLoggingCheckBox");
            verboseHL7LoggingCheckBox = fc.getCheckBox("verboseHL7LoggingCheckBox");
            verboseDBLoggingCheckBox = fc.getCheckBox("verboseDBLoggingCheckBox");
            elevatedUpdaterCheckBox = fc.getCheckBox("elevatedUpdaterCheckBox");

            //obtain PDF settings components
            infoAreaFontLabel = fc.getLabel("infoAreaFontLabel");

            paperSizeCombo = fc.getComboBox("paperSizeCombo");
            pdfFontSizeCombo = fc.getComboBox("pdfFontSizeCombo");
            pdfGraphZoomCombo = fc.getComboBox("pdfGraphZoomCombo");
            pdfMarginCombo = fc.getComboBox("pdfMarginCombo");
            pdfTextRenderingCombo = fc.getComboBox("pdfTextRenderingCombo");

            pdfAttachGraphDataCheckBox = fc.getCheckBox("pdfAttachGraphDataCheckBox");
            pdfAttachGraphDataFormatCombo = fc.getComboBox("pdfAttachGraphDataFormatCombo");
            pdfAttachMonitoringDataCheckBox = fc.getCheckBox("pdfAttachMonitoringDataCheckBox");

            pdfIncludeCh1CheckBox = fc.getCheckBox("pdfIncludeCh1CheckBox");
            pdfIncludeCh2CheckBox = fc.getCheckBox("pdfIncludeCh2CheckBox");
            pdfIncludeCh3CheckBox = fc.getCheckBox("pdfIncludeCh3CheckBox");
            pdfIncludeCh4CheckBox = fc.getCheckBox("pdfIncludeCh4CheckBox");
            
            printReportCheckBox = fc.getCheckBox("printReportCheckBox");
            customPrintCheckBox = fc.getCheckBox("customPrintCheckBox");
            customPrintButton = fc.getButton("customPrintButton");
            savePDFCheckBox = fc.getCheckBox("savePDFCheckBox");
            saveTextCheckBox = fc.getCheckBox("saveTextCheckBox");
            choosePDFDirButton = fc.getButton("choosePDFDirButton");
            exportFilenameButton = fc.getButton("exportFilenameButton");
            pdfHeaderButton = fc.getButton("pdfHeaderButton");
            pdfGraphPageBreakCheckBox = fc.getCheckBox("pdfGraphPageBreakCheckBox");
            printChartCheckBox = fc.getCheckBox("printChartCheckBox");
            customSummaryCheckBox = fc.getCheckBox("customSummaryCheckBox");
            alignSummaryUnitsCheckBox = fc.getCheckBox("alignSummaryUnitsCheckBox");
            includeGpdtPdfCheckBox = fc.getCheckBox("includeGpdtPdfCheckBox");
            showGridCheckBox = fc.getCheckBox("showGridCheckBox");
            landscapeCheckBox = fc.getCheckBox("landscapeCheckBox");

            //obtain user prefs components
            patientIdField = fc.getTextField("patientIdField");
            showBlankPatientNameCheckBox = fc.getCheckBox("showBlankPatientNameCheckBox");
            promptForPatientNameCheckBox = fc.getCheckBox("promptForPatientNameCheckBox");
            promptForPatientIdCheckBox = fc.getCheckBox("promptForPatientIdCheckBox");
            pidFixupCheckBox = fc.getCheckBox("pidFixupCheckBox");
            editPidFixupTableButton = fc.getButton("editPidFixupTableButton");
            editCustomSummaryButton = fc.getButton("editCustomSummaryButton");

            //obtain additional GUI components
            chooseFontButton = fc.getButton("chooseFontButton");

            //obtain menu items
            exportMenuItem = fc.getMenuItem("exportMenuItem");
            importMenuItem = fc.getMenuItem("importMenuItem");
            uploadMenuItem = fc.getMenuItem("uploadMenuItem");
            codeMenuItem = fc.getMenuItem("codeMenuItem");
            editNetworkPrefsMenuItem = fc.getMenuItem("editNetworkPrefsMenuItem");
            editDirectlyMenuItem = fc.getMenuItem("editDirectlyMenuItem");
            editExtraConfigMenuItem = fc.getMenuItem("editExtraConfigMenuItem");

            //obtain HL7 components and actions
            hl7IPAddressField = fc.getTextField("hl7IPAddressField");
            hl7PortField = fc.getTextField("hl7PortField");
            hl7SocketTimeoutSpinner = fc.getSpinner("hl7SocketTimeoutSpinner");
            hl7FolderLabel = fc.getLabel("hl7FolderLabel");
            hl7ChooseFolderButton = fc.getButton("hl7ChooseFolderButton");
            hl7QueryTemplateButton = fc.getButton("hl7QueryTemplateButton");
            hl7PatientTemplateButton = fc.getButton("hl7PatientTemplateButton");
            hl7MessageTemplateButton = fc.getButton("hl7MessageTemplateButton");
            hl7QueryPatientCheckBox = fc.getCheckBox("hl7QueryPatientCheckBox");
            hl7SavePdfCheckBox = fc.getCheckBox("hl7SavePdfCheckBox");
            hl7GenerateMessageCheckBox = fc.getCheckBox("hl7GenerateMessageCheckBox");
            hl7SaveMessageCheckBox = fc.getCheckBox("hl7SaveMessageCheckBox");
            hl7SendMLLPCheckBox = fc.getCheckBox("hl7SendMLLPCheckBox");
            hl7HalfCloseCheckBox = fc.getCheckBox("hl7HalfCloseCheckBox");
            hl7CloseAfterMLLPCheckBox = fc.getCheckBox("hl7CloseAfterMLLPCheckBox");

            //obtain finalization components and actions
            finalizedTrueField = fc.getTextField("finalizedTrueField");
            finalizedFalseField = fc.getTextField("finalizedFalseField");
            showFinalizedCheckBox = fc.getCheckBox("showFinalizedCheckBox");
            finalizeAfterHL7CheckBox = fc.getCheckBox("finalizeAfterHL7CheckBox");
            finalizeAfterPDFCheckBox = fc.getCheckBox("finalizeAfterPDFCheckBox");

            //obtain buttons
            okButton = fc.getButton("okButton");
            cancelButton = fc.getButton("cancelButton");

            //set action listeners, etc.
            GUIUtils.addHelpMenu(menuBar, true);
            // The direct editor is built from the same FormCreator, so its dialog and components
            // come from this form file as well.
            editDirectlyDialog = new EditDirectlyDialog(fc, prefsDialog);
            prefsDialog.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());
            JButton[] buttons = {
                patientTemplateButton,
                treatmentTemplateButton,
                patientSummaryTemplateButton,
                editReplacementsButton,
                chooseFontButton,
                processExistingSummariesButton,
                choosePDFDirButton,
                exportFilenameButton,
                customPrintButton,
                pdfHeaderButton,
                editCustomSummaryButton,
                hl7ChooseFolderButton,
                hl7QueryTemplateButton,
                hl7PatientTemplateButton,
                hl7MessageTemplateButton,
                editPidFixupTableButton,
                okButton,
                cancelButton
            };
            // One listener serves every button; actionPerformed tells them apart by comparing the
            // event source.
            for (JButton b : buttons) {
                b.addActionListener(this);
            }
            // This checkbox is the only one with a listener, because its state decides whether the
            // save-message and send-MLLP boxes can be used.
            hl7GenerateMessageCheckBox.addActionListener(this);
            JMenuItem[] items = {
                exportMenuItem,
                importMenuItem,
                uploadMenuItem,
                codeMenuItem,
                editNetworkPrefsMenuItem,
                editDirectlyMenuItem,
                editExtraConfigMenuItem
            };
            for (JMenuItem m: items) m.addActionListener(this);

            // Only the horizontal scale range spinners are watched, so stateChanged can keep each
            // minimum below its maximum; the chart font and HL7 timeout spinners have no change
            // listener.
            JSpinner[] spinners = {
                monitoringScaleMinSpinner,
                monitoringScaleMaxSpinner,
                reviewScaleMinSpinner,
                reviewScaleMaxSpinner
            };
            for (JSpinner s : spinners) s.addChangeListener(this);

            this.dao = dao;
        } catch (Exception ex) {
            Utils.logger.log(Level.WARNING, "PreferencesDialog()", ex);
        }
    }

    /**
     * Initializes the components according to saved preferences.
     *
     * @param prefs The preferences {@code Properties} object.
     */
    private void initializeComponents(Properties prefs) {
        //initialize general window components
        autoCloseCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("autoclose")));
        promptToExitCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("prompt_to_exit")));
        rememberUserCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("remember_last_user")));
        showAllFieldsCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("show_all_treatment_fields")));
        asciiSummaryCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("ascii_summary_text")));
        performReplacementsCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("perform_summary_replacements")));
        includePatientInfoCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("include_patient_info")));
        removeUnitsCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("remove_field_value_units")));
        utf8CheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("export_text_utf8")));
        insertMissingFieldsCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("insert_missing_fields")));
        promptBlankFieldsCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("prompt_for_blank_fields")));
        autoShowDefaultChartCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("auto_show_default_chart")));
        treatmentTitleField.setText(StringUtils.defaultString(prefs.getProperty("treatment_window_title")));
        infoAreaFontLabel.setText(prefs.getProperty("info_area_font"));
        infoAreaFontLabel.setFont(GUIUtils.getInfoAreaFont());
        // Integer.parseInt needs chart_font_size to hold a plain integer and throws
        // NumberFormatException for a missing or non-numeric value; ensureDefaultPrefs supplies
        // 11.
        chartFontSizeSpinner.setValue(Integer.parseInt(prefs.getProperty("chart_font_size")));
        // The stored SwingConstants value is mapped to a combo row, and a value that is not in the
        // map selects row 0.
        chartCellAlignmentCombo.setSelectedIndex(getAlignmentComboIndex(
            Utils.parseInt(prefs.getProperty("chart_cell_alignment"))));
        chartFitWidthCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("chart_fit_width")));

        //initialize monitoring/import components
        comPortCombo.removeAllItems();
        //set choices based on current port setting
        comPorts = SerialUtils.getAvailableSerialPorts(false);
        comPortNames = SerialUtils.getAvailableSerialPorts(true);
        // The combo was emptied above because initializeComponents runs again after imports and
        // direct edits, which would otherwise add the ports twice; with no ports the disabled
        // placeholder makes the next save write empty port values.
        if (comPorts.length == 0) {
            comPortCombo.setEnabled(false);
            comPortCombo.addItem(NO_COM_PORT_STRING);
        } else {
            comPortCombo.setEnabled(true);
            // Ports are listed by their display names, and the selection is matched against the
            // saved full name, not against the bare port value.
            for (String port : comPortNames) {
                comPortCombo.addItem(port);
            }
            comPortCombo.setSelectedItem(StringUtils.defaultString(
                prefs.getProperty("thymatron_com_port_full_name")));
        }
        // StringUtils.equals is null-safe, so anything but the exact string "external", including
        // a missing key, selects internal collection.
        if (StringUtils.equals(prefs.getProperty("collector"), "external")) {
            externalCollectionRadioButton.setSelected(true);
        } else {
            internalCollectionRadioButton.setSelected(true);
        }
        collectOnStartCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("monitoring_autostart_collecting")));

        //initialize logging settings components
        verboseTreatmentLoggingCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("verbose_treatment_logging")));
        logSerialCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("log_serial_stream")));
        verboseSerialLoggingCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("serial_verbose_logging")));
        verbosePdfLoggingCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("PDF_verbose_logging")));
        verboseHL7LoggingCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_verbose_logging")));
        verboseDBLoggingCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("verbose_database_logging")));
        elevatedUpdaterCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("run_elevated_updater")));

        //initialize PDF settings components
        if (StringUtils.equals(prefs.getProperty("viewer"), "external")) {
            externalViewerRadioButton.setSelected(true);
        } else {
            internalViewerRadioButton.setSelected(true);
        }
        // pdf_page_size must be present, since a switch on a null String throws
        // NullPointerException. Orientation is loaded from pdf_landscape_orientation, not from the
        // number order, so "842,595" just selects A4, and any unrecognised size falls back to
        // Letter.
        String paper = prefs.getProperty("pdf_page_size");
        switch (paper) {
            case LETTER_PAPER_SIZE:
            case LETTER_PAPER_SIZE_LANDSCAPE:
                paperSizeCombo.setSelectedItem("Letter");
                break;
            case A4_PAPER_SIZE:
            case A4_PAPER_SIZE_LANDSCAPE:
                paperSizeCombo.setSelectedItem("A4");
                break;
            default:
                paperSizeCombo.setSelectedItem("Letter");
        }
        landscapeCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("pdf_landscape_orientation")));
        printReportCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("auto_print_report")));
        customPrintCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("use_custom_print_command")));
        // These raw strings are held unchanged until saved; a missing key leaves the field null.
        customPrintCommand = prefs.getProperty("custom_print_command");
        pidFixupTable = prefs.getProperty("pid_fixup_table");
        savePDFCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("auto_save_PDF")));
        saveTextCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("auto_save_text")));
        // new File(null) throws NullPointerException, so pdf_save_dir must be set;
        // ensureDefaultPrefs fills it with GPD.userDocsPath.
        pdfSaveDir = new File(prefs.getProperty("pdf_save_dir"));
        autoExportFilename = prefs.getProperty("auto_export_filename");
        // Header and custom summary default to empty text when their keys are absent, unlike the
        // other held strings.
        pdfHeaderText = prefs.getProperty("pdf_header_text", "");
        customSummaryText = prefs.getProperty("pdf_custom_treatment_summary", "");
        // Combo items are matched by their text against the stored strings, such as the defaults
        // "11", "70", "36" and "Vector".
        pdfFontSizeCombo.setSelectedItem(prefs.getProperty("pdf_font_size"));
        pdfGraphZoomCombo.setSelectedItem(prefs.getProperty("pdf_graph_scale"));
        pdfMarginCombo.setSelectedItem(prefs.getProperty("pdf_margin"));
        pdfTextRenderingCombo.setSelectedItem(prefs.getProperty("pdf_text_rendering"));
        pdfAttachGraphDataCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("pdf_attach_graph_data")));
        pdfAttachGraphDataFormatCombo.setSelectedItem(prefs.getProperty("pdf_attach_graph_data_format"));
        pdfAttachMonitoringDataCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("pdf_attach_include_monitoring_data")));
        // Any decoded result that does not have exactly four entries is replaced with all four
        // channels included, so a stored two-value list shows every channel checked.
        boolean[] channelIncluded = Utils.decodeBooleanArray(prefs.getProperty("pdf_include_graph_channels"));
        if (channelIncluded.length != 4) {
            channelIncluded = new boolean[4];
            Arrays.fill(channelIncluded, true);
        }
        pdfIncludeCh1CheckBox.setSelected(channelIncluded[0]);
        pdfIncludeCh2CheckBox.setSelected(channelIncluded[1]);
        pdfIncludeCh3CheckBox.setSelected(channelIncluded[2]);
        pdfIncludeCh4CheckBox.setSelected(channelIncluded[3]);
        pdfGraphPageBreakCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("pdf_graph_page_break")));
        printChartCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("print_chart_after_collection")));
        customSummaryCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("pdf_use_custom_treatment_summary")));
        alignSummaryUnitsCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("pdf_align_summary_fields_to_units")));
        includeGpdtPdfCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("pdf_export_gpdt_graph")));
        showGridCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("show_grid_in_PDF_graph")));

        //initialize user prefs components
        patientIdField.setText(StringUtils.defaultString(prefs.getProperty("patient_id_field")));

        // getPrefRange reads GPD.prefs rather than the prefs argument; 3 and 16 apply only when
        // the stored text does not split into two parts, so the default "3-20" shows as 3 and 20.
        int[] range = getPrefRange("monitoring_horizontal_scale_range", 3, 16);
        monitoringScaleMinSpinner.setValue(range[0]);
        monitoringScaleMaxSpinner.setValue(range[1]);

        range = getPrefRange("review_horizontal_scale_range", 3, 16);
        reviewScaleMinSpinner.setValue(range[0]);
        reviewScaleMaxSpinner.setValue(range[1]);

        showBlankPatientNameCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("show_blank_patient_name")));
        promptForPatientNameCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("prompt_for_patient_name")));
        promptForPatientIdCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("prompt_for_patient_ID")));
        pidFixupCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("perform_pid_fixup")));

        //initialize HL7 components
        hl7IPAddressField.setText(StringUtils.defaultString(prefs.getProperty("HL7_ip_address")));
        hl7PortField.setText(StringUtils.defaultString(prefs.getProperty("HL7_port")));
        // The key holds milliseconds and the spinner holds seconds: 10000 shows as 10, and any
        // value under 1000, including 0, shows as 1 because integer division gives 0 and Math.max
        // lifts it.
        hl7SocketTimeoutSpinner.setValue(Math.max(1,
            Utils.parseInt(prefs.getProperty("HL7_socket_timeout")) / 1000));
        hl7FolderLabel.setText(StringUtils.defaultString(prefs.getProperty("HL7_drop_folder")));
        hl7QueryPatientCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_query_patient")));
        hl7SavePdfCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_save_pdf_copy")));
        hl7GenerateMessageCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_generate_message")));
        hl7SaveMessageCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_save_message")));
        hl7SendMLLPCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_send_MLLP")));
        hl7HalfCloseCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_query_half_close_socket")));
        hl7CloseAfterMLLPCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("HL7_close_after_MLLP_end")));
        // These lines run after the checkbox states are loaded, so the enabled state follows the
        // loaded HL7_generate_message value, as the checkbox handler does on later clicks.
        hl7SaveMessageCheckBox.setEnabled(hl7GenerateMessageCheckBox.isSelected());
        hl7SendMLLPCheckBox.setEnabled(hl7GenerateMessageCheckBox.isSelected());

        //initialize finalization components
        finalizedTrueField.setText(prefs.getProperty("finalized_true_string"));
        finalizedFalseField.setText(prefs.getProperty("finalized_false_string"));
        showFinalizedCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("show_finalized_in_treatment_list")));
        finalizeAfterHL7CheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("finalize_after_HL7_export")));
        finalizeAfterPDFCheckBox.setSelected(Utils.parseBoolean(prefs.getProperty("finalize_after_PDF_export")));

        //disable attach data options if library isn't available
        if (!GPD.pdfLibAvailable) {
            pdfAttachGraphDataCheckBox.setSelected(false);
            pdfAttachGraphDataCheckBox.setEnabled(false);
            pdfAttachGraphDataFormatCombo.setEnabled(false);
            pdfAttachMonitoringDataCheckBox.setEnabled(false);
        }
    }

    /**
     * Saves the components to the given preferences properties object.
     */
    private void saveComponentPrefs(Properties prefs) {
        //save general window components
        prefs.setProperty("autoclose", Boolean.toString(autoCloseCheckBox.isSelected()));
        prefs.setProperty("prompt_to_exit", Boolean.toString(promptToExitCheckBox.isSelected()));
        prefs.setProperty("remember_last_user", Boolean.toString(rememberUserCheckBox.isSelected()));
        prefs.setProperty("show_all_treatment_fields", Boolean.toString(showAllFieldsCheckBox.isSelected()));
        prefs.setProperty("perform_summary_replacements", Boolean.toString(performReplacementsCheckBox.isSelected()));
        prefs.setProperty("ascii_summary_text", Boolean.toString(asciiSummaryCheckBox.isSelected()));
        prefs.setProperty("include_patient_info", Boolean.toString(includePatientInfoCheckBox.isSelected()));
        prefs.setProperty("remove_field_value_units", Boolean.toString(removeUnitsCheckBox.isSelected()));
        prefs.setProperty("prompt_for_blank_fields", Boolean.toString(promptBlankFieldsCheckBox.isSelected()));
        prefs.setProperty("auto_show_default_chart", Boolean.toString(autoShowDefaultChartCheckBox.isSelected()));
        prefs.setProperty("export_text_utf8", Boolean.toString(utf8CheckBox.isSelected()));
        prefs.setProperty("insert_missing_fields", Boolean.toString(insertMissingFieldsCheckBox.isSelected()));
        // Text fields are stored exactly as typed; only patient_id_field is trimmed further down.
        prefs.setProperty("treatment_window_title", treatmentTitleField.getText());
        prefs.setProperty("info_area_font", infoAreaFontLabel.getText());
        prefs.setProperty("chart_font_size", chartFontSizeSpinner.getValue().toString());
        // The combo row goes back through the alignment map, so row 1 stores
        // SwingConstants.CENTER, and no selection (index -1) stores LEFT.
        prefs.setProperty("chart_cell_alignment", Integer.toString(
            getAlignmentValue(chartCellAlignmentCombo.getSelectedIndex())));
        prefs.setProperty("chart_fit_width", Boolean.toString(chartFitWidthCheckBox.isSelected()));

        //save monitoring/import components and actions
        String port = "";
        String name = "";
        // A disabled combo means no ports were found, so both port keys are cleared; otherwise the
        // selected row indexes both arrays.
        if (comPortCombo.isEnabled()) {
            int idx = comPortCombo.getSelectedIndex();
            port = comPorts[idx];
            name = comPortNames[idx];
        }
        prefs.setProperty("thymatron_com_port", port);
        prefs.setProperty("thymatron_com_port_full_name", name);
        // Radio pairs store exactly "external" or "internal", the strings initializeComponents
        // tests.
        prefs.setProperty("collector", externalCollectionRadioButton.isSelected() ? "external" : "internal");
        prefs.setProperty("monitoring_autostart_collecting", Boolean.toString(collectOnStartCheckBox.isSelected()));

        //save logging settings components
        prefs.setProperty("verbose_treatment_logging", Boolean.toString(verboseTreatmentLoggingCheckBox.isSelected()));
        prefs.setProperty("log_serial_stream", Boolean.toString(logSerialCheckBox.isSelected()));
        prefs.setProperty("serial_verbose_logging", Boolean.toString(verboseSerialLoggingCheckBox.isSelected()));
        prefs.setProperty("PDF_verbose_logging", Boolean.toString(verbosePdfLoggingCheckBox.isSelected()));
        prefs.setProperty("HL7_verbose_logging", Boolean.toString(verboseHL7LoggingCheckBox.isSelected()));
        prefs.setProperty("verbose_database_logging", Boolean.toString(verboseDBLoggingCheckBox.isSelected()));
        prefs.setProperty("run_elevated_updater", Boolean.toString(elevatedUpdaterCheckBox.isSelected()));
        prefs.setProperty("viewer", externalViewerRadioButton.isSelected() ? "external" : "internal");

        //save PDF settings components
        String paper = (String) paperSizeCombo.getSelectedItem();
        boolean landscape = landscapeCheckBox.isSelected();
        switch (paper) {
            case "Letter":
                prefs.setProperty("pdf_page_size", landscape ? LETTER_PAPER_SIZE_LANDSCAPE : LETTER_PAPER_SIZE);
                break;
            case "A4":
                prefs.setProperty("pdf_page_size", landscape ? A4_PAPER_SIZE_LANDSCAPE : A4_PAPER_SIZE);
                break;
        }
        prefs.setProperty("pdf_landscape_orientation", Boolean.toString(landscape));
        prefs.setProperty("auto_print_report", Boolean.toString(printReportCheckBox.isSelected()));
        prefs.setProperty("use_custom_print_command", Boolean.toString(customPrintCheckBox.isSelected()));
        // Properties.setProperty throws NullPointerException for a null value, so these held
        // strings must have come from keys that were present when initializeComponents ran.
        prefs.setProperty("custom_print_command", customPrintCommand);
        prefs.setProperty("pid_fixup_table", pidFixupTable);
        prefs.setProperty("auto_save_PDF", Boolean.toString(savePDFCheckBox.isSelected()));
        prefs.setProperty("auto_save_text", Boolean.toString(saveTextCheckBox.isSelected()));
        prefs.setProperty("pdf_save_dir", pdfSaveDir.toString());
        prefs.setProperty("auto_export_filename", autoExportFilename);
        prefs.setProperty("pdf_header_text", pdfHeaderText);
        prefs.setProperty("pdf_font_size", (String) pdfFontSizeCombo.getSelectedItem());
        prefs.setProperty("pdf_graph_scale", (String) pdfGraphZoomCombo.getSelectedItem());
        prefs.setProperty("pdf_margin", (String) pdfMarginCombo.getSelectedItem());
        prefs.setProperty("pdf_text_rendering", (String) pdfTextRenderingCombo.getSelectedItem());
        prefs.setProperty("pdf_attach_graph_data", Boolean.toString(
            pdfAttachGraphDataCheckBox.isSelected()));
        prefs.setProperty("pdf_attach_graph_data_format",
            (String) pdfAttachGraphDataFormatCombo.getSelectedItem());
        prefs.setProperty("pdf_attach_include_monitoring_data", Boolean.toString(
            pdfAttachMonitoringDataCheckBox.isSelected()));
        // Channel flags are encoded in checkbox order, the same order initializeComponents decodes
        // them into.
        boolean[] channelIncluded = new boolean[4];
        channelIncluded[0] = pdfIncludeCh1CheckBox.isSelected();
        channelIncluded[1] = pdfIncludeCh2CheckBox.isSelected();
        channelIncluded[2] = pdfIncludeCh3CheckBox.isSelected();
        channelIncluded[3] = pdfIncludeCh4CheckBox.isSelected();
        prefs.setProperty("pdf_include_graph_channels", Utils.encodeBooleanArray(channelIncluded));
        prefs.setProperty("pdf_graph_page_break", Boolean.toString(pdfGraphPageBreakCheckBox.isSelected()));
        prefs.setProperty("print_chart_after_collection", Boolean.toString(printChartCheckBox.isSelected()));
        prefs.setProperty("pdf_use_custom_treatment_summary", Boolean.toString(customSummaryCheckBox.isSelected()));
        prefs.setProperty("pdf_align_summary_fields_to_units", Boolean.toString(alignSummaryUnitsCheckBox.isSelected()));
        prefs.setProperty("pdf_export_gpdt_graph", Boolean.toString(includeGpdtPdfCheckBox.isSelected()));
        prefs.setProperty("show_grid_in_PDF_graph", Boolean.toString(showGridCheckBox.isSelected()));

        //save user prefs components
        prefs.setProperty("patient_id_field", patientIdField.getText().trim());
        prefs.setProperty("pdf_custom_treatment_summary", customSummaryText);
        // The "%d-%d" pattern joins minimum and maximum with a hyphen, so spinners at 3 and 20
        // give "3-20", the form getPrefRange splits back.
        prefs.setProperty("monitoring_horizontal_scale_range", Utils.fmt("%d-%d",
            monitoringScaleMinSpinner.getValue(), monitoringScaleMaxSpinner.getValue()));
        prefs.setProperty("review_horizontal_scale_range", Utils.fmt("%d-%d",
            reviewScaleMinSpinner.getValue(), reviewScaleMaxSpinner.getValue()));
        prefs.setProperty("show_blank_patient_name", Boolean.toString(showBlankPatientNameCheckBox.isSelected()));
        prefs.setProperty("prompt_for_patient_name", Boolean.toString(promptForPatientNameCheckBox.isSelected()));
        prefs.setProperty("prompt_for_patient_ID", Boolean.toString(promptForPatientIdCheckBox.isSelected()));
        prefs.setProperty("perform_pid_fixup", Boolean.toString(pidFixupCheckBox.isSelected()));

        //save HL7 components
        prefs.setProperty("HL7_ip_address", hl7IPAddressField.getText());
        prefs.setProperty("HL7_port", hl7PortField.getText());
        // Spinner seconds become milliseconds, so 10 stores "10000"; a stored 1500 therefore comes
        // back as 1000 after opening the dialog and pressing OK.
        prefs.setProperty("HL7_socket_timeout",
            Integer.toString((Integer) hl7SocketTimeoutSpinner.getValue() * 1000));
        prefs.setProperty("HL7_drop_folder", hl7FolderLabel.getText());
        prefs.setProperty("HL7_query_patient", Boolean.toString(hl7QueryPatientCheckBox.isSelected()));
        prefs.setProperty("HL7_save_pdf_copy", Boolean.toString(hl7SavePdfCheckBox.isSelected()));
        prefs.setProperty("HL7_generate_message", Boolean.toString(hl7GenerateMessageCheckBox.isSelected()));
        prefs.setProperty("HL7_save_message", Boolean.toString(hl7SaveMessageCheckBox.isSelected()));
        prefs.setProperty("HL7_send_MLLP", Boolean.toString(hl7SendMLLPCheckBox.isSelected()));
        prefs.setProperty("HL7_query_half_close_socket", Boolean.toString(hl7HalfCloseCheckBox.isSelected()));
        prefs.setProperty("HL7_close_after_MLLP_end", Boolean.toString(hl7CloseAfterMLLPCheckBox.isSelected()));

        //save finalized components
        prefs.setProperty("finalized_true_string", finalizedTrueField.getText());
        prefs.setProperty("finalized_false_string", finalizedFalseField.getText());
        prefs.setProperty("show_finalized_in_treatment_list",
            Boolean.toString(showFinalizedCheckBox.isSelected()));
        prefs.setProperty("finalize_after_HL7_export",
            Boolean.toString(finalizeAfterHL7CheckBox.isSelected()));
        prefs.setProperty("finalize_after_PDF_export",
            Boolean.toString(finalizeAfterPDFCheckBox.isSelected()));
    }

    /**
     * Shows the preferences dialog with the current preferences set.
     *
     * @param prefs The {@code Properties} object with current preferences.
     */
    void show(Properties prefs) {
        // Kept for the menu handlers, which act on this object while the dialog is open.
        currentPrefs = prefs;
        initializeComponents(prefs);
        // Reset before showing, so an OK press from a previous opening does not carry over.
        okButtonPressed = false;
        // Relies on a modal dialog: setVisible(true) must return only after OK or Cancel hides it,
        // and only OK leads to the save below.
        prefsDialog.setVisible(true);
        if (okButtonPressed) {
            // The components are written into the same object the caller passed in, so the caller
            // sees the result without any return value.
            saveComponentPrefs(prefs);
        }
    }

    //pairs of combo index and cell alignment value
    private static final int[] comboAlignmentMap = {
        0, SwingConstants.LEFT,
        1, SwingConstants.CENTER,
        2, SwingConstants.RIGHT
    };

    /**
     * Scans the value half of each pair and returns the pair's position, so SwingConstants.RIGHT
     * gives 2; the stored index half is never read, so the pairs must stay in row order.
     */
    private static int getAlignmentComboIndex(int alignment) {
        for (int i = 0; i < comboAlignmentMap.length / 2; i++) {
            if (alignment == comboAlignmentMap[i * 2 + 1]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reverse lookup by pair position; an index outside 0 to 2, such as -1 for no selection, falls
     * back to SwingConstants.LEFT.
     */
    private static int getAlignmentValue(int comboIdx) {
        if (comboIdx >= 0 && comboIdx < comboAlignmentMap.length / 2) {
            return comboAlignmentMap[comboIdx * 2 + 1];
        }
        return SwingConstants.LEFT;
    }

    /**
     * Dispatches every registered button, menu item and the HL7 generate checkbox by comparing the
     * event source; a source that matches no branch does nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == okButton) {
            //let caller save preferences
            okButtonPressed = true;
            prefsDialog.setVisible(false);
        } else if (source == cancelButton) {
            // Cancel only hides the dialog; show() then skips the save, but anything menu handlers
            // already wrote into currentPrefs stays there.
            prefsDialog.setVisible(false);
        } else if (source == patientTemplateButton) {
            // Template files are edited on disk, independent of whether the dialog later ends with
            // OK or Cancel.
            GUIUtils.editTextFile(GPD.patientTemplatePath, StandardCharsets.UTF_8, false);
        } else if (source == treatmentTemplateButton) {
            GUIUtils.editTextFile(GPD.treatmentTemplatePath, StandardCharsets.UTF_8, false);
        } else if (source == patientSummaryTemplateButton) {
            // Created on first use and reused for later clicks.
            if (patientSummaryTemplatesDialog == null) {
                patientSummaryTemplatesDialog = new PatientSummaryTemplatesDialog(GPD.templatePath);
            }
            patientSummaryTemplatesDialog.show(false);
        } else if (source == exportMenuItem) {
            if (fileChooser == null) {
                fileChooser = new JFileChooser();
            }
            if (fileChooser.showSaveDialog(prefsDialog) == JFileChooser.APPROVE_OPTION) {
                Path savePath = fileChooser.getSelectedFile().toPath();
                String name = savePath.getFileName().toString();
                // A name without a .zip suffix, in any letter case, gets one added: "backup"
                // becomes "backup.zip", while "Prefs.ZIP" is kept as it is.
                if (!StringUtils.endsWithIgnoreCase(name, ".zip")) {
                    savePath = savePath.resolveSibling(name + ".zip");
                }
                //ensure to use latest component settings
                saveComponentPrefs(currentPrefs);
                // The components were just written into currentPrefs and stay there even if Cancel
                // follows; exportPrefs itself copies GPD.prefs.
                exportPrefs(savePath, true);
            }
        } else if (source == importMenuItem) {
            if (fileChooser == null) {
                fileChooser = new JFileChooser();
            }
            if (fileChooser.showOpenDialog(prefsDialog) == JFileChooser.APPROVE_OPTION) {
                Path loadPath = fileChooser.getSelectedFile().toPath();
                // There is no extension check on import; importPrefs reports an IOException from
                // opening or reading the archive in a message box.
                importPrefs(loadPath, true);
            }
        } else if (source == uploadMenuItem) {
            // The upload dialog is created once and keeps its own code slots between openings.
            if (uploadDialog == null) {
                uploadDialog = new UploadPrefsDialog();
            }
            uploadDialog.show();
        } else if (source == codeMenuItem) {
            if (JOptionPane.showConfirmDialog(prefsDialog,
                "Import preferences using an online code?\nThis will replace your current settings with downloaded values.",
                "Import Online Configuration", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {

                return;
            }
            String code = JOptionPane.showInputDialog(prefsDialog, "Enter online code:");
            if (code == null || code.isEmpty()) {
                return;
            }
            // The code is upper-cased before validation and lookup, so codes typed in lower case
            // find the same archive.
            code = code.toUpperCase();
            if (!FTP.isValidOnlineCode(code)) {
                JOptionPane.showMessageDialog(prefsDialog, "That online code is invalid.");
                return;
            }
            // A fresh connection object is built from GPD.serverConfig for each attempt and
            // dropped again on every exit path below.
            ftp = new FTP(GPD.serverConfig);
            if (!ftp.isValid()) {
                JOptionPane.showMessageDialog(null,
                    "The server configuration is invalid.\nPlease review the configuration file:\n\n"
                        + GPD.serverPrefsPath.toString(),
                    "Invalid Server Configuration",
                    JOptionPane.ERROR_MESSAGE);
                ftp = null;
                return;
            }
            try {
                WaitDialog wd = GUIUtils.showWaitDialog("Download", "Connecting to remote server...");
                ftp.connect();
                wd.setMessage("Downloading preferences...");
                String zipName = code + ".zip";
                // The remote archive is the code plus .zip inside the directory FTP.getDirForCode
                // gives; a missing archive leaves success false and produces the not-found message
                // instead of an exception.
                Path remotePath = FTP.getDirForCode(code).resolve(zipName);
                boolean success = false;
                if (ftp.remotePathExists(remotePath)) {
                    Path localPath = GPD.directoryPaths.get("temp-dir").resolve(zipName);
                    // Existence is checked with the full remote path, but only the file name is
                    // passed on to downloadFile.
                    remotePath = remotePath.getFileName();
                    ftp.downloadFile(remotePath, localPath);
                    // Imported without its own success message, so only the single message below
                    // appears; the downloaded copy is deleted once the import returns.
                    importPrefs(localPath, false);
                    Files.delete(localPath);
                    success = true;
                }
                wd.setMessage("Disconnecting...");
                ftp.disconnect();
                GUIUtils.hideWaitDialog();
                if (success) {
                    JOptionPane.showMessageDialog(prefsDialog, "Preferences imported successfully");
                } else {
                    JOptionPane.showMessageDialog(prefsDialog,
                        "Online preferences for that code were not present",
                        "Online Preferences Not Found",
                        JOptionPane.ERROR_MESSAGE);
                }
            } catch (IOException ex) {
                // Any IOException, from connecting through deleting the local copy, lands here;
                // the wait dialog is hidden before the error box so it does not stay on screen.
                disconnectAfterError(ftp);
                GUIUtils.hideWaitDialog();
                JOptionPane.showMessageDialog(prefsDialog,
                    "Error downloading settings:\n\n" + ex.getMessage(),
                    "Download Error",
                    JOptionPane.ERROR_MESSAGE);
            }
            // Reached after both success and failure, since neither branch returns first.
            ftp = null;
        } else if (source == editNetworkPrefsMenuItem) {
            //launch the editor with the network prefs
            OS.executeCommand(Utils.fmt("%s \"%s\"",
                currentPrefs.getProperty("editor"),
                GPD.serverPrefsPath.toString()), null);
            //reload the server preferences from disk
            GPD.loadServerPrefs(GPD.serverPrefsPath);
            // The server preferences are reloaded and this notice is shown whether or not the
            // editor changed the file.
            JOptionPane.showMessageDialog(prefsDialog, "Network preferences reloaded");
        } else if (source == editReplacementsButton) {
            GUIUtils.editTextFile(GPD.summaryReplacementsPath, StandardCharsets.UTF_8, false);
        } else if (source == chooseFontButton) {
            if (fontChooser == null) {
                // Sizes offered by the chooser, created once on first use.
                fontChooser = new FontChooser(new String[]{"8", "9", "10", "11", "12", "13", "14", "16", "18", "20"});
            }
            // Font.decode parses the label text, which has the "Monospaced PLAIN 11" form of the
            // default, so the chooser opens on the current font.
            fontChooser.setSelectedFont(Font.decode(infoAreaFontLabel.getText()));
            if (fontChooser.showDialog(prefsDialog) == JFileChooser.APPROVE_OPTION) {
                Font font = fontChooser.getSelectedFont();
                // The label text is what saveComponentPrefs stores as info_area_font, so it is
                // rewritten in the same form as the chosen font.
                infoAreaFontLabel.setText(GUIUtils.fontString(font));
                infoAreaFontLabel.setFont(font);
            }
        } else if (source == processExistingSummariesButton) {
            // At least one of the two processing options must be checked, because with neither the
            // reprocessing would change nothing.
            if (!asciiSummaryCheckBox.isSelected() && !performReplacementsCheckBox.isSelected()) {
                JOptionPane.showMessageDialog(prefsDialog,
                    "No summary processing checkboxes are selected.\nThis command would have no effect.",
                    "Process Summaries", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (JOptionPane.showConfirmDialog(prefsDialog,
                "This will modify *all* existing treatment summaries based\n" +
                "on the checkboxes to the left.\n\nContinue?",
                "Modify Summaries", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                //save the appropriate components to the current prefs before processing
                currentPrefs.setProperty("perform_summary_replacements",
                    Boolean.toString(performReplacementsCheckBox.isSelected()));
                currentPrefs.setProperty("ascii_summary_text",
                    Boolean.toString(asciiSummaryCheckBox.isSelected()));
                // processSummaryFields returns the count of updated treatments reported below; the
                // two keys written just above stay in currentPrefs even if Cancel follows.
                try {
                    GUIUtils.showWaitDialog("Processing", "Processing Treatment Summaries...");
                    int n = ServiceUtils.processSummaryFields(dao);
                    GUIUtils.hideWaitDialog();
                    JOptionPane.showMessageDialog(prefsDialog,
                        Utils.fmt("%d treatments updated", n));
                } catch (IOException ex) {
                    // The wait dialog is hidden on failure too, before the error is logged and
                    // shown.
                    GUIUtils.hideWaitDialog();
                    Utils.logger.log(Level.WARNING, "PreferencesDialog processExistingSummaries", ex);
                    JOptionPane.showMessageDialog(prefsDialog,
                        "Error processing summaries:\n\n" + ex.getMessage(),
                        "Process Existing Summaries Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (source == choosePDFDirButton) {
            if (fileChooser == null) {
                fileChooser = new JFileChooser();
            }
            // The shared chooser is switched to folders only for this pick and set back to
            // FILES_AND_DIRECTORIES afterwards for the export and import dialogs.
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The chooser opens at the current PDF folder; cancelling leaves pdfSaveDir unchanged.
            fileChooser.setCurrentDirectory(pdfSaveDir);
            if (fileChooser.showOpenDialog(prefsDialog) == JFileChooser.APPROVE_OPTION) {
                pdfSaveDir = fileChooser.getSelectedFile();
            }
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        } else if (source == exportFilenameButton) {
            // The result replaces the held value, which reaches the preferences only through
            // saveComponentPrefs on OK or export.
            autoExportFilename = GUIUtils.editText(
                autoExportFilename, "Filename Template");
        } else if (source == customPrintButton) {
            // Trimmed, so surrounding blanks are not part of the command; the "${PDF}" placeholder
            // is left in the text as typed.
            customPrintCommand = GUIUtils.editText(
                customPrintCommand,
                "Custom Print Command (use \"${PDF}\" as a placeholder for PDF path)").trim();
        } else if (source == editPidFixupTableButton) {
            // Held like the other edited strings and written to pid_fixup_table only by
            // saveComponentPrefs.
            pidFixupTable = GUIUtils.editText(
                pidFixupTable, "Patient ID Fixup Table");
        } else if (source == pdfHeaderButton) {
            pdfHeaderText = GUIUtils.editText(pdfHeaderText, "PDF Header");
        } else if (source == editCustomSummaryButton) {
            customSummaryText = GUIUtils.editText(customSummaryText, "Treatment Summary");
        } else if (source == editDirectlyMenuItem) {
            if (JOptionPane.showConfirmDialog(prefsDialog,
                    "Setting a preference value incorrectly may render the program unusable.\n\n" +
                    "Are you sure you want to proceed?",
                    "Proceed?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

                // Direct edits go into currentPrefs at once; the components are reloaded
                // afterwards so a later OK writes back the edited values instead of the old
                // component states.
                editDirectlyDialog.showDialog(currentPrefs);
                //reload dialog with new values
                initializeComponents(currentPrefs);
            }
        } else if (source == editExtraConfigMenuItem) {
            // ISO-8859-1 is the encoding java.util.Properties uses for byte streams; GPD.loadPrefs
            // rereads the file into memory as soon as the editor call returns.
            GUIUtils.editTextFile(GPD.extraPrefsPath,
                StandardCharsets.ISO_8859_1, true);
            GPD.loadPrefs(GPD.extraPrefsPath, false);
        } else if (source == hl7GenerateMessageCheckBox) {
            // Same rule as in initializeComponents: saving and sending a message are usable only
            // while message generation is checked, and their checked states are kept either way.
            hl7SaveMessageCheckBox.setEnabled(hl7GenerateMessageCheckBox.isSelected());
            hl7SendMLLPCheckBox.setEnabled(hl7GenerateMessageCheckBox.isSelected());
        } else if (source == hl7QueryTemplateButton) {
            GUIUtils.editTextFile(GPD.hl7QueryTemplatePath, StandardCharsets.UTF_8, false);
        } else if (source == hl7PatientTemplateButton) {
            GUIUtils.editTextFile(GPD.hl7PatientTemplatePath, StandardCharsets.UTF_8, false);
        } else if (source == hl7MessageTemplateButton) {
            GUIUtils.editTextFile(GPD.hl7MessageTemplatePath, StandardCharsets.UTF_8, false);
        } else if (source == hl7ChooseFolderButton) {
            if (fileChooser == null) {
                fileChooser = new JFileChooser();
            }
            // Same folder-only switch and reset as for the PDF folder.
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The chooser starts at the folder shown in the label, and the label text itself is
            // what gets saved as HL7_drop_folder.
            fileChooser.setCurrentDirectory(new File(hl7FolderLabel.getText()));
            if (fileChooser.showOpenDialog(prefsDialog) == JFileChooser.APPROVE_OPTION) {
                hl7FolderLabel.setText(fileChooser.getSelectedFile().toString());
            }
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
    }

    /**
     * Keeps each horizontal scale range strictly increasing by moving the spinner the user just
     * changed, never its partner.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        // The pair and the isMin flag come from the source; any other source leaves minSpinner
        // null, and the check below then does nothing.
        boolean isMin = true;
        JSpinner minSpinner = null;
        JSpinner maxSpinner = null;
        if (source == monitoringScaleMinSpinner || source == monitoringScaleMaxSpinner) {
            isMin = source == monitoringScaleMinSpinner;
            minSpinner = monitoringScaleMinSpinner;
            maxSpinner = monitoringScaleMaxSpinner;
        } else if (source == reviewScaleMinSpinner || source == reviewScaleMaxSpinner) {
            isMin = source == reviewScaleMinSpinner;
            minSpinner = reviewScaleMinSpinner;
            maxSpinner = reviewScaleMaxSpinner;
        }
        if (minSpinner != null) {
            int minVal = (Integer) minSpinner.getValue();
            int maxVal = (Integer) maxSpinner.getValue();
            if (isMin) {
                //ensure minimum < maximum
                if (minVal >= maxVal) {
                    minSpinner.setValue(maxVal - 1);
                }
            } else { //max spinner
                // For example, with min 5 and max lowered to 5, max is set to 6.
                if (maxVal <= minVal) {
                    maxSpinner.setValue(minVal + 1);
                }
            }
        }
    }

    /**
     * Exports the current preferences to the specified path.
     *
     * @param savePath The {@code Path} to save under.
     * @param showSuccessMessage Should the dialog show a message on successful exit?
     */
    private void exportPrefs(Path savePath, boolean showSuccessMessage) {
        URI pathUri = savePath.toUri();
        // zipUri remains null only if the try below fails, and in that case the method returns
        // before using it.
        URI zipUri = null;
        try {
            // Deleting any existing file makes the zip file system start a fresh archive, so the
            // copies below never meet existing entries and need no REPLACE_EXISTING.
            Files.deleteIfExists(savePath);
            // The three-argument URI constructor quotes illegal characters, so /tmp/my prefs.zip
            // becomes jar:file:/tmp/my%20prefs.zip, a jar URI wrapping the file's own URI.
            zipUri = new URI("jar:" + pathUri.getScheme(), pathUri.getPath(), null);
        } catch (IOException | URISyntaxException e) {
            JOptionPane.showMessageDialog(prefsDialog,
                "Path to the export (ZIP) file was invalid",
                "Export Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            //use temporary properties object to delete personal-specific preferences
            Properties exportPrefs = new Properties();
            // Only this copy is trimmed; GPD.prefs keeps the personal keys.
            exportPrefs.putAll(GPD.prefs);
            for (String pref : PERSONAL_PREFS) {
                exportPrefs.remove(pref);
            }

            //move preferences to a temporary location and write the export version in their place
            Path tmpPrefsPath = GPD.prefsPath.resolveSibling("export-prefs-tmp.properties");
            // The real file is moved aside because getPrefPaths copies files from their disk
            // paths, so the trimmed version must sit at GPD.prefsPath while the archive is built;
            // REPLACE_EXISTING overwrites a leftover temp file.
            Files.move(GPD.prefsPath, tmpPrefsPath, StandardCopyOption.REPLACE_EXISTING);
            try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(GPD.prefsPath))) {
                exportPrefs.store(bos, "Exported GPD user preferences");
            }

            Map<String, String> env = new HashMap<>(); 
            // The "create" option lets the zip provider create the archive at zipUri instead of
            // requiring an existing file.
            env.put("create", "true");
            try (FileSystem zipfs = FileSystems.newFileSystem(zipUri, env, null)) {
                //copy preferences files
                Path zipfsRoot = zipfs.getPath("/");
                // Entries are stored flat at the archive root under each file's own name, the same
                // names the import methods look up.
                for (Path p : getPrefPaths()) {
                    Files.copy(p, zipfsRoot.resolve(p.getFileName().toString()));
                }

                //copy FreeMarker (.ftl) files
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(GPD.templatePath, "*.ftl")) {
                    // Only .ftl files directly inside GPD.templatePath are included; subfolders
                    // are not walked.
                    for (Path ftl : ds) {
                        Files.copy(ftl, zipfsRoot.resolve(ftl.getFileName().toString()));
                    }
                }
                if (showSuccessMessage) {
                    JOptionPane.showMessageDialog(prefsDialog,
                        "Preferences exported successfully to\n\n   " + savePath.getFileName().toString());
                }
            }

            //move preference back to original location
            Files.move(tmpPrefsPath, GPD.prefsPath, StandardCopyOption.REPLACE_EXISTING);

        } catch (IOException ex) {
            // If an error stops the method before the move back, the original file stays under
            // export-prefs-tmp.properties, and the finally block below then rewrites
            // GPD.prefsPath.
            JOptionPane.showMessageDialog(prefsDialog,
                "Error creating export file:\n" + ex.getMessage(),
                "Export Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Not reached when the early return above fires, since that happens before this try
            // begins.
            GPD.savePrefs(GPD.prefsPath); // the user's own preferences back in place of the export version
        }
    }

    /**
     * Imports preferences from the specified path.
     *
     * @param loadPath The {@code Path} to load from.
     * @param showSuccessMessage Should the dialog show a message on successful exit?
     */
    private void importPrefs(Path loadPath, boolean showSuccessMessage) {
        // The chosen file is opened as a ZIP file system and closed by try-with-resources once
        // every copy is done.
        try (FileSystem zipfs = FileSystems.newFileSystem(loadPath, null)) {
            //copy the preferences files that are present
            Path zipfsRoot = zipfs.getPath("/");
            // Each known file is replaced only if an entry of the same name exists, so an archive
            // holding only some of the files leaves the rest untouched.
            for (Path p : getPrefPaths()) {
                Path zipPath = zipfsRoot.resolve(p.getFileName().toString());
                if (Files.exists(zipPath)) {
                    Files.copy(zipPath, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            //copy FreeMarker (.ftl) files
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(zipfsRoot, "*.ftl")) {
                // Every .ftl entry at the archive root is copied into the template folder,
                // overwriting templates of the same name and keeping those the archive lacks.
                for (Path ftl : ds) {
                    Files.copy(ftl, GPD.templatePath.resolve(ftl.getFileName().toString()), 
                        StandardCopyOption.REPLACE_EXISTING);
                }
            }

            //update GUI to show effect immediately
            Properties importedPrefs = new Properties();
            // The prefs file just copied is read back and merged: putAll overwrites matching keys
            // but keeps keys the file lacks, so personal keys left out of exports, such as
            // lastuser, keep their local values.
            try (FileReader reader = new FileReader(GPD.prefsPath.toFile())) {
                importedPrefs.load(reader);
            }
            GPD.prefs.putAll(importedPrefs);
            // The merged result is saved and shown at once, without waiting for OK.
            GPD.savePrefs(GPD.prefsPath);
            // Components are reloaded from GPD.prefs; a later OK writes them into whatever object
            // show() received.
            initializeComponents(GPD.prefs);
            if (showSuccessMessage) {
                JOptionPane.showMessageDialog(prefsDialog, "Preferences imported successfully");
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(prefsDialog,
                "IO Error importing preferences:\n\n" + ex.getMessage(),
                "Import Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Imports preferences from the specified path without updating any dialog;
     * the preferences are reloaded from disk afterwards.
     *
     * @param path The {@code Path} to load from.
     */
    public static void importInitialPrefs(Path path) {
        // Copies the same files as importPrefs but does no merge and touches no components; the
        // loadPrefs calls reread both files from disk, so this works before any dialog exists.
        try (FileSystem zipfs = FileSystems.newFileSystem(path, null)) {
            //copy the preferences files that are present
            Path zipfsRoot = zipfs.getPath("/");
            for (Path p : getPrefPaths()) {
                Path zipPath = zipfsRoot.resolve(p.getFileName().toString());
                if (Files.exists(zipPath)) {
                    Files.copy(zipPath, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            //copy FreeMarker (.ftl) files
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(zipfsRoot, "*.ftl")) {
                for (Path ftl : ds) {
                    Files.copy(ftl, GPD.templatePath.resolve(ftl.getFileName().toString()), 
                        StandardCopyOption.REPLACE_EXISTING);
                }
            }
            GPD.loadPrefs(GPD.prefsPath, true);
            GPD.loadPrefs(GPD.extraPrefsPath, false);

        } catch (IOException ex) {
            // Failures go to the standard error stream and the method returns normally.
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new array on each call from the current GPD paths; export writes these files and
     * both imports restore them, matching on file name alone.
     */
    private static Path[] getPrefPaths() {
        return new Path[]{
            GPD.prefsPath,
            GPD.extraPrefsPath,
            GPD.serverPrefsPath,
            GPD.patientTemplatePath,
            GPD.treatmentTemplatePath,
            GPD.summaryReplacementsPath,
            GPD.hl7QueryTemplatePath,
            GPD.hl7PatientTemplatePath,
            GPD.hl7MessageTemplatePath
        };
    }

    /**
     * User-specific preferences that are left out of exports.
     */
    private static String[] PERSONAL_PREFS = {
        "network-codes",
        "lastuser",
        "patient_list_bounds",
        "patient_list_divider",
        "treatment_list_bounds",
        "treatment_list_divider",
        "treatment_chart_bounds",
        "treatment_chart_patient_info_bounds",
        "compare_dialog_bounds",
        "monitoring_window_bounds",
        "text_editor_window_bounds",
        "review_window_bounds",
        "review_screen_treatment_info_bounds",
        "monitoring_calibration_coefficients"
    };

    /**
     * Enforces the presence of default preferences.
     *
     * @param prefs The {@code Properties} object to check.
     */
    static void ensureDefaultPrefs(Properties prefs) {
        // A flat list read in key, value pairs, so it must keep an even length; every value
        // expression, including the resource lookup and GPD.userDocsPath, is evaluated on each
        // call even for keys that already exist.
        String[] defaults = {
            //general
            "autoclose", "true",
            "network-codes", "",
            "prompt_to_exit", "true",
            "remember_last_user", "true",
            "run_elevated_updater", "false",
            "show_all_treatment_fields", "true",
            "patient_table_columns", "PATIENT NAME:PATIENT ID:LAST TREATMENT",
            "treatment_window_title", "${PATIENT NAME:} - ${PATIENT ID:(no ID)} - ${DOB:(no DOB)}",
            "patient_id_field", "PATIENT ID",
            "show_blank_patient_name", "true",
            "prompt_for_patient_name", "true",
            "prompt_for_patient_ID", "true",
            "perform_pid_fixup", "false",
            "pid_fixup_table", "",
            "ascii_summary_text", "true",
            "perform_summary_replacements", "false",

            "include_patient_info", "false",
            "remove_field_value_units", "true",
            "export_text_utf8", "true",
            "insert_missing_fields", "false",
            "prompt_for_blank_fields", "true",
            "auto_show_default_chart", "false",
            "info_area_font", "Monospaced PLAIN 11",
            "chart_font_size", "11",
            "chart_cell_alignment", Integer.toString(SwingConstants.LEFT),
            "chart_fit_width", "true",

            //monitoring
            "thymatron_com_port", "",
            "thymatron_com_port_full_name", "",
            "collector", "internal",
            "viewer", "internal",
            "editor", "notepad",
            "patient_list_bounds", "850, 570",
            "patient_list_divider", "350",
            "treatment_list_bounds", "740, 570",
            "treatment_list_divider", "185",
            "treatment_chart_bounds", "760, 515",
            "treatment_chart_patient_info_bounds", "",
            "compare_dialog_bounds", "895, 570",
            "monitoring_window_bounds", "750, 500",
            "review_window_bounds", "750, 500",
            "text_editor_window_bounds", "730, 500",

            //PDF
            "pdf_page_size", LETTER_PAPER_SIZE,
            "pdf_margin", "36", //72 points = 1 inch, 36 = 0.5 inch
            "pdf_text_rendering", "Vector",
            "pdf_attach_graph_data", "false",
            "pdf_attach_graph_data_format", "CSV",
            "pdf_attach_include_monitoring_data", "false",
            "auto_print_report", "false",
            "auto_save_PDF", "false",
            "auto_save_text", "true",
            "pdf_save_dir", GPD.userDocsPath.toString(),
            "auto_export_filename", "${PATIENT ID}-${TIMESTAMP}",
            "use_custom_print_command", "false",
            "custom_print_command", "\"C:\\Program Files (x86)\\Foxit Software\\Foxit Reader\\FoxitReader.exe\" /t \"${PDF}\" \"Printer Name\"",
            "pdf_header_text", "",
            "pdf_font_size", "11",
            "pdf_graph_scale", "70",
            "pdf_graph_seconds_per_row", "7",
            "pdf_graph_page_break", "true",
            "pdf_include_graph_channels", "true,true,true,true",
            "print_chart_after_collection", "false",
            "pdf_use_custom_treatment_summary", "false",
            "pdf_custom_treatment_summary", Utils.getStringResource("resources/default-print-summary-template.txt"),
            "pdf_align_summary_fields_to_units", "true",
            "pdf_export_gpdt_graph", "false",
            "show_grid_in_PDF_graph", "false",
            "pdf_landscape_orientation", "false",

            //monitoring
            "monitoring_channels_enabled", "true, true, true, true",
            "monitoring_channel12_scales", Utils.fmt("%d, %d", DEFAULT_EEG_SCALE, DEFAULT_EEG_SCALE),
            "monitoring_channel34_scales", Utils.fmt("%d, %d, %d, %d",
                DEFAULT_EEG_SCALE, DEFAULT_EEG_SCALE, DEFAULT_EMG_ECG_SCALE, DEFAULT_EMG_ECG_SCALE),
            "monitoring_channel_scale_factor", "1, 1, 10, 10",
            "monitoring_horizontal_scale", "5",
            "monitoring_horizontal_scale_range", "3-20",
            "monitoring_calibration_coefficients", "1.0, 1.0, 1.0, 1.0",
            "monitoring_autostart_collecting", "true",

            //review
            "review_channels_enabled", "true, true, true, true",
            "review_channel12_scales", Utils.fmt("%d, %d", DEFAULT_EEG_SCALE, DEFAULT_EEG_SCALE),
            "review_channel34_scales", Utils.fmt("%d, %d, %d, %d",
                DEFAULT_EEG_SCALE, DEFAULT_EEG_SCALE, DEFAULT_EMG_ECG_SCALE, DEFAULT_EMG_ECG_SCALE),
            "review_channel_scale_factor", "1, 1, 10, 10",
            "review_horizontal_scale", "5",
            "review_horizontal_scale_range", "3-20",
            "review_scroll_delay", "100",

            //general monitoring, including markers
            "autosave_monitoring_data", "true",
            "monitoring_data_format", "1",
            "markers_appearance",
            "[{\"label\":\"Treatment Administered\",\"color\":39168},"
            + "{\"label\":\"Seizure End\",\"color\":26214},"
            + "{\"label\":\"Artifact\",\"color\":13395456}]",

            //development/debugging
            "verbose_treatment_logging", "false",
            "verbose_database_logging", "false",
            "log_serial_stream", "false",
            "serial_verbose_logging", "false",
            "PDF_verbose_logging", "false",
            "HL7_verbose_logging", "false",

            //HL7 import
            "HL7_ip_address", "",
            "HL7_port", "",
            "HL7_drop_folder", "",
            "HL7_query_patient", "false",
            "HL7_save_pdf_copy", "false",
            "HL7_generate_message", "false",
            "HL7_save_message", "false",
            "HL7_send_MLLP", "false",
            "HL7_socket_timeout", "10000",
            "HL7_query_half_close_socket", "false",
            "HL7_close_after_MLLP_end", "true",
            "HL7_MLLP_end_extra_timeout", "350",
            "HL7_patient_info_required_segments", "PID",

            //finalization
            "finalized_true_string", "\u221a",
            "finalized_false_string", "",
            "show_finalized_in_treatment_list", "true",
            "finalize_after_HL7_export", "false",
            "finalize_after_PDF_export", "false",

            //summary report
            "summary_report_output_extension", "txt",
        };
        // Only missing keys are filled, and a key present with any value, even an empty string,
        // keeps it; a file with autoclose=false stays false, while an absent pdf_margin gets 36.
        for (int i = 0; i < defaults.length; i += 2) {
            if (!prefs.containsKey(defaults[i])) {
                prefs.setProperty(defaults[i], defaults[i + 1]);
            }
        }
    }

    // Closes the connection of a failed transfer; the transfer's error is the one to report
    private static void disconnectAfterError(FTP ftp) {
        try {
            ftp.disconnect();
        } catch (IOException ignored) {
        }
    }

    /**
     * Splits the stored text on '-': "3-20" gives {3, 20}. A missing key makes split return null,
     * and text that does not give exactly two parts, such as "1-2-3", gets both defaults;
     * StringUtils.split drops empty tokens, so "3--20" still gives two parts. Each part goes
     * through Utils.parseInt with its own default.
     */
    public static int[] getPrefRange(String pref, int defaultMin, int defaultMax) {
        int[] range = new int[2];
        String[] parts = StringUtils.split(GPD.prefs.getProperty(pref), '-');
        if (parts != null && parts.length == 2) {
            range[0] = Utils.parseInt(parts[0], defaultMin);
            range[1] = Utils.parseInt(parts[1], defaultMax);
        } else {
            range[0] = defaultMin;
            range[1] = defaultMax;
        }
        return range;
    }

    /**
     * Inner class that uses the outer dialog's currentPrefs and exportPrefs; each of its slots
     * holds one uploaded online code with its own upload and delete buttons.
     */
    private class UploadPrefsDialog implements ActionListener {

        /**
         * The slot count also fixes the form names uploadButton1 to 3, deleteButton1 to 3 and
         * codeArea1 to 3.
         */
        private static final int NUM_SLOTS = 3;

        private JDialog dialog;
        private JButton closeButton;
        private JButton[] uploadButtons;
        private JButton[] deleteButtons;
        private JTextField[] codeFields;
        /**
         * One code per slot, with an empty string for an unused slot; the slots are joined into
         * network-codes when the dialog closes.
         */
        private String[] codes;
        /**
         * Separate from the outer class's ftp field; set in show() and dropped when show()
         * returns.
         */
        private FTP ftp;

        /**
         * A failure to load the form is logged, and the remaining fields stay unset.
         */
        UploadPrefsDialog() {
            try {
                FormModel formModel = FormLoader.load("com/calmevo/gpd/UploadPrefs.jfd");
                FormCreator creator = new FormCreator(formModel);
                dialog = creator.createDialog(null);

                closeButton = creator.getButton("closeButton");
                uploadButtons = new JButton[NUM_SLOTS];
                deleteButtons = new JButton[NUM_SLOTS];
                codeFields = new JTextField[NUM_SLOTS];
                codes = new String[NUM_SLOTS]; 
                for (int i = 0; i < NUM_SLOTS; i++) {
                    uploadButtons[i] = creator.getButton("uploadButton" + (i + 1));
                    deleteButtons[i] = creator.getButton("deleteButton" + (i + 1));
                    codeFields[i] = creator.getTextField("codeArea" + (i + 1));

                    uploadButtons[i].addActionListener(this);
                    deleteButtons[i].addActionListener(this);
                }
                closeButton.addActionListener(this);
            } catch (Exception ex) {
                Utils.logger.log(Level.WARNING, "UploadPrefsDialog()", ex);
            }
        }

        void show() {
            // An invalid server configuration aborts before the dialog appears, so no slot can
            // change.
            ftp = new FTP(GPD.serverConfig);
            if (!ftp.isValid()) {
                JOptionPane.showMessageDialog(null,
                    "The server configuration is invalid.\nPlease review the configuration file:\n\n"
                        + GPD.serverPrefsPath.toString(),
                    "Invalid Server Configuration",
                    JOptionPane.ERROR_MESSAGE);
                ftp = null;
                return;
            }
            //saved codes are stored comma-separated, one per slot
            String[] savedCodes = StringUtils.splitPreserveAllTokens(
                currentPrefs.getProperty("network-codes"), ',');
            // splitPreserveAllTokens keeps empty tokens, so "A,,B" fills slots 0 and 2 and leaves
            // slot 1 empty, while an empty string gives every slot empty; network-codes must
            // exist, since a null split result has no length.
            for (int i = 0; i < NUM_SLOTS; i++) {
                if (i < savedCodes.length) {
                    codes[i] = savedCodes[i];
                } else {
                    codes[i] = "";
                }
                codeFields[i].setText(codes[i]);
                // Delete is enabled only for a slot that holds a code.
                deleteButtons[i].setEnabled(!codes[i].isEmpty());
            }

            // Relies on modality: the codes are joined only after the dialog closes, so one code X
            // in slot 0 stores "X,,", which splits back into the same three slots.
            dialog.setVisible(true);
            currentPrefs.setProperty("network-codes", StringUtils.join(codes, ','));
            ftp = null;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because only buttons are registered with this listener.
            JButton source = (JButton) e.getSource();
            if (source == closeButton) {
                dialog.setVisible(false);
            } else {
                boolean overwrite;
                String code;
                int n;
                // n is the slot of the clicked button; the upload buttons are checked before the
                // delete buttons.
                if ((n = ArrayUtils.indexOf(uploadButtons, source)) != -1) {
                    // A filled slot means uploading again under its existing code; an empty slot
                    // gets a newly generated code.
                    if (!codes[n].isEmpty()) {
                        if (JOptionPane.showConfirmDialog(dialog,
                            "Overwrite saved online configuration?",
                            "Overwrite Saved Configuration",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {

                            return;
                        }
                        overwrite = true;
                        code = codes[n];
                    } else {
                        if (JOptionPane.showConfirmDialog(dialog,
                            "This will save your current preferences online. Continue?",
                            "Save Configuration Online",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {

                            return;
                        }
                        overwrite = false;
                        code = FTP.generateOnlineCode(FTP.CODE_LENGTH);
                    }
                    try {
                        WaitDialog wd = GUIUtils.showWaitDialog(
                            "Upload", "Connecting to remote server...");
                        ftp.connect();
                        String zipName = code + ".zip";
                        Path remoteDir = null;
                        // New codes are regenerated until no archive exists under them, so a new
                        // upload never lands on another code's archive.
                        if (!overwrite) {
                            while (ftp.remotePathExists(FTP.getDirForCode(code).resolve(zipName))) {
                                code = FTP.generateOnlineCode(FTP.CODE_LENGTH);
                                zipName = code + ".zip";
                            }
                        } else {
                            // Only an overwrite passes the code's directory to uploadFile; a new
                            // upload passes null.
                            remoteDir = FTP.getDirForCode(code);
                        }
                        wd.setMessage("Uploading preferences...");
                        // The temporary archive is named after the code, so the uploaded file
                        // carries the code plus .zip name that the download looks for.
                        Path tempPrefsPath = GPD.directoryPaths.get("temp-dir").resolve(zipName);
                        //export without a success message
                        exportPrefs(tempPrefsPath, false); 
                        ftp.uploadFile(tempPrefsPath, remoteDir);
                        // The slot is updated only after uploadFile returns without an exception.
                        codes[n] = code;
                        codeFields[n].setText(codes[n]);
                        deleteButtons[n].setEnabled(true);
                        Files.delete(tempPrefsPath);
                        wd.setMessage("Disconnecting...");
                        ftp.disconnect();
                        GUIUtils.hideWaitDialog();
                        JOptionPane.showMessageDialog(dialog,
                            "Preferences successfully uploaded.");
                    } catch (IOException ex) {
                        // Any IOException leaves the slot as it was before the click.
                        disconnectAfterError(ftp);
                        GUIUtils.hideWaitDialog();
                        JOptionPane.showMessageDialog(dialog,
                            "Error in upload:\n\n" + ex.getMessage(),
                            "Upload Error",
                            JOptionPane.ERROR_MESSAGE);
                    }
                } else if ((n = ArrayUtils.indexOf(deleteButtons, source)) != -1) {
                    // This prompt uses OK and Cancel, unlike the yes/no prompts for upload.
                    if (JOptionPane.showConfirmDialog(dialog,
                        "Delete saved online configuration?",
                        "Delete Saved Configuration",
                        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {

                        return;
                    }
                    try {
                        WaitDialog wd = GUIUtils.showWaitDialog(
                            "Online Prefs", "Connecting to remote server...");
                        ftp.connect();
                        wd.setMessage("Deleting online preferences...");
                        // Deletes the code's archive in its directory; the slot is cleared only
                        // once that call has succeeded.
                        ftp.deleteFile(FTP.getDirForCode(codes[n]).resolve(codes[n] + ".zip"));
                        codes[n] = "";
                        codeFields[n].setText("");
                        deleteButtons[n].setEnabled(false);
                        wd.setMessage("Disconnecting...");
                        ftp.disconnect();
                        GUIUtils.hideWaitDialog();
                        JOptionPane.showMessageDialog(dialog, "Preferences successfully deleted.");
                    } catch (IOException ex) {
                        disconnectAfterError(ftp);
                        GUIUtils.hideWaitDialog();
                        JOptionPane.showMessageDialog(dialog,
                            "Error in deletion:\n\n" + ex.getMessage(),
                            "Deletion Error",
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Raw key editor over a Properties object: the combo lists every key in sorted order, choosing
     * one loads its value, and Set or Enter in the value field stores the trimmed value under the
     * trimmed key.
     */
    private class EditDirectlyDialog implements ActionListener {

        private JDialog editDirectlyDialog;
        private JComboBox prefNameCombo;
        private JTextField prefValueField;
        private JButton setButton;
        private JButton deleteButton;
        private JButton closeDirectlyButton;

        /**
         * The object passed to showDialog; every edit applies to it directly.
         */
        private Properties prefs;
        //this prevents action events from firing when 
        //*programmatically* manipulating the combo box
        private boolean suppressActionEvents;

        /**
         * Built from the outer form's FormCreator with the preferences dialog as owner; a missing
         * component throws back to the outer constructor.
         */
        EditDirectlyDialog(FormCreator fc, Window owner) throws Exception {
            editDirectlyDialog = (JDialog) fc.create("editDirectlyDialog", owner);
            prefNameCombo = fc.getComboBox("prefNameCombo");
            prefValueField = fc.getTextField("prefValueField");
            setButton = fc.getButton("setButton");
            deleteButton = fc.getButton("deleteButton");
            closeDirectlyButton = fc.getButton("closeDirectlyButton");

            prefNameCombo.addActionListener(this);
            prefValueField.addActionListener(this);
            setButton.addActionListener(this);
            deleteButton.addActionListener(this);
            closeDirectlyButton.addActionListener(this);
        }

        /**
         * Opened with an empty selection and an empty value, so no key is preselected.
         */
        void showDialog(Properties prefs) {
            this.prefs = prefs;
            populateNameCombo("");
            prefValueField.setText("");
            editDirectlyDialog.setVisible(true);
        }

        private void populateNameCombo(String selectedItem) {
            // Removing and adding items fires combo action events; the flag makes actionPerformed
            // ignore them, so the value field is not overwritten during the rebuild.
            suppressActionEvents = true;
            prefNameCombo.removeAllItems();

            //list the preference names in sorted order
            ArrayList<String> keys = new ArrayList<>(prefs.stringPropertyNames());
            Collections.sort(keys);
            for (String key: keys) {
                prefNameCombo.addItem(key);
            }
            prefNameCombo.setSelectedItem(selectedItem);
            suppressActionEvents = false;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (suppressActionEvents) { 
                return; 
            }
            Object source = e.getSource();
            if (source == prefNameCombo) {
                // Shows the value of the chosen key, or empty text for a name that has no value.
                prefValueField.setText(prefs.getProperty((String) prefNameCombo.getSelectedItem(), ""));
            } else if (source == prefValueField || source == setButton) {
                String key = ((String) prefNameCombo.getSelectedItem()).trim();
                String value = prefValueField.getText().trim();
                if (!key.isEmpty()) {
                    // stringPropertyNames returns a set that is not backed by the Properties
                    // object, so taking it before setProperty tells whether the key is new.
                    Set<String> keys = prefs.stringPropertyNames();
                    prefs.setProperty(key, value);
                    JOptionPane.showMessageDialog(editDirectlyDialog, "Preference value set.");
                    //only need to populate if setting new key
                    if (!keys.contains(key)) {
                        // Rebuilding the list adds the new key and keeps it selected.
                        populateNameCombo(key);
                    }
                }
            } else if (source == deleteButton) {
                // Only the key is removed; the value field is cleared and the list rebuilt with no
                // selection.
                String key = ((String) prefNameCombo.getSelectedItem()).trim();
                if (!key.isEmpty()) {
                    prefs.remove(key);
                    prefValueField.setText("");
                    JOptionPane.showMessageDialog(editDirectlyDialog, "Preference deleted.");
                    populateNameCombo("");
                }
            } else if (source == closeDirectlyButton) {
                // Closing only hides the dialog; the edits were already applied to prefs as they
                // were made.
                editDirectlyDialog.setVisible(false);
            }
        }
    }
}
