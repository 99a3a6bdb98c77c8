/*
 * Drives the Treatment List window end to end through the names of its components. setUp builds
 * GPD's state in a temporary folder and saves one patient for the user "nurse". Each test saves
 * its treatments straight to the database before open() navigates there from the Patient List.
 * Plain clicks run on the event thread through onEDT. Actions that open a modal dialog are queued
 * with invokeLater instead, so the test thread stays free to find that dialog by title and answer
 * it. An empty onEDT task afterwards waits for the rest of the action. Results are checked both in
 * the window and by reading records back through GPD.dao.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import com.calmevo.thymatron.GPDTFile;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Treatment List window, opened from the Patient List as GPD does (View Treatments -> GPD.showTreatmentWindow), so that
// Return to Patient List works; driven through its named components
class TreatmentListTest {
    /**
     * Serves as GPD's home, data and template folder, so each test's data files start empty.
     */
    @TempDir Path dir;
    User user;
    Patient patient;
    JFrame frame;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        user = GPD.createUser("nurse", "", GPD.dao);
        patient = new Patient(user);
        patient.name = "Ann Lee";
        // The ID field here reappears in the patient name label built by the window, as in "Ann
        // Lee - 77 - …" in the patient-info test.
        patient.info = "PATIENT ID: 77\n";
        GPD.dao.savePatient(patient);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Leaving through the return button lets the window save pending edits before the windows
        // are disposed. frame is null if a test failed before open(), and not showing if the test
        // already returned.
        if (frame != null && frame.isShowing())
            click("returnButton");
        TestGPD.tearDown();
    }

    Treatment treatment(String info, int day, String... data) throws Exception {
        return TestGPD.treatment(patient, info, day, data);
    }

    // Patient List: select the patient's row (first column: name), View Treatments
    void open(String name) throws Exception {
        // The Patient List frame is recognised by its logOutButton, and the Treatment List frame
        // by its returnButton.
        TestGPD.onEDT(() -> GPD.showPatientWindow(user));
        JFrame patients = TestGPD.showingFrame("logOutButton");
        TestGPD.onEDT(() -> {
            JTable table = TestGPD.find(patients, "patientTable", JTable.class);
            // The match is exact on the first column. With no match nothing is selected; with
            // several matches the last one stays selected.
            for (int row = 0; row < table.getRowCount(); row++)
                if (name.equals(table.getValueAt(row, 0)))
                    table.setRowSelectionInterval(row, row);
            // Clicked in the same event-thread task, so the Treatment List frame is expected to be
            // showing when onEDT returns and the lookup below runs.
            TestGPD.find(patients, "viewTreatmentsMenuItem", AbstractButton.class).doClick();
        });
        frame = TestGPD.showingFrame("returnButton");
    }

    void open() throws Exception {
        open(patient.name);
    }

    <T extends Component> T c(String name, Class<T> type) {
        // find also walks the frame's menu bar, so menu items are found by name just like panel
        // components.
        return TestGPD.find(frame, name, type);
    }

    void click(String name) throws Exception {
        // doClick on the event thread returns only after the listeners finish, so an action that
        // opens a modal dialog would block here; such actions use clickLater.
        TestGPD.onEDT(() -> c(name, AbstractButton.class).doClick());
    }

    // For a job that opens a modal dialog: click now, answer the dialog from this thread
    void clickLater(String name) {
        AbstractButton b = c(name, AbstractButton.class);
        // invokeLater returns at once. While the modal dialog runs its own event loop, the test
        // thread polls for it with awaitDialog.
        SwingUtilities.invokeLater(b::doClick);
    }

    void select(int row) throws Exception {
        // Index 0 is the newest treatment, since the list shows the latest date first.
        TestGPD.onEDT(() -> c("treatmentList", JList.class).setSelectedIndex(row));
    }

    List<Object> rows() throws Exception {
        Object[][] rows = new Object[1][];
        // The one-element array carries the result out of the lambda. toArray takes a snapshot of
        // the model that the test thread can read.
        TestGPD.onEDT(() -> rows[0] = ((DefaultListModel<?>) c("treatmentList", JList.class).getModel()).toArray());
        return List.of(rows[0]);
    }

    // The file chooser a job opened: pick the files (or folder) and approve
    static void choose(String title, File... files) throws Exception {
        JFileChooser chooser = TestGPD.first(TestGPD.awaitDialog(title), JFileChooser.class);
        TestGPD.onEDT(() -> {
            // Needs at least one file. A single-selection chooser takes only the first file and
            // ignores the rest.
            if (chooser.isMultiSelectionEnabled())
                chooser.setSelectedFiles(files);
            else
                chooser.setSelectedFile(files[0]);
            // Closes the chooser with the approve option, so the waiting job continues with these
            // files.
            chooser.approveSelection();
        });
    }

    // A JOptionPane input dialog with a choice list: pick the value, press OK
    static void pick(String title, String value) throws Exception {
        JDialog d = TestGPD.awaitDialog(title);
        TestGPD.onEDT(() -> TestGPD.first(d, JComboBox.class).setSelectedItem(value));
        // answer waits for the same title again, so it finds this dialog and presses OK after the
        // selection is set.
        TestGPD.answer(title, "OK");
    }

    Treatment stored(Treatment t) {
        // Reads the record back from the database rather than the window's in-memory copy; the
        // result is null once the treatment is deleted.
        return GPD.dao.getTreatment(t.treatmentId);
    }

    @Test
    void newEmptyTreatmentIsDatedNowAndSelected() throws Exception {
        open();
        // Truncated to the minute so the check still holds if the saved time keeps only minutes: a
        // click at 10:15:42 gives a lower bound of 10:15:00.
        LocalDateTime before = LocalDateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        click("emptyTreatmentMenuItem");
        List<Treatment> ts = GPD.dao.getTreatments(patient);
        assertEquals(1, ts.size());
        assertFalse(ts.get(0).getTreatmentTime().isBefore(before));
        TestGPD.onEDT(() -> {
            // Right after creation the new treatment is selected and editable, unlike just after
            // opening, when nothing is selected.
            assertEquals(0, c("treatmentList", JList.class).getSelectedIndex());
            assertTrue(c("infoArea", JTextArea.class).isEditable());
            assertTrue(c("deleteTreatmentMenuItem", AbstractButton.class).isEnabled());
        });
    }

    @Test
    void browsedInfoIsEditedAndSaved() throws Exception {
        Treatment older = treatment("NOTES: a", 10);
        treatment("NOTES: b", 12);
        open();
        // Rows are newest first. Each row ends with a space where a finalized mark would go.
        assertEquals(List.of("2026-03-12 09:00 ", "2026-03-10 09:00 "), rows());
        TestGPD.onEDT(() -> assertFalse(c("infoArea", JTextArea.class).isEditable()));
        select(1);
        TestGPD.onEDT(() -> {
            JTextArea info = c("infoArea", JTextArea.class);
            assertEquals("NOTES: a", info.getText());
            // Only the text area changes here; the return click saves it, and then the database is
            // checked.
            info.setText("NOTES: calm");
        });
        click("returnButton");
        assertEquals("NOTES: calm", stored(older).info);
    }

    @Test
    void searchSelectsTheNextMatchAndWraps() throws Exception {
        treatment("NOTES: ketamine again", 10);
        treatment("NOTES: Ketamine", 11);
        treatment("NOTES: propofol", 12);
        open();
        int[] found = new int[3];
        for (int i = 0; i < 3; i++) {
            int n = i;
            TestGPD.onEDT(() -> {
                c("searchField", JTextField.class).setText("KETAMINE");
                c("searchButton", JButton.class).doClick();
                found[n] = c("treatmentList", JList.class).getSelectedIndex();
            });
        }
        // Rows are day 12 (propofol), day 11 and day 10, and the match ignores case. The first
        // search therefore lands on row 1, the next moves on to row 2, and the third wraps back to
        // row 1.
        assertArrayEquals(new int[] {1, 2, 1}, found);
        TestGPD.onEDT(() -> c("searchField", JTextField.class).setText("lithium"));
        clickLater("searchButton");
        // A term with no match shows a "Search" message, and the earlier selection stays in place.
        TestGPD.answer("Search", "OK");
        TestGPD.onEDT(() -> assertEquals(1, c("treatmentList", JList.class).getSelectedIndex()));
    }

    @Test
    void importedFilesBecomeTreatmentsDatedFromTheSummaryOrElseTheFileTime() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Path dat = Files.copy(TestGPD.sample(), in.resolve("sample.dat"));
        Path mon = Files.copy(TestGPD.sample(), in.resolve("monitor.mon"));
        // A file whose summary is expected to be "ABC\n" with no treatment date in it.
        Path nameOnly = Files.write(in.resolve("name-only.dat"), new byte[] {0x24, 3, 'A', 'B', 'C'});
        LocalDateTime fileTime = new LocalDateTime(2025, 5, 6, 7, 8);
        for (Path p : List.of(mon, nameOnly))
            Files.setLastModifiedTime(p, FileTime.fromMillis(fileTime.toDate().getTime()));
        open();
        clickLater("importMenuItem");
        choose("Open", dat.toFile(), mon.toFile(), nameOnly.toFile());
        // Waits for the rest of the import, which goes on in the event-thread task that opened the
        // chooser.
        TestGPD.onEDT(() -> { });

        assertEquals(3, rows().size());
        for (Treatment t : GPD.dao.getTreatments(patient)) {
            String name = t.treatmentData.get(0);
            assertEquals(1, t.treatmentData.size());
            assertTrue(Files.exists(GPD.fileMan.getPathForTreatmentData(t, name)), name);
            if (name.equals("sample.dat")) {
                // The summary's "9:05:30 AM" becomes 09:05, losing the seconds.
                assertEquals(new LocalDateTime(2026, 3, 14, 9, 5), t.getTreatmentTime());
                assertTrue(t.info.startsWith("THYMATRON(R) SYSTEM IV\nTreatment at  3/14/2026   9:05:30 AM\n"), t.info);
                assertTrue(t.info.contains("\nCharge Delivered:"), t.info);
            } else {
                assertEquals(fileTime, t.getTreatmentTime(), name);
                // monitor.mon has the same bytes as sample.dat, so its name alone decides that no
                // summary is read.
                assertEquals(name.equals("monitor.mon") ? "(no summary data)" : "ABC\n", t.info);
            }
        }
    }

    @Test
    void importIntoTheSelectedTreatmentAppendsTheImportedSummary() throws Exception {
        Treatment t = treatment("NOTES: first", 10);
        open();
        select(0);
        clickLater("importIntoMenuItem");
        choose("Open", TestGPD.sample().toFile());
        TestGPD.onEDT(() -> { });
        Treatment s = stored(t);
        assertEquals(List.of("sample.dat"), s.treatmentData);
        assertTrue(Files.exists(GPD.fileMan.getPathForTreatmentData(s, "sample.dat")));
        // The summary is appended after a blank line and an "Imported on" header with the current
        // time.
        assertTrue(s.info.matches("(?s)NOTES: first\n\n  -- Imported on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d --\n"
                + "THYMATRON\\(R\\) SYSTEM IV\nTreatment at  3/14/2026   9:05:30 AM\n.*"), s.info);
        // The treatment keeps its own time; the summary's date does not replace it, unlike in a
        // plain import.
        assertEquals(new LocalDateTime(2026, 3, 10, 9, 0), s.getTreatmentTime());
        TestGPD.onEDT(() -> assertEquals(s.info, c("infoArea", JTextArea.class).getText()));
    }

    @Test
    void deleteTreatmentOnlyWhenConfirmed() throws Exception {
        Treatment t = treatment("NOTES: x", 10, "a.dat");
        Path data = GPD.fileMan.getPathForTreatmentData(t, "a.dat");
        open();
        select(0);
        clickLater("deleteTreatmentMenuItem");
        // With No the treatment stays; each answer waits for a fresh "Confirm" dialog.
        TestGPD.answer("Confirm", "No");
        assertNotNull(stored(t));
        clickLater("deleteTreatmentMenuItem");
        TestGPD.answer("Confirm", "Yes");
        TestGPD.onEDT(() -> { });
        assertEquals(List.of(), rows());
        assertNull(stored(t));
        // Yes removes the list row, the database record and the data file on disk.
        assertFalse(Files.exists(data));
    }

    @Test
    void changedDateReordersTheListAndIsSaved() throws Exception {
        treatment("NOTES: a", 10);
        Treatment t = treatment("NOTES: b", 12);
        open();
        select(0);
        clickLater("changeDateMenuItem");
        JDialog d = TestGPD.awaitDialog("Date/Time");
        TestGPD.onEDT(() -> {
            JTextField field = TestGPD.find(d, "dateTimeField", JTextField.class);
            // The dialog is prefilled with the selected treatment's time, in the same form the
            // list shows.
            assertEquals("2026-03-12 09:00", field.getText());
            field.setText("2026-03-01 08:15");
            TestGPD.find(d, "okButton", JButton.class).doClick();
        });
        TestGPD.onEDT(() -> { });
        // Moving the newest treatment before the other one puts it last in the list.
        assertEquals(List.of("2026-03-10 09:00 ", "2026-03-01 08:15 "), rows());
        // The info area still shows the moved treatment's notes.
        TestGPD.onEDT(() -> assertEquals("NOTES: b", c("infoArea", JTextArea.class).getText()));
        click("returnButton");
        // The new time reaches the database once the window is left through the return button.
        assertEquals(new LocalDateTime(2026, 3, 1, 8, 15), stored(t).getTreatmentTime());
    }

    @Test
    void deletedDataFileLeavesTheListTheFolderAndTheDatabase() throws Exception {
        GPD.dbFileMan.setActive(true); // database.config store-contents=true
        Treatment t = treatment("NOTES: x", 10, "a.dat", "b.mon");
        for (String d : t.treatmentData)
            GPD.dbFileMan.storeTreatmentDataContents(t, d, GPD.fileMan.getPathForTreatmentData(t, d));
        treatment("NOTES: none", 11);
        open();
        // Row 1 is t, the day-10 treatment; the day-11 treatment without data is row 0.
        select(1);
        clickLater("deleteDataFileMenuItem");
        // The choice list offers the selected treatment's data names.
        pick("Choose Treatment Data", "a.dat");
        TestGPD.onEDT(() -> { });
        assertEquals(List.of("b.mon"), stored(t).treatmentData);
        assertFalse(Files.exists(GPD.fileMan.getPathForTreatmentData(t, "a.dat")));
        assertFalse(GPD.dao.getTreatmentDataContentsInfo(t, "a.dat").exists);
        assertTrue(Files.exists(GPD.fileMan.getPathForTreatmentData(t, "b.mon")));
        assertTrue(GPD.dao.getTreatmentDataContentsInfo(t, "b.mon").exists);

        select(0);
        clickLater("deleteDataFileMenuItem");
        // The day-11 treatment has no data files, so a "No Data" message appears instead of the
        // choice list.
        TestGPD.answer("No Data", "OK");
    }

    @Test
    void dataFilesAreSavedToAFolder() throws Exception {
        treatment("NOTES: x", 10, "sample.dat");
        Path out = Files.createDirectories(dir.resolve("out"));
        open();
        select(0);
        clickLater("saveDataFilesMenuItem");
        // A folder is chosen as the destination, and the record is copied there under its data
        // name.
        choose("Save", out.toFile());
        // The follow-up question is answered No before the copy is compared byte for byte.
        TestGPD.answer("Data Files Saved", "No");
        assertArrayEquals(Files.readAllBytes(TestGPD.sample()), Files.readAllBytes(out.resolve("sample.dat")));
    }

    @Test
    void markerTimestampsAreAppendedToTheInfo() throws Exception {
        Treatment t = treatment("NOTES: x\n", 10);
        GPDTFile g = new GPDTFile();
        g.markers = new ArrayList<>();
        // Positions are given out of order. The expected lines are sorted by position, and each
        // time is the position divided by 200: 300 gives 1.50 s, 500 gives 2.50 s and 1000 gives
        // 5.00 s.
        for (Object[] m : new Object[][] {{1000, "Stimulus"}, {300, "Stimulus"}, {500, "Seizure: end"}}) {
            GraphPanelCommon.Marker marker = new GraphPanelCommon.Marker();
            marker.position = (Integer) m[0];
            marker.label = (String) m[1];
            marker.color = Color.RED;
            g.markers.add(marker);
        }
        t.treatmentData.add("m.gpdt");
        // The data name is saved with the treatment before the marker file is written at the path
        // derived from it.
        GPD.dao.saveTreatment(t);
        GPDTFile.writeGPDTFile(GPD.fileMan.getPathForTreatmentData(t, "m.gpdt"), g);
        open();
        select(0);
        click("insertMarkerTimestampsMenuItem");
        // Markers are numbered per label, and the colon in "Seizure: end" comes out as "Seizure-
        // end".
        TestGPD.onEDT(() -> assertEquals("NOTES: x\n"
                + "Stimulus Marker #1: 1.50 s\nSeizure- end Marker #1: 2.50 s\nStimulus Marker #2: 5.00 s\n",
                c("infoArea", JTextArea.class).getText()));
    }

    @Test
    void finalizeAndUnfinalizeMarkTheTreatment() throws Exception {
        treatment("NOTES: x", 10);
        open();
        select(0);
        click("finalizeMenuItem");
        // A finalized row ends with √ in place of the trailing space.
        assertEquals(List.of("2026-03-10 09:00 \u221a"), rows());
        click("unfinalizeMenuItem");
        assertEquals(List.of("2026-03-10 09:00 "), rows());

        GPD.prefs.setProperty("show_finalized_in_treatment_list", "false");
        clickLater("finalizeMenuItem");
        JDialog d = TestGPD.awaitDialog("Message");
        assertEquals("Patient finalized.", TestGPD.first(d, JOptionPane.class).getMessage());
        TestGPD.answer("Message", "OK");
        // With show_finalized_in_treatment_list off, finalizing shows a message about the patient,
        // and the row has no trailing mark or space at all.
        assertEquals(List.of("2026-03-10 09:00"), rows());
    }

    @Test
    void returnToPatientListSavesAndRecomputesThePatientsFinalizedFlag() throws Exception {
        treatment("NOTES: a", 10);
        treatment("NOTES: b", 12);
        open();
        for (int row = 0; row < 2; row++) {
            select(row);
            click("finalizeMenuItem");
        }
        click("returnButton");
        TestGPD.onEDT(() -> { });
        assertFalse(frame.isShowing());
        assertNotNull(TestGPD.showingFrame("logOutButton"));
        // After both treatments are finalized, returning saves them and sets the patient's flag.
        assertTrue(GPD.dao.getPatient(patient.patientId).finalized);
        assertTrue(GPD.dao.getTreatments(patient).stream().allMatch(t -> t.finalized));

        open();
        select(1);
        click("unfinalizeMenuItem");
        // Closing through the menu also recomputes the flag: with one treatment unfinalized, the
        // patient is no longer finalized.
        click("closeMenuItem");
        TestGPD.onEDT(() -> { });
        assertFalse(GPD.dao.getPatient(patient.patientId).finalized);
    }

    @Test
    void compareNeedsTwoTreatmentsThenShowsThemSideBySide() throws Exception {
        treatment("NOTES: first", 10);
        open();
        clickLater("compareMenuItem");
        // With a single treatment, Compare shows a message instead of the compare dialog.
        TestGPD.answer("Compare", "OK");
        click("emptyTreatmentMenuItem");
        // Clicked directly: this compare dialog does not block the event thread.
        click("compareMenuItem");
        JDialog d = TestGPD.awaitDialog("Compare Treatments");
        TestGPD.onEDT(() -> {
            assertEquals("PATIENT: Ann Lee", TestGPD.find(d, "patientNameLabel", JLabel.class).getText());
            // Side 1 starts at the newest treatment, the empty one, and side 2 at the next one.
            assertEquals("", TestGPD.find(d, "treatmentTextArea1", JTextArea.class).getText());
            assertEquals("NOTES: first", TestGPD.find(d, "treatmentTextArea2", JTextArea.class).getText());
            TestGPD.find(d, "dateCombo1", JComboBox.class).setSelectedIndex(1);
            assertEquals("NOTES: first", TestGPD.find(d, "treatmentTextArea1", JTextArea.class).getText());
            // Each entry is numbered by its place in the list, so the older treatment reads
            // "(2).".
            assertEquals("(2).  2026-03-10 09:00", TestGPD.find(d, "dateCombo1", JComboBox.class).getSelectedItem());
            TestGPD.find(d, "closeButton", JButton.class).doClick();
        });
        assertFalse(d.isVisible());
    }

    @Test
    void treatmentFilesAreStoredUnderTheTreatment() throws Exception {
        Treatment t = treatment("NOTES: x", 10);
        Path consent = Files.write(dir.resolve("consent.pdf"), new byte[] {1, 2, 3});
        open();
        select(0);
        clickLater("filesMenuItem");
        JDialog d = TestGPD.awaitDialog("Files");
        assertEquals("FILES: Treatment 2026-03-10 09:00", TestGPD.find(d, "headerLabel", JLabel.class).getText());
        // The upload button opens a modal chooser, so it is queued and the chooser is answered
        // from this thread.
        SwingUtilities.invokeLater(() -> TestGPD.find(d, "uploadButton", JButton.class).doClick());
        choose("Open", consent.toFile());
        TestGPD.onEDT(() -> TestGPD.find(d, "doneButton", JButton.class).doClick());
        TestGPD.onEDT(() -> { });
        assertEquals("consent.pdf", stored(t).files.get(0).getFilename());
        // The uploaded file is stored in the treatment's own file folder and listed in its record.
        assertTrue(Files.exists(GPD.fileMan.getDirForFile(t).resolve("consent.pdf")));
    }

    @Test
    void patientInfoIsEditedHereButNotTheAnonymousPatients() throws Exception {
        open();
        clickLater("editPatientInfoItem");
        JDialog d = TestGPD.awaitDialog("Patient Info");
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "infoArea", JTextArea.class).setText("PATIENT ID: 77\nDOB: 1970-01-02\n");
            TestGPD.find(d, "saveButton", JButton.class).doClick();
        });
        TestGPD.onEDT(() -> { });
        assertEquals("PATIENT ID: 77\nDOB: 1970-01-02\n", GPD.dao.getPatient(patient.patientId).info);
        // The label is rebuilt from the name plus the ID and DOB fields of the new info.
        TestGPD.onEDT(() -> assertEquals("Ann Lee - 77 - 1970-01-02", c("patientNameLabel", JLabel.class).getText()));

        click("returnButton");
        open(GPD.ANONYMOUS_PATIENT_NAME);
        clickLater("editPatientInfoItem");
        // For the anonymous patient the editor does not open; a refusal message appears instead.
        JDialog refused = TestGPD.awaitDialog("Message");
        assertEquals("You cannot edit the info of the anonymous patient",
                TestGPD.first(refused, JOptionPane.class).getMessage());
        TestGPD.answer("Message", "OK");
    }

    @Test
    void templateMenuInsertsTheMissingFields() throws Exception {
        treatment("", 10);
        treatment("", 11);
        open();
        select(0);
        JMenu template = null;
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
            if ("Template".equals(frame.getJMenuBar().getMenu(i).getText()))
                template = frame.getJMenuBar().getMenu(i);
        // The field editor is a modal dialog, so the menu item is queued rather than clicked on
        // the event thread.
        SwingUtilities.invokeLater(template.getItem(0)::doClick);
        JDialog notes = TestGPD.awaitDialog("Edit: NOTES");
        TestGPD.onEDT(() -> {
            TestGPD.find(notes, "textArea", JTextArea.class).setText("calm");
            TestGPD.find(notes, "saveButton", JButton.class).doClick();
        });
        // Row 0 is the later of the two treatments, so the inserted number field reads 2, followed
        // by the NOTES field just typed.
        TestGPD.onEDT(() -> assertEquals("\nTREATMENT NO: 2\nNOTES: calm", c("infoArea", JTextArea.class).getText()));
    }
}
