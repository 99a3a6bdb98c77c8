/*
 * Tests drive the Patient List window through its real Swing components, after TestGPD.setUp
 * prepares an application home in a JUnit temporary directory. Each test seeds the user alice with
 * three rows (the anonymous patient, Ann Smith and Bob Jones), then opens the window with open(),
 * which also finds the frame that every other helper searches. Actions that may raise modal
 * dialogs are posted to the event thread with invokeLater; the test thread then waits for each
 * dialog by title and answers it. Results are checked through GPD.dao, GPD.prefs, the files
 * written, and the table and text area.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevo.gpd.gui.GuiLoader;
import com.calmevo.thymatron.GPDTFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Patient List window (PatientList.jfd and its dialogs), opened as GPD opens it after login
class PatientListTest {
    /**
     * JUnit injects a new empty directory for each test; setUp hands it to TestGPD as the
     * application home, and export targets are resolved inside it.
     */
    @TempDir
    Path home;
    private User alice;
    private Patient ann, bob;
    /**
     * Set only by open(); a test that closes the window must call open() again before using any
     * helper that searches the frame.
     */
    private JFrame frame;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(home);
        // The empty string is passed as alice's second argument, and GPD.dao is the store every
        // assertion reads back from.
        alice = GPD.createUser("alice", "", GPD.dao);     // rows: --ANONYMOUS--, Ann Smith, Bob Jones
        // Ann's info lines supply the values the ID search, DOB column, CSV and template tests
        // look for; Bob has only an ID, so he is the case with missing fields.
        ann = TestGPD.patient("alice", "Ann Smith", "PATIENT ID: 101\nDOB: 1970-01-01\nWEIGHT: 70 kg\n");
        bob = TestGPD.patient("alice", "Bob Jones", "PATIENT ID: 102\n");
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    @Test
    void editsInTheInfoAreaAreAutosaved() throws Exception {
        // The interval must be set before open() so the window reads it.
        GPD.config.setProperty("info-autosave-interval", "5");
        open();
        select(ann);
        JTextArea area = c("patientInfoArea", JTextArea.class);
        assertEquals("NAME: Ann Smith\n\nPATIENT ID: 101\nDOB: 1970-01-01\nWEIGHT: 70 kg\n", area.getText());
        assertTrue(area.isEditable());
        // Only the area's text changes here; nothing explicitly saves, so the await below passes
        // only if the autosave writes the new name.
        TestGPD.onEDT(() -> area.setText("NAME: Ann Brown\n\nPATIENT ID: 101\n"));
        TestGPD.await(() -> "Ann Brown".equals(GPD.dao.getPatient(ann.patientId).name));
        // The NAME line and the blank line after it are split off into the patient's name, so the
        // stored info keeps only the remaining lines.
        assertEquals("PATIENT ID: 101\n", GPD.dao.getPatient(ann.patientId).info);
        assertEquals("Ann Brown", c("patientTable", JTable.class).getValueAt(1, 0));
    }

    @Test
    void theAnonymousPatientIsReadOnly() throws Exception {
        open();
        // Row 0 is the anonymous patient, as the row list in setUp shows.
        TestGPD.onEDT(() -> c("patientTable", JTable.class).setRowSelectionInterval(0, 0));
        JTextArea area = c("patientInfoArea", JTextArea.class);
        assertFalse(area.isEditable());
        assertTrue(area.getText().startsWith("This is the Anonymous patient"));
        // nor can a patient be renamed into it
        assertEquals("--ANONYMOUS-- (User)", PatientList.parsePatientInfoArea("NAME: --ANONYMOUS--\n\nX: 1").getLeft());
    }

    @Test
    void searchSelectsTheNextMatchWrappingAround() throws Exception {
        open();
        JTable table = c("patientTable", JTable.class);
        JTextField field = c("searchField", JTextField.class);
        // The first search is started with the button and the second with Enter in the field, so
        // both paths are covered.
        TestGPD.onEDT(() -> {
            field.setText("102");
            c("searchButton", JButton.class).doClick();
        });
        // "102" appears only in Bob's info, so row 2 is selected.
        assertEquals(2, table.getSelectedRow());
        TestGPD.onEDT(() -> {
            field.setText("1970");
            field.postActionEvent();
        });
        // "1970" is only in Ann's DOB line; the search moves on to row 1 and puts the caret at the
        // start of the match in the info area.
        assertEquals(1, table.getSelectedRow());
        assertEquals(area().getText().indexOf("1970"), area().getCaretPosition());
        TestGPD.onEDT(() -> field.setText("nobody"));
        // The failing search shows a modal message, so it is posted with invokeLater rather than
        // run through onEDT, leaving the test thread free to read the message.
        SwingUtilities.invokeLater(field::postActionEvent);
        assertEquals("Search term not found", TestGPD.message("Search"));
    }

    @Test
    void showOnlyUnfinalizedPatients() throws Exception {
        // Bob is marked finalized in the store before the window opens, so the table's first load
        // already sees him.
        bob.finalized = true;
        GPD.dao.savePatient(bob);
        open();
        JTable table = c("patientTable", JTable.class);
        TestGPD.onEDT(() -> c("showOnlyUnfinalizedCheckBoxMenuItem", JCheckBoxMenuItem.class).doClick());
        // With the filter on, Bob's row is hidden and 2 remain; a second click turns the filter
        // off and restores all 3.
        assertEquals(2, table.getRowCount());
        TestGPD.onEDT(() -> c("showOnlyUnfinalizedCheckBoxMenuItem", JCheckBoxMenuItem.class).doClick());
        assertEquals(3, table.getRowCount());
    }

    @Test
    void configureTableColumns() throws Exception {
        open();
        click("configureColumnsMenuItem");
        JDialog d = TestGPD.awaitDialog("Configure Columns");
        TestGPD.onEDT(() -> {
            // Only the fourth column combo is changed, to DOB; the other three keep their
            // defaults, which the preference string below lists in order.
            TestGPD.find(d, "columnCombo4", JComboBox.class).setSelectedItem("DOB");
            TestGPD.find(d, "okButton", JButton.class).doClick();
        });
        // An empty event-thread task serves as a barrier so the work queued by the OK button
        // finishes before the assertions.
        TestGPD.onEDT(() -> { });
        // The stored preference joins the four column keys, each with its trailing colon, with no
        // separator.
        assertEquals("PATIENT NAME:PATIENT ID:LAST TREATMENT DATE:DOB:", GPD.prefs.getProperty("patient_table_columns"));
        JTable table = c("patientTable", JTable.class);
        assertEquals("DOB", table.getColumnName(3));
        assertEquals("1970-01-01", table.getValueAt(1, 3));
        // Bob's info has no DOB line, so his cell shows "N/A".
        assertEquals("N/A", table.getValueAt(2, 3));
    }

    @Test
    void quickSwitchToAnotherUsersPatients() throws Exception {
        GPD.config.setProperty("allow-quick-user-patient-switching", "true");
        // Carl belongs to the user bob, so he appears only after the switch.
        TestGPD.patient("bob", "Carl", "PATIENT ID: 201\n");
        open();
        assertTrue(c("switchUserPanel", JPanel.class).isVisible());
        JComboBox<?> combo = c("switchUserCombo", JComboBox.class);
        // The logged-in user's entry is shown with "**" appended.
        assertEquals("alice**", combo.getSelectedItem());
        TestGPD.onEDT(() -> combo.setSelectedItem("bob"));
        assertEquals("Carl", c("patientTable", JTable.class).getValueAt(1, 0));
        // With the ID prompt turned off, creating a patient asks only for the name, so a single
        // input answers it.
        GPD.prefs.setProperty("prompt_for_patient_ID", "false");
        click("newPatientMenuItem");
        input("Dora");
        TestGPD.onEDT(() -> { });
        // The patient is created while bob's list is shown, yet the store files it under alice.
        assertTrue(names(alice).contains("Dora")); // new patients stay the logged-in user's
    }

    @Test
    void newPatientFromPrompts() throws Exception {
        open();
        click("newPatientMenuItem");
        // Cancelling the name prompt must create nothing; the count of 4 below is the three seeded
        // rows plus Dana only.
        TestGPD.answer("Input", "Cancel");
        click("newPatientMenuItem");
        // Two prompts follow in order, name first and then the patient ID.
        input("Dana White");
        input("103");
        TestGPD.onEDT(() -> { });
        assertEquals(4, GPD.dao.getPatients(alice).size());
        Patient p = find(alice, "Dana White");
        // The ID is stored as a "PATIENT ID:" line in the info, and the area shows the NAME line
        // and a blank line before it.
        assertEquals("PATIENT ID: 103\n", p.info);
        assertEquals("NAME: Dana White\n\nPATIENT ID: 103\n", area().getText());
    }

    @Test
    void pidFixupTableAndValidationScript() throws Exception {
        GPD.prefs.setProperty("prompt_for_patient_name", "false");
        GPD.prefs.setProperty("perform_pid_fixup", "true");
        // Lines starting with # are comments; each rule maps a pattern to a replacement, here
        // empty. Tracing "MRN12-34-56": stripping the leading MRN gives "12-34-56", removing the
        // dashes gives "123456".
        GPD.prefs.setProperty("pid_fixup_table", "# strip the prefix and dashes\n^MRN -> \n- -> ");
        GPD.prefs.setProperty("validate-pid-script", "validate-pid.bsh");
        // The script sits next to the preferences file; it sets errorMsg and its last expression
        // tests pid against six digits.
        Files.writeString(GPD.prefsPath.resolveSibling("validate-pid.bsh"),
                "errorMsg = \"PID must be 6 digits\";\npid.matches(\"\\\\d{6}\");");
        open();
        click("newPatientMenuItem");
        input("MRN12-34-56");
        TestGPD.onEDT(() -> { });
        assertTrue(infos(alice).contains("PATIENT ID: 123456\n"));
        click("newPatientMenuItem");
        // "12-34" becomes "1234", which fails the six-digit check, so the validation message is
        // shown and no patient is added; the count stays at 4 with the one created above.
        input("12-34");
        assertEquals("PID must be 6 digits", TestGPD.message("Invalid PID"));
        assertEquals(4, GPD.dao.getPatients(alice).size());
    }

    @Test
    void deletePatientWithTreatmentsAndFiles() throws Exception {
        Treatment t = treatment(ann, "a.gpdt");
        // Two levels above the path of a patient file is the directory holding the patient's
        // files; deleting the patient must remove it.
        Path files = GPD.fileMan.getPathForFile(ann, new GpdFile("x.txt")).getParent().getParent();
        open();
        select(ann);
        click("deletePatientMenuItem");
        // Deletion waits for the confirmation dialog; answering Yes removes the patient, the
        // treatment and the files.
        TestGPD.answer("Confirm Delete", "Yes");
        TestGPD.onEDT(() -> { });
        assertNull(GPD.dao.getPatient(ann.patientId));
        assertNull(GPD.dao.getTreatment(t.treatmentId));
        assertFalse(Files.exists(files));
        // Only the anonymous patient and Bob remain.
        assertEquals(2, c("patientTable", JTable.class).getRowCount());
    }

    @Test
    void openPatientById() throws Exception {
        open();
        click("openPatientByIdMenuItem");
        // An unknown ID shows a message and changes nothing.
        input("999");
        assertEquals("Patient ID not found", TestGPD.message("Message"));
        click("openPatientByIdMenuItem");
        // The surrounding spaces are trimmed, so " 102 " matches Bob in row 2.
        input(" 102 ");
        TestGPD.onEDT(() -> { });
        assertEquals(2, c("patientTable", JTable.class).getSelectedRow());
        assertFalse(frame.isVisible()); // on to the patient's treatments
    }

    // a real double-click (the table's cells are not editable, so no cell editor takes it)
    @Test
    void doubleClickOnARowOpensItsTreatments() throws Exception {
        open();
        JTable table = c("patientTable", JTable.class);
        // Robot sends real mouse events, so this test needs a display; waitForIdle lets the window
        // finish painting before its screen position is read.
        Robot robot = new Robot();
        robot.waitForIdle();
        Point at = table.getLocationOnScreen();
        Rectangle cell = table.getCellRect(1, 0, true);
        // The pointer goes 5 pixels into the first cell of Ann's row and halfway down its height.
        robot.mouseMove(at.x + cell.x + 5, at.y + cell.y + cell.height / 2);
        for (int i = 0; i < 2; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        // The treatments window is found by its returnButton once it is showing.
        TestGPD.await(() -> TestGPD.showingFrame("returnButton") != null);
        assertTrue(TestGPD.showingFrame("returnButton").getTitle().startsWith("TREATMENTS: Ann Smith"));
        // The table must not have entered edit mode from the double-click.
        assertFalse(table.isEditing());
    }

    @Test
    void patientFilesUploadAndDelete() throws Exception {
        // Turns on the database-backed file manager used by the Files dialog.
        GPD.dbFileMan.setActive(true);
        Path upload = Files.writeString(home.resolve("report.txt"), "hello");
        open();
        // Without a selected patient the Files item only reports "No patient selected".
        click("filesMenuItem");
        assertEquals("No patient selected", TestGPD.message("Message"));
        select(ann);
        click("filesMenuItem");
        JDialog d = TestGPD.awaitDialog("Files");
        assertEquals("FILES: Ann Smith", TestGPD.find(d, "headerLabel", javax.swing.JLabel.class).getText());
        SwingUtilities.invokeLater(TestGPD.find(d, "uploadButton", JButton.class)::doClick);
        // Two files are chosen and the second does not exist: the upload reports an error, but the
        // first file is still stored and recorded, as the asserts after Done show.
        chooseFile("Open", upload.toFile(), home.resolve("missing.txt").toFile());
        assertTrue(TestGPD.message("Error").startsWith("Error uploading selected file(s):"));
        TestGPD.onEDT(() -> TestGPD.find(d, "doneButton", JButton.class).doClick());
        Path stored = GPD.fileMan.getPathForFile(ann, new GpdFile("report.txt"));
        assertEquals("hello", Files.readString(stored));
        assertEquals("report.txt", GPD.dao.getPatient(ann.patientId).files.get(0).getFilename(), "saved though the second failed");

        Files.delete(stored);
        // A directory now sits where the stored file was, so the dialog cannot retrieve or compare
        // it.
        Files.createDirectory(stored); // its stored contents can't be compared with it
        click("filesMenuItem");
        TestGPD.awaitDialog("Files");
        // The dialog reopens as the same JDialog, so the components found in d are reused.
        assertEquals(1, TestGPD.find(d, "filesList", JList.class).getModel().getSize(), "a file not retrieved stays listed");
        TestGPD.onEDT(() -> TestGPD.find(d, "filesList", JList.class).setSelectedIndex(0));
        SwingUtilities.invokeLater(TestGPD.find(d, "deleteButton", JButton.class)::doClick);
        TestGPD.answer("Confirm", "Yes");
        TestGPD.onEDT(() -> TestGPD.find(d, "doneButton", JButton.class).doClick());
        // Delete removes the directory standing at the stored path and clears the patient's file
        // list.
        assertFalse(Files.exists(stored));
        assertTrue(GPD.dao.getPatient(ann.patientId).files.isEmpty());
    }

    @Test
    void exportAndImportKeepTreatmentsAndFiles() throws Exception {
        // The patient file is written at the path the file manager gives, then recorded on the
        // patient so export includes it.
        Files.writeString(GPD.fileMan.getPathForFile(ann, new GpdFile("notes.txt")), "patient file");
        ann.files.add(new GpdFile("notes.txt"));
        GPD.dao.savePatient(ann);
        // The treatment gets one GPDT recording and, below, a file of its own, so the export must
        // carry patient files, treatment files and recording data.
        Treatment t = treatment(ann, "101-a.gpdt");
        Files.writeString(GPD.fileMan.getPathForFile(t, new GpdFile("t.txt")), "treatment file");
        t.files.add(new GpdFile("t.txt"));
        GPD.dao.saveTreatment(t);
        open();
        click("exportMenuItem");
        // Indices 0 and 1 choose the anonymous patient and Ann.
        choose("Choose Patients", 0, 1);
        // The name is given without an extension; the archive is then opened below as bundle.zip.
        chooseFile("Save", home.resolve("bundle").toFile());
        assertEquals("Export file created successfully!", TestGPD.message("Message"));

        click("importMenuItem");
        chooseFile("Open", home.resolve("bundle.zip").toFile());
        // Importing both exported patients adds two rows, 3 + 2 = 5; the imported anonymous
        // patient is renamed to "--ANONYMOUS-- (imported)".
        choose("Choose Patients", 0, 1);
        TestGPD.onEDT(() -> { });
        assertEquals(5, c("patientTable", JTable.class).getRowCount());
        assertTrue(names(alice).contains("--ANONYMOUS-- (imported)"));
        Patient copy = GPD.dao.getPatients(alice).stream()
                .filter(p -> p.name.equals("Ann Smith") && !p.equals(ann)).findFirst().get();
        assertEquals(ann.info, copy.info);
        assertEquals("patient file", Files.readString(GPD.fileMan.getPathForFile(copy, new GpdFile("notes.txt"))));
        Treatment tc = GPD.dao.getTreatments(copy).get(0);
        assertEquals(t.info, tc.info);
        assertEquals("treatment file", Files.readString(GPD.fileMan.getPathForFile(tc, new GpdFile("t.txt"))));
        // The recording data must come across byte for byte.
        assertArrayEquals(Files.readAllBytes(GPD.fileMan.getPathForTreatmentData(t, "101-a.gpdt")),
                Files.readAllBytes(GPD.fileMan.getPathForTreatmentData(tc, "101-a.gpdt")));

        // an archive whose bundle holds objects of other classes is refused before they are made
        Path other = home.resolve("other.zip");
        // A jar: URI with create=true makes the zip file system create a new archive; closing it
        // in try-with-resources writes the zip after the stream is closed.
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + other.toUri()), Map.of("create", "true"));
             ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(zip.getPath("/bundle.ser")))) {
            // A HashMap where the import expects its own bundle objects; the import fails and the
            // table keeps 5 rows.
            out.writeObject(new HashMap<>(Map.of("patients", "none")));
        }
        click("importMenuItem");
        chooseFile("Open", other.toFile());
        assertTrue(TestGPD.message("Import Error").startsWith("IO Error importing patients"));
        assertEquals(5, c("patientTable", JTable.class).getRowCount());
    }

    @Test
    void exportPatientsAsCsv() throws Exception {
        open();
        click("exportCSVMenuItem");
        chooseFile("Save", home.resolve("pats").toFile());
        // The ".csv" extension is added to the chosen name.
        assertEquals("Patient CSV data saved to pats.csv", TestGPD.message("Message"));
        TestGPD.onEDT(() -> { }); // the file is closed after the message
        List<CSVRecord> rows = csv(home.resolve("pats.csv"));
        // The header holds the info keys plus NAME, PATIENT COUNTER and LAST TREATMENT DATE, in
        // sorted order, as the expected list shows.
        assertEquals(List.of("DOB", "LAST TREATMENT DATE", "NAME", "PATIENT COUNTER", "PATIENT ID", "WEIGHT"),
                rows.get(0).toList());
        // Record 0 is the header and record 1 the anonymous patient, so Ann is record 2; column 1
        // (last treatment date) is skipped, and WEIGHT drops the " kg" unit.
        assertEquals(List.of("1970-01-01", "Ann Smith", ann.patientId.toString(), "101", "70"),
                List.of(rows.get(2).get(0), rows.get(2).get(2), rows.get(2).get(3), rows.get(2).get(4), rows.get(2).get(5)));
        assertEquals("N/A", rows.get(3).get(0)); // Bob has no DOB (not Ann's)
    }

    @Test
    void exportPatientsAndTreatmentsAsCsv() throws Exception {
        treatment(ann);
        open();
        click("exportAllMenuItem");
        // The treatments file name is built from the chosen name with "-treatments" before the
        // extension.
        chooseFile("Save", home.resolve("all.csv").toFile());
        assertEquals("Patient and Treatment CSV data saved to all.csv, all-treatments.csv", TestGPD.message("Message"));
        TestGPD.onEDT(() -> { });
        // Four records: the header and the three patients; the treatments file has the header and
        // Ann's one treatment.
        assertEquals(4, csv(home.resolve("all.csv")).size());
        List<CSVRecord> treatments = csv(home.resolve("all-treatments.csv"));
        assertEquals(2, treatments.size());
        assertTrue(treatments.get(1).toList().contains("Bilateral"));
    }

    @Test
    void exportAllEdfs() throws Exception {
        treatment(ann, "101-a.gpdt");
        // Bob's treatment has two recordings, so his files get -1 and -2 suffixes while Ann's
        // single one has none.
        treatment(bob, "102-a.gpdt", "102-b.gpdt");
        Path dir = Files.createDirectories(home.resolve("edf"));
        open();
        click("exportAllEDFMenuItem");
        chooseFile("Save", dir.toFile());
        // "No" answers the dialog shown after saving; the files are already written.
        TestGPD.answer("EDF Files Saved", "No");
        // Each name is the patient ID and the treatment time 2024-01-02 03:04:05 as
        // yyyyMMddHHmmss.
        assertTrue(Files.exists(dir.resolve("101-20240102030405.edf")));
        assertTrue(Files.exists(dir.resolve("102-20240102030405-1.edf")));
        assertTrue(Files.exists(dir.resolve("102-20240102030405-2.edf")));
        byte[] edf = Files.readAllBytes(dir.resolve("101-20240102030405.edf"));
        // Bytes 8 to 87 of an EDF header are the local patient identification field, here the
        // patient ID padded with spaces.
        assertEquals("101", new String(edf, 8, 80, StandardCharsets.US_ASCII).trim());
        // An EDF header is 256 bytes plus 256 per signal; the data is 2 records of 4 signals, each
        // with 400 two-byte samples, so 256 + 1024 + 6400 = 7680 bytes.
        assertEquals(256 + 4 * 256 + 2 * 4 * 400 * 2, edf.length); // two 2-s records of 4 signals
    }

    @Test
    void patientSummaryReports() throws Exception {
        treatment(ann);
        // The template prints the patient count, the total treatments and each patient's name and
        // treatment count.
        Files.writeString(GPD.templatePath.resolve("patient-summary.ftl"),
                "${patients?size} patients, ${totalTreatments} treatments<#list patients as p>; ${p.name}: ${p.numTreatments}</#list>");
        Path dir = Files.createDirectories(home.resolve("reports"));
        open();
        click("patientSummaryMenuItem");
        JDialog d = TestGPD.awaitDialog("Choose Summary Report Templates");
        // OK with no template selected only shows a message and leaves the dialog open.
        SwingUtilities.invokeLater(TestGPD.find(d, "okButton", JButton.class)::doClick);
        assertEquals("No template selected", TestGPD.message("Message"));
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "templateList", JList.class).setSelectedIndex(0);
            // The extension entered here names the output file and is saved to the preferences
            // when OK is pressed.
            TestGPD.find(d, "extensionField", JTextField.class).setText("rpt");
            TestGPD.find(d, "okButton", JButton.class).doClick();
        });
        JDialog range = TestGPD.awaitDialog("Date Range");
        TestGPD.onEDT(() -> {
            // "All time" makes the range start at 1900-01-01, which shows up in the output file
            // name below.
            TestGPD.find(range, "allTimeRadioButton", JRadioButton.class).setSelected(true);
            TestGPD.find(range, "okButton", JButton.class).doClick();
        });
        chooseFile("Save", dir.toFile());
        TestGPD.answer("Summary Saved", "No");
        // The name is the template name, the start date, today's datestamp and the chosen
        // extension.
        String name = "patient-summary-19000101-" + Utils.formatDatestamp(LocalDate.now()) + ".rpt";
        assertEquals("3 patients, 1 treatments; --ANONYMOUS--: 0; Ann Smith: 1; Bob Jones: 0",
                Files.readString(dir.resolve(name)));
        assertEquals("rpt", GPD.prefs.getProperty("summary_report_output_extension"));
    }

    // The templates as the Preferences manage them
    @Test
    void summaryTemplatesManaged() throws Exception {
        Files.writeString(GPD.templatePath.resolve("b.ftl"), "b");
        // A non-.ftl file in the template folder is not listed; the list shows only b.ftl and the
        // template created below.
        Files.writeString(GPD.templatePath.resolve("notes.txt"), "not a template");
        // One-element array and list so the lambda can hand back the dialog and the value that
        // show returns once it closes.
        PatientSummaryTemplatesDialog[] dialog = new PatientSummaryTemplatesDialog[1];
        List<List<String>> result = new ArrayList<>();
        SwingUtilities.invokeLater(() -> {
            dialog[0] = new PatientSummaryTemplatesDialog(GPD.templatePath);
            result.add(dialog[0].show(false));
        });
        JDialog d = TestGPD.awaitDialog("Summary Report Templates");
        JList<?> list = TestGPD.find(d, "templateList", JList.class);
        SwingUtilities.invokeLater(TestGPD.find(d, "newButton", JButton.class)::doClick);
        // The name is entered without an extension; the editor opens for "monthly.ftl".
        input("monthly");
        JDialog editor = TestGPD.awaitDialog("Edit: monthly.ftl");
        TestGPD.onEDT(() -> {
            TestGPD.find(editor, "textArea", JTextArea.class).setText("${startDate}");
            TestGPD.find(editor, "saveButton", JButton.class).doClick();
        });
        TestGPD.onEDT(() -> { });
        assertEquals("${startDate}", Files.readString(GPD.templatePath.resolve("monthly.ftl")));
        assertEquals(List.of("b.ftl", "monthly.ftl"), List.of(list.getModel().getElementAt(0), list.getModel().getElementAt(1)));
        TestGPD.onEDT(() -> list.setSelectedIndex(0));
        SwingUtilities.invokeLater(TestGPD.find(d, "deleteButton", JButton.class)::doClick);
        // Deleting b.ftl asks for confirmation, then removes the file and the list entry.
        TestGPD.answer("Confirm", "Yes");
        TestGPD.onEDT(() -> { });
        assertFalse(Files.exists(GPD.templatePath.resolve("b.ftl")));
        assertEquals(1, list.getModel().getSize());
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "extensionField", JTextField.class).setText("html");
            // Cancel discards the extension edit: show returns null and the preference stays
            // "txt".
            TestGPD.find(d, "cancelButton", JButton.class).doClick();
        });
        TestGPD.onEDT(() -> { });
        assertEquals(1, result.size());
        assertNull(result.get(0));
        assertEquals("txt", GPD.prefs.getProperty("summary_report_output_extension"));
    }

    @Test
    void transferTreatmentsToAnotherPatient() throws Exception {
        Treatment t = treatment(ann);
        open();
        click("transferMenuItem");
        // The first choice picks Ann (row 1) as the source and the second picks her only
        // treatment; the third picks the destination.
        choose("Choose Patients", 1);
        choose("Choose Treatments", 0);
        choose("Choose Patients", 1);
        // Choosing Ann as her own destination is refused and the treatment stays with her.
        assertEquals("That's the same patient!", TestGPD.message("Message"));
        assertEquals(ann.patientId, GPD.dao.getTreatment(t.treatmentId).parentPatientId);
        click("transferMenuItem");
        choose("Choose Patients", 1);
        choose("Choose Treatments", 0);
        // Index 2 is Bob, so the treatment's parent becomes his.
        choose("Choose Patients", 2);
        assertTrue(TestGPD.message("Message").startsWith("Treatments transferred."));
        assertEquals(bob.patientId, GPD.dao.getTreatment(t.treatmentId).parentPatientId);
    }

    @Test
    void logOutSavesEditsAndBounds() throws Exception {
        open();
        select(bob);
        TestGPD.onEDT(() -> {
            area().setText("NAME: Bob Jones\n\nPATIENT ID: 102\nDOB: 1980-02-02\n");
            // Closing the window must both save the unsaved edit in the area and store the window
            // bounds.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        });
        assertFalse(frame.isVisible());
        assertEquals("PATIENT ID: 102\nDOB: 1980-02-02\n", GPD.dao.getPatient(bob.patientId).info);
        // The bounds are stored as four comma-separated numbers.
        assertEquals(4, GPD.prefs.getProperty("patient_list_bounds").split(",").length);
        // Reopened so the log-out button can be tested on a showing frame.
        open();
        TestGPD.onEDT(() -> c("logOutButton", JButton.class).doClick());
        assertFalse(frame.isVisible());
    }

    @Test
    void exitAsksThenShutsDown() throws Exception {
        open();
        click("exitMenuItem");
        // Answering No leaves the window open.
        TestGPD.answer("Exit", "No");
        TestGPD.onEDT(() -> { });
        assertTrue(frame.isVisible());
        // trapExit catches the exit call and records its status; allowExit in finally restores the
        // normal exit even if the wait fails.
        TestGPD.trapExit();
        try {
            click("exitMenuItem");
            TestGPD.answer("Exit", "Yes");
            TestGPD.await(() -> TestGPD.exitStatus != null);
        } finally {
            TestGPD.allowExit();
        }
        assertEquals(0, (int) TestGPD.exitStatus);
        assertFalse(frame.isVisible());
        // The bounds are written to the preferences file on disk during shutdown.
        assertTrue(Files.readString(GPD.prefsPath).contains("patient_list_bounds"));
        // The database is reopened because tearDown closes it again.
        GPD.dao.openDB("gpd-db"); // shutdown closed it; tearDown closes it again
    }

    @Test
    void templateMenuInsertsMissingFields() throws Exception {
        // The template lists PATIENT ID, an empty DOB, a SEX field with choices M or F, a
        // conditional key with nothing after its colon, and a footer included only while WARD is
        // absent.
        Files.writeString(GPD.patientTemplatePath, "PATIENT ID:\nDOB:\nSEX: M|F\n@IF(SEX):\n@UNLESS(WARD) FOOTER: -- end --\n");
        // Blank fields such as DOB are inserted empty rather than prompted for, so the only dialog
        // is the choice for SEX.
        GPD.prefs.setProperty("prompt_for_blank_fields", "false");
        open();
        select(bob);
        JMenu template = menu("Template");
        // A JMenu's items are children of its popup menu, not of the menu, so the search starts
        // there.
        SwingUtilities.invokeLater(any(template.getPopupMenu(), JMenuItem.class,
                m -> "Insert Missing Fields".equals(m.getText()))::doClick);
        JDialog d = TestGPD.awaitDialog("Template Field");
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "choiceCombo", JComboBox.class).setSelectedItem("F");
            TestGPD.find(d, "proceedButton", JButton.class).doClick();
        });
        TestGPD.onEDT(() -> { });
        // Expected result: DOB left blank, SEX set to F, and the footer text added because Bob has
        // no WARD.
        assertTrue(area().getText().endsWith("PATIENT ID: 102\n\nDOB: \nSEX: F\n-- end --\n"), area().getText());

        SwingUtilities.invokeLater(any(template.getPopupMenu(), JMenuItem.class,
                m -> "Insert Template Field".equals(m.getText()))::doClick);
        // The dialog opened here is the same JDialog d, so proceedButton is found through it
        // again.
        TestGPD.awaitDialog("Template Field"); // the key with nothing after its condition left out
        TestGPD.onEDT(() -> TestGPD.find(d, "proceedButton", JButton.class).doClick());
    }

    @Test
    void buttonBarClicksTheMenuItemOfItsAction() throws Exception {
        open();
        // Buttons in the bar click the menu item of their action, so Treatments and Collect give
        // the same no-selection message as their menu items.
        SwingUtilities.invokeLater(TestGPD.button(frame, "Treatments")::doClick);
        assertEquals("No patient selected", TestGPD.message("Message"));
        SwingUtilities.invokeLater(TestGPD.button(frame, "Collect")::doClick);
        assertEquals("No patient selected", TestGPD.message("Message"));
        SwingUtilities.invokeLater(TestGPD.button(frame, "New")::doClick);
        JDialog d = TestGPD.awaitDialog("Input");
        assertEquals("Enter new patient name:", TestGPD.first(d, JOptionPane.class).getMessage());
        TestGPD.onEDT(() -> TestGPD.button(d, "Cancel").doClick());

        // A configuration whose only button names a menu item that does not exist.
        Path xml = Files.writeString(home.resolve("gui-config.xml"), "<GPD><patient-list><button-bar>"
                + "<button text=\"Bad\" action=\"No Such Item\"/></button-bar></patient-list></GPD>");
        GPD.guiLoader = new GuiLoader(xml);
        // Clearing the cached window and disposing the old frame make open() build a new window
        // with the new loader.
        GPD.patientWindow = null;
        TestGPD.onEDT(() -> frame.dispose());
        open();
        SwingUtilities.invokeLater(TestGPD.button(frame, "Bad")::doClick);
        assertEquals("Invalid button action (see gui-config XML)", TestGPD.message("Message"));
    }

    // ---- helpers

    private void open() throws Exception {
        // The frame is found by its title among the showing windows, since showPatientWindow gives
        // no reference to it.
        TestGPD.onEDT(() -> GPD.showPatientWindow(alice));
        for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && "USER: alice - Patient List".equals(((JFrame) w).getTitle()))
                frame = (JFrame) w;
    }

    /**
     * Searches the current frame by component name and type.
     */
    private <T extends Component> T c(String name, Class<T> type) {
        return TestGPD.find(frame, name, type);
    }

    private JTextArea area() {
        return c("patientInfoArea", JTextArea.class);
    }

    private JMenu menu(String text) {
        // Searches the frame's menu bar for the top-level menu with this exact text.
        return any(frame.getJMenuBar(), JMenu.class, m -> text.equals(m.getText()));
    }

    // Clicks the menu item later on the event thread: the job may open modal dialogs
    private void click(String menuItem) {
        JMenuItem item = c(menuItem, JMenuItem.class);
        SwingUtilities.invokeLater(item::doClick);
    }

    /**
     * Selects every row whose first cell equals the patient's name, so with duplicates the last
     * one wins; with no match the selection is left unchanged.
     */
    private void select(Patient p) throws Exception {
        TestGPD.onEDT(() -> {
            JTable table = c("patientTable", JTable.class);
            for (int i = 0; i < table.getRowCount(); i++)
                if (p.name.equals(table.getValueAt(i, 0)))
                    table.setRowSelectionInterval(i, i);
        });
    }

    /**
     * Depth-first search returning the first component of the type that passes the test, or null
     * when none is found under root.
     */
    private static <T extends Component> T any(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = any((Container) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Waits for the next "Input" dialog, types into its first text field and presses OK.
     */
    private static void input(String text) throws Exception {
        JDialog d = TestGPD.awaitDialog("Input");
        TestGPD.onEDT(() -> {
            TestGPD.first(d, JTextField.class).setText(text);
            TestGPD.button(d, "OK").doClick();
        });
    }

    /**
     * Waits for the dialog with the given title, selects the given rows of its first list and
     * presses Proceed.
     */
    private static void choose(String title, int... indices) throws Exception {
        JDialog d = TestGPD.awaitDialog(title);
        TestGPD.onEDT(() -> {
            TestGPD.first(d, JList.class).setSelectedIndices(indices);
            TestGPD.button(d, "Proceed").doClick();
        });
    }

    /**
     * Waits for the file chooser dialog; approveSelection accepts the files set just before it.
     */
    private static void chooseFile(String title, File... f) throws Exception {
        JDialog d = TestGPD.awaitDialog(title);
        JFileChooser chooser = TestGPD.first(d, JFileChooser.class);
        TestGPD.onEDT(() -> {
            chooser.setSelectedFiles(f);
            chooser.approveSelection();
        });
    }

    /**
     * EXCEL format without a header setting, so the header line is returned as record 0.
     */
    private static List<CSVRecord> csv(Path p) throws IOException {
        try (Reader r = Files.newBufferedReader(p)) {
            return CSVFormat.EXCEL.parse(r).getRecords();
        }
    }

    /**
     * Throws NoSuchElementException when the user has no patient of that name.
     */
    private static Patient find(User u, String name) {
        return GPD.dao.getPatients(u).stream().filter(p -> p.name.equals(name)).findFirst().get();
    }

    private static List<String> names(User u) {
        List<String> names = new ArrayList<>();
        GPD.dao.getPatients(u).forEach(p -> names.add(p.name));
        return names;
    }

    private static List<String> infos(User u) {
        List<String> infos = new ArrayList<>();
        GPD.dao.getPatients(u).forEach(p -> infos.add(p.info));
        return infos;
    }

    // A treatment of 2024-01-02 03:04:05 with a GPDT recording (two 2-s records) per data name
    private static Treatment treatment(Patient p, String... data) throws IOException {
        // Saved before the recordings are written and again after, so the stored treatment lists
        // every data name added in the loop.
        Treatment t = new Treatment(p);
        t.info = "ELECTRODE PLACEMENT: Bilateral\n";
        t.setTreatmentTime(new LocalDateTime(2024, 1, 2, 3, 4, 5));
        GPD.dao.saveTreatment(t);
        for (String name : data) {
            GPDTFile g = new GPDTFile();
            g.numChannels = 4;
            // 800 samples per channel, split into the two records of 400 that the EDF length check
            // expects.
            g.numSamples = 800;
            g.channelTypes = new byte[] {0, 0, 1, 1};
            g.calCoefs = new float[] {1, 1, 1, 1};
            // All-zero samples, 4 channels by 800.
            g.samples = new short[4 * 800];
            GPDTFile.writeGPDTFile(GPD.fileMan.getPathForTreatmentData(t, name), g);
            t.treatmentData.add(name);
        }
        GPD.dao.saveTreatment(t);
        return t;
    }
}
