/*
 * Tests the Preferences dialog end to end by driving its real Swing components. Each test gets a
 * temporary home holding default, empty extra and server preference files, then opens the dialog.
 * It changes components found by name, closes with OK or Cancel, and checks GPD.prefs, files on
 * disk or zip bundles. Buttons that raise modal dialogs are clicked through invokeLater so the
 * test thread stays free to wait for the next window by title and answer it. The static dialog
 * field links open() to c(), so c() only works once a dialog has been opened and assigned.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Preferences dialog (PreferencesDialog.jfd with its Edit Directly dialog), opened as the patient and treatment windows open it
class PreferencesDialogTest {
    /**
     * JUnit supplies a fresh directory for each test, which becomes the application's home for
     * that test.
     */
    @TempDir
    Path home;
    /**
     * Set by open() and by the tests that open the dialog from a menu; c() searches inside it, so
     * it must be the currently showing Preferences dialog.
     */
    static JDialog dialog;

    @BeforeEach
    void setUp() throws Exception {
        setUp(home);
    }

    /**
     * The static overload takes the directory as a parameter, so it runs without a test instance.
     */
    static void setUp(Path home) throws Exception {
        TestGPD.setUp(home);
        // the files GPD.main keeps beside the preferences
        Files.copy(Paths.get("config/default.prefs"), GPD.prefsPath);
        // The extra preferences start empty, so after an edit the file holds only what the editor
        // wrote.
        Files.createFile(GPD.extraPrefsPath);
        Files.copy(Paths.get("config/server-default.prefs"), GPD.serverPrefsPath);
    }

    @AfterEach
    void tearDown() throws Exception {
        close();
    }

    static void close() throws Exception {
        // Clears the static reference before the shared teardown, so no test starts with an admin
        // window left from the previous one.
        GPD.adminWindow = null;
        TestGPD.tearDown();
    }

    // GPD.showPrefsDialog as both lists call it; returns once the dialog shows
    static JDialog open() throws Exception {
        // invokeLater rather than a waiting call, because showing a modal dialog blocks inside
        // showPrefsDialog until it closes.
        SwingUtilities.invokeLater(GPD::showPrefsDialog);
        return dialog = TestGPD.awaitDialog("Preferences");
    }

    static <T extends Component> T c(String name, Class<T> type) {
        // Looks a component up by its name inside the current dialog; it is only meaningful after
        // dialog has been set.
        return TestGPD.find(dialog, name, type);
    }

    // Clicks a button that opens a modal dialog, without waiting
    static void click(String name) {
        AbstractButton b = c(name, AbstractButton.class);
        // Returns at once, so the caller must then await and answer whatever dialog the click
        // opens.
        SwingUtilities.invokeLater(b::doClick);
    }

    // OK or Cancel, then waits until show() has returned
    static void close(String button) throws Exception {
        TestGPD.onEDT(() -> c(button, JButton.class).doClick());
        // The empty task queued after the click lets the dialog's closing events run first.
        TestGPD.onEDT(() -> { });
    }

    // Types the text into the text editor a job opened ("Edit: <name>") and saves it
    static void edit(String name, String text) throws Exception {
        JDialog d = TestGPD.awaitDialog("Edit: " + name);
        TestGPD.onEDT(() -> {
            // Setting the text and pressing Save happen in one event-thread task, so nothing runs
            // between them.
            TestGPD.find(d, "textArea", JTextArea.class).setText(text);
            TestGPD.find(d, "saveButton", JButton.class).doClick();
        });
    }

    static Object answer(String title, Object value) throws Exception {
        // The tests compare the result with a dialog's message text.
        return ServiceUtilsTest.answer(title, value, null);
    }

    static void chooseFile(String title, File f) throws Exception {
        JDialog d = TestGPD.awaitDialog(title);
        // Takes the first chooser found by the depth-first search in all().
        JFileChooser chooser = all(d, JFileChooser.class).get(0);
        TestGPD.onEDT(() -> {
            // Selecting the file and then approving it behaves like the user pressing the approve
            // button.
            chooser.setSelectedFile(f);
            chooser.approveSelection();
        });
    }

    /**
     * Depth-first in getComponents order; a component that matches the type is added but not
     * searched further, and an empty container adds nothing.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            else if (c instanceof Container)
                found.addAll(all((Container) c, type));
        }
        return found;
    }

    static Properties zipPrefs(Path zip) throws IOException {
        Properties p = new Properties();
        // The ClassLoader cast picks that overload, because a bare null argument would be
        // ambiguous.
        try (FileSystem fs = FileSystems.newFileSystem(zip, (ClassLoader) null)) {
            // ISO-8859-1 is the encoding Properties uses for streams, so escaped non-Latin
            // characters read back correctly.
            p.load(Files.newBufferedReader(fs.getPath("user.prefs"), StandardCharsets.ISO_8859_1));
        }
        return p;
    }

    // A preferences bundle as an export makes it: user.prefs, a template and a report template
    static Path bundle(Path zip, String prefs) throws IOException {
        // A jar: URI with create=true makes a new zip file, which is written out when the file
        // system closes.
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + zip.toUri()), Map.of("create", "true"))) {
            Files.write(fs.getPath("user.prefs"), prefs.getBytes(StandardCharsets.ISO_8859_1));
            // Two files beside user.prefs, so an import can be checked for copying templates as
            // well as merging keys.
            Files.write(fs.getPath("patient-template.txt"), "WARD:\n".getBytes());
            Files.write(fs.getPath("ward.ftl"), "${patients?size}".getBytes());
        }
        return zip;
    }

    @Test
    void preferencesFromThePatientList() throws Exception {
        TestGPD.onEDT(() -> GPD.showPatientWindow(GPD.guestUser));
        // The patient window is found by its table name, and its preferences menu item opens the
        // same dialog.
        AbstractButton item = TestGPD.find(TestGPD.showingFrame("patientTable"), "preferencesMenuItem", AbstractButton.class);
        SwingUtilities.invokeLater(item::doClick);
        dialog = TestGPD.awaitDialog("Preferences");
        TestGPD.onEDT(() -> c("promptToExitCheckBox", JCheckBox.class).setSelected(false));
        // OK must store the unchecked box as the string false in GPD.prefs.
        close("okButton");
        assertEquals("false", GPD.prefs.getProperty("prompt_to_exit"));
    }

    @Test
    void preferencesFromTheTreatmentListRedrawTheTitle() throws Exception {
        Patient p = new Patient(GPD.guestUser);
        p.name = "Ann Lee";
        p.info = "PATIENT ID: 77\n";
        GPD.dao.savePatient(p);
        TestGPD.onEDT(() -> GPD.showTreatmentWindow(p));
        JFrame frame = TestGPD.showingFrame("treatmentList");
        SwingUtilities.invokeLater(TestGPD.find(frame, "preferencesMenuItem", AbstractButton.class)::doClick);
        dialog = TestGPD.awaitDialog("Preferences");
        // With the name Ann Lee and info line "PATIENT ID: 77", this template should give "Ann Lee
        // #77", which the window shows after the "TREATMENTS: " prefix.
        TestGPD.onEDT(() -> c("treatmentTitleField", JTextField.class).setText("${PATIENT NAME:} #${PATIENT ID:}"));
        close("okButton");
        assertEquals("TREATMENTS: Ann Lee #77", frame.getTitle());
        // Closes the treatment window again through its return button.
        TestGPD.onEDT(() -> TestGPD.find(frame, "returnButton", JButton.class).doClick());
    }

    @Test
    void okSavesTheComponentsAndCancelDiscards() throws Exception {
        open();
        TestGPD.onEDT(() -> {
            // Each call below sets a different kind of component, so OK is checked for combos,
            // checkboxes, spinners, radio buttons and text fields.
            c("paperSizeCombo", JComboBox.class).setSelectedItem("A4");
            c("landscapeCheckBox", JCheckBox.class).setSelected(true);
            c("chartCellAlignmentCombo", JComboBox.class).setSelectedItem("Center");
            c("chartFontSizeSpinner", JSpinner.class).setValue(14);
            c("hl7SocketTimeoutSpinner", JSpinner.class).setValue(5);
            c("externalCollectionRadioButton", JRadioButton.class).setSelected(true);
            c("pdfIncludeCh2CheckBox", JCheckBox.class).setSelected(false);
            c("pdfMarginCombo", JComboBox.class).setSelectedItem("72");
            c("finalizedTrueField", JTextField.class).setText("F");
        });
        close("okButton");
        // Paper size and orientation are stored together: A4 with landscape checked gives one
        // constant.
        assertEquals(PreferencesDialog.A4_PAPER_SIZE_LANDSCAPE, GPD.prefs.getProperty("pdf_page_size"));
        // The alignment combo's label is saved as the matching SwingConstants number.
        assertEquals(Integer.toString(SwingConstants.CENTER), GPD.prefs.getProperty("chart_cell_alignment"));
        assertEquals("14", GPD.prefs.getProperty("chart_font_size"));
        // The spinner shows seconds while the preference holds milliseconds: 5 becomes 5000.
        assertEquals("5000", GPD.prefs.getProperty("HL7_socket_timeout"));
        assertEquals("external", GPD.prefs.getProperty("collector"));
        assertEquals("72", GPD.prefs.getProperty("pdf_margin"));
        assertEquals("F", GPD.prefs.getProperty("finalized_true_string"));
        // Index 1 of the decoded boolean array stands for the channel 2 checkbox that was cleared.
        assertFalse(Utils.decodeBooleanArray(GPD.prefs.getProperty("pdf_include_graph_channels"))[1]);

        open();
        assertEquals("A4", c("paperSizeCombo", JComboBox.class).getSelectedItem(), "shown again as saved");
        assertEquals("Center", c("chartCellAlignmentCombo", JComboBox.class).getSelectedItem());
        // Reopening converts the stored 5000 back to 5 seconds.
        assertEquals(5, c("hl7SocketTimeoutSpinner", JSpinner.class).getValue());
        TestGPD.onEDT(() -> c("finalizedTrueField", JTextField.class).setText("changed"));
        // Cancel must leave the changed text out of GPD.prefs.
        close("cancelButton");
        assertEquals("F", GPD.prefs.getProperty("finalized_true_string"), "cancel keeps the preferences");
    }

    @Test
    void scaleRangesKeepTheMinimumBelowTheMaximum() throws Exception {
        open();
        TestGPD.onEDT(() -> {
            // A minimum of 25 must be saved as "19-20" and a maximum of 2 as "3-4", so each range
            // keeps its minimum below its maximum.
            c("monitoringScaleMinSpinner", JSpinner.class).setValue(25);
            c("reviewScaleMaxSpinner", JSpinner.class).setValue(2);
        });
        close("okButton");
        assertEquals("19-20", GPD.prefs.getProperty("monitoring_horizontal_scale_range"));
        assertEquals("3-4", GPD.prefs.getProperty("review_horizontal_scale_range"));
    }

    // the template buttons, and the summary replacements file
    @Test
    void templateButtonsEditTheirFiles() throws Exception {
        open();
        // Each button is paired with the file it edits; the editor's title is that file's name.
        Object[][] buttons = {
            {"patientTemplateButton", GPD.patientTemplatePath},
            {"treatmentTemplateButton", GPD.treatmentTemplatePath},
            {"editReplacementsButton", GPD.summaryReplacementsPath},
            {"hl7QueryTemplateButton", GPD.hl7QueryTemplatePath},
            {"hl7PatientTemplateButton", GPD.hl7PatientTemplatePath},
            {"hl7MessageTemplateButton", GPD.hl7MessageTemplatePath}};
        for (Object[] b : buttons) {
            click((String) b[0]);
            edit(((Path) b[1]).getFileName().toString(), "edited by " + b[0]);
            // Waits for the editor to close before the next button is clicked.
            TestGPD.onEDT(() -> { });
        }
        for (Object[] b : buttons)
            assertEquals("edited by " + b[0], new String(Files.readAllBytes((Path) b[1]), StandardCharsets.UTF_8));
        close("cancelButton");
    }

    @Test
    void processExistingSummaries() throws Exception {
        // A treatment whose text contains the micro sign, which the ASCII option should replace.
        Treatment t = ServiceUtilsTest.treatment("Peak \u00b5V 8");
        open();
        TestGPD.onEDT(() -> {
            // With both processing boxes cleared, the button only reports that nothing is
            // selected.
            c("asciiSummaryCheckBox", JCheckBox.class).setSelected(false);
            c("performReplacementsCheckBox", JCheckBox.class).setSelected(false);
        });
        click("processExistingSummariesButton");
        assertTrue(answer("Process Summaries", JOptionPane.OK_OPTION).toString().startsWith("No summary processing checkboxes"));
        TestGPD.onEDT(() -> c("asciiSummaryCheckBox", JCheckBox.class).setSelected(true));
        click("processExistingSummariesButton");
        // The confirmation is accepted, then a message reports the count: one treatment for the
        // one stored.
        answer("Modify Summaries", JOptionPane.YES_OPTION);
        assertEquals("1 treatments updated", answer("Message", JOptionPane.OK_OPTION));
        // The ASCII conversion turns "µV" into "uV" in the stored treatment.
        assertEquals("Peak uV 8", GPD.dao.getTreatment(t.treatmentId).info);
        close("cancelButton");
    }

    @Test
    void textSnippetsFontAndFolders() throws Exception {
        Path pdfDir = Files.createDirectories(home.resolve("pdfs"));
        open();
        click("exportFilenameButton");
        // Text snippets open in the same editor, titled by the snippet's name.
        edit("Filename Template", "${PATIENT ID}");
        click("customPrintButton");
        edit("Custom Print Command", "  lp \"${PDF}\"\n");
        click("choosePDFDirButton");
        // Folders are chosen through a chooser titled "Open", for both the PDF folder and the HL7
        // drop folder.
        chooseFile("Open", pdfDir.toFile());
        click("hl7ChooseFolderButton");
        chooseFile("Open", pdfDir.toFile());
        click("chooseFontButton");
        JDialog d = TestGPD.awaitDialog("Choose Font");
        TestGPD.onEDT(() -> {
            // The font dialog is driven by position: the first list holds families, the second
            // styles, where index 1 is expected to be BOLD, and the first combo holds sizes.
            List<JList> lists = all(d, JList.class);
            lists.get(0).setSelectedValue("Serif", true);
            lists.get(1).setSelectedIndex(1);
            all(d, JComboBox.class).get(0).setSelectedItem("14");
            TestGPD.button(d, "OK").doClick();
        });
        // Lets the font dialog close before the label is read.
        TestGPD.onEDT(() -> { });
        assertEquals("Serif BOLD 14", c("infoAreaFontLabel", JLabel.class).getText());
        close("okButton");
        assertEquals("${PATIENT ID}", GPD.prefs.getProperty("auto_export_filename"));
        // The command's leading spaces and trailing newline are removed before saving.
        assertEquals("lp \"${PDF}\"", GPD.prefs.getProperty("custom_print_command"), "trimmed");
        assertEquals(pdfDir.toString(), GPD.prefs.getProperty("pdf_save_dir"));
        assertEquals(pdfDir.toString(), GPD.prefs.getProperty("HL7_drop_folder"));
        assertEquals("Serif BOLD 14", GPD.prefs.getProperty("info_area_font"));
    }

    @Test
    void exportLeavesOutPersonalPreferences() throws Exception {
        // Keys that belong to one user or machine, which an export must leave out.
        GPD.prefs.setProperty("lastuser", "alice");
        GPD.prefs.setProperty("network-codes", "ABCDEF,,");
        GPD.prefs.setProperty("patient_list_bounds", "10, 10, 900, 600");
        // A template file in the template folder, so the bundle can be checked for it.
        Files.write(GPD.templatePath.resolve("ward.ftl"), "x".getBytes());
        open();
        // The changed size is exported without pressing OK, so the bundle holds the dialog's
        // unsaved values.
        TestGPD.onEDT(() -> c("chartFontSizeSpinner", JSpinner.class).setValue(13));
        click("exportMenuItem");
        // The name is given without an extension; the message and the zip path show .zip added.
        chooseFile("Save", home.resolve("mine").toFile());
        assertTrue(answer("Message", JOptionPane.OK_OPTION).toString().contains("mine.zip"));
        close("cancelButton");

        Path zip = home.resolve("mine.zip");
        Properties exported = zipPrefs(zip);
        assertEquals("13", exported.getProperty("chart_font_size"), "the dialog's current settings");
        assertNull(exported.getProperty("lastuser"));
        assertNull(exported.getProperty("network-codes"));
        assertNull(exported.getProperty("patient_list_bounds"));
        try (FileSystem fs = FileSystems.newFileSystem(zip, (ClassLoader) null)) {
            // Besides user.prefs, the bundle carries the extra and server preferences and the
            // template and replacement files.
            for (String f : new String[] {"extra.prefs", "server.prefs", "patient-template.txt", "summary-replacements.txt",
                "HL7-message-template.txt", "ward.ftl"})
                assertTrue(Files.exists(fs.getPath(f)), f);
        }
        // The user's own preferences file is read back to show the export left it unchanged.
        Properties kept = new Properties();
        try (FileReader r = new FileReader(GPD.prefsPath.toFile())) {
            kept.load(r);
        }
        assertEquals("alice", kept.getProperty("lastuser"), "the user's own file keeps them");

        open();
        click("exportMenuItem");
        // A folder that does not exist makes the export fail with an error dialog.
        chooseFile("Save", home.resolve("no-such-folder/mine").toFile());
        assertTrue(answer("Export Error", JOptionPane.OK_OPTION).toString().startsWith("Error creating export file"));
        close("cancelButton");
        Properties after = new Properties();
        try (FileReader r = new FileReader(GPD.prefsPath.toFile())) {
            after.load(r);
        }
        assertEquals("alice", after.getProperty("lastuser"), "and keeps them when the export fails");
    }

    @Test
    void importMergesPreferences() throws Exception {
        GPD.prefs.setProperty("lastuser", "alice");
        // The bundle sets one existing key and one new key and brings two template files.
        Path zip = bundle(home.resolve("in.zip"), "chart_font_size=15\nward=7\n");
        open();
        click("importMenuItem");
        chooseFile("Open", zip.toFile());
        assertEquals("Preferences imported successfully", answer("Message", JOptionPane.OK_OPTION));
        // The imported value shows in the open dialog at once, before any OK.
        assertEquals(15, c("chartFontSizeSpinner", JSpinner.class).getValue(), "shown at once");
        // Cancel still keeps the import, because it has already been saved to GPD.prefs.
        close("cancelButton");
        assertEquals("15", GPD.prefs.getProperty("chart_font_size"));
        assertEquals("7", GPD.prefs.getProperty("ward"));
        // Keys missing from the bundle, such as lastuser and the default autoclose, survive the
        // merge.
        assertEquals("alice", GPD.prefs.getProperty("lastuser"), "keys the bundle lacks are kept");
        assertEquals("true", GPD.prefs.getProperty("autoclose"));
        // The bundle's templates are copied into place.
        assertEquals("WARD:\n", new String(Files.readAllBytes(GPD.patientTemplatePath)));
        assertTrue(Files.exists(GPD.templatePath.resolve("ward.ftl")));
        Properties saved = new Properties();
        try (FileReader r = new FileReader(GPD.prefsPath.toFile())) {
            saved.load(r);
        }
        assertEquals("alice", saved.getProperty("lastuser"), "the merged preferences are saved");
    }

    @Test
    void editPreferencesDirectly() throws Exception {
        open();
        click("editDirectlyMenuItem");
        // A warning is confirmed before the direct editor opens.
        answer("Proceed?", JOptionPane.YES_OPTION);
        JDialog d = TestGPD.awaitDialog("Edit Preferences Directly");
        JComboBox<?> names = TestGPD.find(d, "prefNameCombo", JComboBox.class);
        JTextField value = TestGPD.find(d, "prefValueField", JTextField.class);
        // Choosing a name fills the value field with that preference's current value.
        TestGPD.onEDT(() -> names.setSelectedItem("treatment_window_title"));
        assertEquals(GPD.prefs.getProperty("treatment_window_title"), value.getText());
        TestGPD.onEDT(() -> value.setText("Case ${PATIENT ID:}"));
        // Set shows a message dialog, so it is clicked without waiting.
        SwingUtilities.invokeLater(TestGPD.find(d, "setButton", JButton.class)::doClick);
        assertEquals("Preference value set.", answer("Message", JOptionPane.OK_OPTION));
        TestGPD.onEDT(() -> {
            // A name that is not yet a preference is set the same way and becomes a new key.
            names.setSelectedItem("new_key");
            value.setText("1");
        });
        SwingUtilities.invokeLater(TestGPD.find(d, "setButton", JButton.class)::doClick);
        answer("Message", JOptionPane.OK_OPTION);
        TestGPD.onEDT(() -> names.setSelectedItem("autoclose"));
        SwingUtilities.invokeLater(TestGPD.find(d, "deleteButton", JButton.class)::doClick);
        assertEquals("Preference deleted.", answer("Message", JOptionPane.OK_OPTION));
        // Closing the direct editor must bring its changes into the still-open Preferences dialog.
        TestGPD.onEDT(() -> TestGPD.find(d, "closeDirectlyButton", JButton.class).doClick());
        TestGPD.onEDT(() -> { });
        assertEquals("Case ${PATIENT ID:}", c("treatmentTitleField", JTextField.class).getText(), "the dialog shows the new values");
        assertEquals("1", GPD.prefs.getProperty("new_key"));
        // Changes made directly stay after Cancel: new_key remains and autoclose stays deleted.
        close("cancelButton");
        assertFalse(GPD.prefs.containsKey("autoclose"));
    }

    @Test
    void editExtraConfigurationReloadsIt() throws Exception {
        open();
        click("editExtraConfigMenuItem");
        // The extra preferences open in the text editor under their file name, and saving reloads
        // them into GPD.prefs.
        edit("extra.prefs", "chart_font_size=17\n");
        TestGPD.onEDT(() -> { });
        assertEquals("17", GPD.prefs.getProperty("chart_font_size"));
        // The saved file ends with the platform line separator rather than the typed newline.
        assertEquals("chart_font_size=17" + System.lineSeparator(), new String(Files.readAllBytes(GPD.extraPrefsPath)));
        close("cancelButton");
    }

    @Test
    void editNetworkPreferencesReloadsThem() throws Exception {
        // The editor preference is a command that edits the server preference file in place, so no
        // window is needed.
        GPD.prefs.setProperty("editor", "sed -i s/ftp-port=21/ftp-port=2121/");
        open();
        click("editNetworkPrefsMenuItem");
        // After the editor command runs, the network preferences are reloaded and a message
        // confirms it.
        assertEquals("Network preferences reloaded", answer("Message", JOptionPane.OK_OPTION));
        assertEquals("2121", GPD.serverConfig.getProperty("ftp-port"));
        close("cancelButton");
    }
}
