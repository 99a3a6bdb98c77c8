/*
 * Drives the review window through its real Swing components and checks what it leaves behind:
 * markers in .gpdt files, preferences, stored database contents and the results the driver
 * reports. Each test gets a fresh GPD in a temporary folder with one patient. recording() writes
 * the data, then either treatmentInTheList with viewFromTheList or view opens it. awaitReview must
 * come before c, click, rightClick, choose or insertMarker, since they all look components up in
 * the review field it sets. Work runs on the event thread through TestGPD.onEDT, except clicks
 * that open modal dialogs; those are queued with invokeLater so the test thread can answer the
 * dialog.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import com.calmevo.stubs.ThymatronStandIn;
import com.calmevo.thymatron.DATFile;
import com.calmevo.thymatron.GPDTFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The review window of a recording: from the Treatment List (View Graph) as the user opens it, or through the driver as
// the list calls it; recordings are the device stand-in's treatment record (.dat) and monitoring data made of it (.gpdt)
class ReviewScreenTest {
    /**
     * Twelve seconds at 200 samples a second, 2400 per channel. awaitReview takes a scrollbar
     * maximum equal to this as the sign that the graph is laid out.
     */
    static final int SAMPLES = 12 * 200;

    @TempDir Path dir;
    Patient patient;
    JFrame list;
    JFrame review;
    /**
     * Collects the outcome strings the driver reports, such as "complete 0" or a "failed ..."
     * message, across every view in a test. Assertions compare the whole list or read its last
     * entry.
     */
    final MonitoringCollectorTest.DriverResults results = new MonitoringCollectorTest.DriverResults();

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        patient = TestGPD.patient("nurse", "Ann Lee", "PATIENT ID: 77\n");
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    // 12 s of the device stand-in's record as a .dat, or as monitoring data (.gpdt) with these markers
    static Path recording(Path file, GraphPanelCommon.Marker... markers) throws Exception {
        // Both forms come from this one record, so a .dat and a .gpdt hold the same samples; a
        // .dat is just the record's raw bytes.
        byte[] dat = new ThymatronStandIn(12, 75, "LOW 0.5").treatmentRecord();
        if (file.toString().endsWith(".dat"))
            return Files.write(file, dat);
        DATFile.DATSamples s = DATFile.retrieveDATSamples(dat);
        GPDTFile g = new GPDTFile();
        g.numChannels = 4;
        // The buffer capacity divided by 4, the channel count set above.
        // markerInsertedWhileReviewingIsStoredBack expects this to come back as SAMPLES after the
        // database round trip.
        g.numSamples = s.buf.capacity() / 4;
        g.channelTypes = new byte[] {0, 0, 1, 1};
        g.calCoefs = new float[] {1, 1, 1, 1};
        g.samples = s.buf.array();
        // A LinkedList rather than the unmodifiable List.of keeps the given markers in order in a
        // list that can be changed. With no markers given it is empty, which is what the cancel
        // check in markersEditedFromTheReviewAreOffered expects.
        g.markers = new LinkedList<>(List.of(markers));
        GPDTFile.writeGPDTFile(file, g);
        return file;
    }

    // A treatment with this recording, in the Treatment List, selected
    Treatment treatmentInTheList(String datakey) throws Exception {
        Treatment t = new Treatment(patient);
        t.info = "NOTES: calm";
        t.setTreatmentTime();
        t.treatmentData.add(datakey);
        // The treatment is saved before its data path is requested. The written file is then
        // handed to dbFileMan, which keeps the contents in the database only in the tests that
        // call setActive(true).
        GPD.dao.saveTreatment(t);
        Path p = recording(GPD.fileMan.getPathForTreatmentData(t, datakey));
        GPD.dbFileMan.storeTreatmentDataContents(t, datakey, p);
        // The patient's treatment window is opened on the event thread and found by its View Graph
        // menu item. Its first row, the only treatment, is then selected so that View Graph acts
        // on it.
        TestGPD.onEDT(() -> GPD.showTreatmentWindow(patient));
        list = TestGPD.showingFrame("viewGraphMenuItem");
        TestGPD.onEDT(() -> MonitoringCollectorTest.c(list, "treatmentList", JList.class).setSelectedIndex(0));
        return t;
    }

    void viewFromTheList() throws Exception {
        // The review window appears after the click returns, so awaitReview polls for it rather
        // than assuming it is already there.
        TestGPD.onEDT(() -> MonitoringCollectorTest.c(list, "viewGraphMenuItem", JMenuItem.class).doClick());
        awaitReview();
    }

    Driver.DriverWatchdog view(Path file) throws Exception {
        Driver.DriverWatchdog[] watchdog = new Driver.DriverWatchdog[1];
        // A one-element array carries the watchdog out of the lambda, because a lambda cannot
        // assign a local variable.
        TestGPD.onEDT(() -> watchdog[0] = GPD.driver.viewTreatment(file, results));
        awaitReview();
        return watchdog[0];
    }

    // Shown, and its graph laid out for the recording
    void awaitReview() throws Exception {
        // Both steps poll. The frame is recognised by its graphWrapperPanel, and widths and
        // visible amounts only mean something once the scrollbar maximum reaches SAMPLES.
        MonitoringCollectorTest.until("the review window", () -> TestGPD.showingFrame("graphWrapperPanel") != null);
        review = TestGPD.showingFrame("graphWrapperPanel");
        MonitoringCollectorTest.until("the graph", () -> scrollBar().getMaximum() == SAMPLES);
    }

    <T extends Component> T c(String name, Class<T> type) {
        // Searches only the current review window. A name that is not there gives null, which the
        // .dat popup check relies on.
        return MonitoringCollectorTest.c(review, name, type);
    }

    JScrollBar scrollBar() {
        return c("graphScrollBar", JScrollBar.class);
    }

    void click(String name) throws Exception {
        // Clicks through onEDT, which suits buttons that open no modal dialog. Tests that expect a
        // dialog queue the click with invokeLater instead.
        TestGPD.onEDT(() -> c(name, AbstractButton.class).doClick());
    }

    // A right click on the graph at x pixels from its left
    void rightClick(int x) throws Exception {
        // The graph is the wrapper panel's first child. The press lands at half its height with
        // popupTrigger true and BUTTON3, which is what brings up the popup menu in these tests.
        Component graph = c("graphWrapperPanel", JPanel.class).getComponent(0);
        TestGPD.onEDT(() -> graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                x, graph.getHeight() / 2, 1, true, MouseEvent.BUTTON3)));
    }

    // An item of the graph's popup menu, chosen as a click does: the popup closes, then the item acts
    void choose(String item) {
        JMenuItem m = c(item, JMenuItem.class);
        // Queued and not awaited, so an item that opens a modal dialog, such as Insert Marker,
        // cannot block the test thread; the caller waits for the dialog itself. Clearing the
        // selected path first closes the popup before the item acts.
        SwingUtilities.invokeLater(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            m.doClick();
        });
    }

    // Insert Marker... from the popup: the marker of that label
    void insertMarker(String label) throws Exception {
        choose("insertMarkerMenuItem");
        JDialog d = TestGPD.awaitDialog("Insert Marker");
        // The label is picked and confirmed in one event-thread task, on the dialog the queued
        // click opened.
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "markerCombo", JComboBox.class).setSelectedItem(label);
            TestGPD.find(d, "okButton", JButton.class).doClick();
        });
        // An empty task on the event thread returns only after the events queued before it. This
        // means the dialog has closed and the marker is in place before the caller continues.
        TestGPD.onEDT(() -> { });
    }

    // View Graph, a marker inserted in the monitoring data, stored back in the database on close
    @Test
    void markerInsertedWhileReviewingIsStoredBack() throws Exception {
        GPD.dbFileMan.setActive(true); // database.config store-contents=true
        Treatment t = treatmentInTheList("77-monitoring.gpdt");
        viewFromTheList();
        // Viewing from the list hides the list window, and closing the review shows it again; the
        // wait after the close relies on this.
        assertFalse(list.isShowing());
        // Half the panel's width. At 5 s a screen (1000 samples) the marker lands near sample 500,
        // which is why the check below accepts 300 to 700.
        int x = c("graphWrapperPanel", JPanel.class).getWidth() / 2;
        rightClick(x);
        assertTrue(c("insertMarkerMenuItem", JMenuItem.class).isShowing(), "the graph's popup menu");
        // The recording has no markers yet.
        assertFalse(c("deleteMarkerMenuitem", JMenuItem.class).isEnabled(), "no marker here to delete");
        insertMarker("Seizure End");
        // Changing to 8 s before closing checks that the scale is saved into
        // review_horizontal_scale on close.
        TestGPD.onEDT(() -> c("horzScaleCombo", JComboBox.class).setSelectedItem("8"));
        click("closeButton");
        MonitoringCollectorTest.until("back to the list", () -> list.isShowing());
        assertEquals("8", GPD.prefs.getProperty("review_horizontal_scale"));

        Path p = GPD.fileMan.getPathForTreatmentData(t, "77-monitoring.gpdt");
        // The local copy is deleted and fetched back, so the markers read below come only from the
        // contents stored in the database.
        Files.delete(p);
        GPD.dbFileMan.retrieveTreatmentDataContents(t, "77-monitoring.gpdt", p);
        GPDTFile g = GPDTFile.readGPDTFile(p);
        assertEquals(1, g.markers.size(), "the marked file, from the database");
        assertEquals("Seizure End", g.markers.get(0).label);
        assertEquals(new Color(26214), g.markers.get(0).color);
        assertTrue(g.markers.get(0).position > 300 && g.markers.get(0).position < 700, "mid-screen of 5 s: " + g.markers.get(0).position);
        // Inserting a marker keeps all 2400 samples.
        assertEquals(SAMPLES, g.numSamples);
    }

    // a marker near the click is deleted; a .dat takes no markers and is never rewritten
    @Test
    void markersAreDeletedAndDatFilesTakeNone() throws Exception {
        GraphPanelCommon.Marker m = new GraphPanelCommon.Marker();
        m.label = "Artifact";
        m.color = Color.RED;
        // Position 100 is far left of mid-screen (about sample 500 at 5 s), so this marker is not
        // near the clicks and has to survive the delete.
        m.position = 100;
        Path gpdt = recording(dir.resolve("a.gpdt"), m);
        Driver.DriverWatchdog watchdog = view(gpdt);
        int x = c("graphWrapperPanel", JPanel.class).getWidth() / 2;
        rightClick(x);
        insertMarker("Treatment Administered");
        // Three pixels right of the insert click still counts as near the inserted marker, so only
        // that marker is deleted.
        rightClick(x + 3);
        assertTrue(c("deleteMarkerMenuitem", JMenuItem.class).isEnabled(), "the inserted marker is near");
        choose("deleteMarkerMenuitem");
        // Closing by the menu item ends the view with "complete 0". The .gpdt is listed as a data
        // file of this view; the .dat viewed below lists none.
        click("closeMenuItem");
        assertEquals(List.of("complete 0"), results);
        assertEquals(List.of(gpdt), watchdog.getDataFiles());
        assertEquals(List.of("Artifact"), List.of(GPDTFile.readGPDTFile(gpdt).markers.stream().map(k -> k.label).toArray()));

        Path dat = recording(dir.resolve("b.dat"));
        // The bytes are kept to prove that viewing a .dat rewrites nothing.
        byte[] before = Files.readAllBytes(dat);
        watchdog = view(dat);
        rightClick(x);
        // No popup is built for a .dat, so the lookup of its menu item gives null.
        assertNull(c("insertMarkerMenuItem", JMenuItem.class), "no popup on a .dat");
        click("closeButton");
        assertEquals(List.of(), watchdog.getDataFiles());
        assertArrayEquals(before, Files.readAllBytes(dat));
    }

    // scrolling by keys, the horizontal scale, a second view, and a file that is no recording
    @Test
    void recordingIsScrolledAndScaled() throws Exception {
        Path dat = recording(dir.resolve("a.dat"));
        view(dat);
        JScrollBar bar = scrollBar();
        // The default 5 s scale shows 1000 of the 2400 samples.
        assertEquals(1000, bar.getVisibleAmount(), "5 s of 200 samples");
        // Runs the actions straight from the root pane's action map with a null event. End goes to
        // 1400, home to 0 and page down to 875; right then left cancel out, leaving 875.
        for (String key : new String[] {"review:end", "review:home", "review:pagedown", "review:right", "review:left"})
            TestGPD.onEDT(() -> review.getRootPane().getActionMap().get(key).actionPerformed(null));
        assertEquals(875, bar.getValue(), "7/8 of a screen");
        TestGPD.onEDT(() -> review.getRootPane().getActionMap().get("review:end").actionPerformed(null));
        // End puts the last screen in view: 2400 - 1000 = 1400.
        assertEquals(SAMPLES - 1000, bar.getValue());
        TestGPD.onEDT(() -> c("horzScaleCombo", JComboBox.class).setSelectedItem("10"));
        // At 200 samples a second, 10 s is a visible amount of 2000. The test polls until the new
        // scale takes effect.
        MonitoringCollectorTest.until("10 s a screen", () -> bar.getVisibleAmount() == 2000);
        click("closeButton");
        // Closing also saves the window bounds as four comma-separated integers.
        assertEquals("10", GPD.prefs.getProperty("review_horizontal_scale"));
        assertTrue(GPD.prefs.getProperty("review_window_bounds").matches("\\d+, \\d+, \\d+, \\d+"));

        view(dat);
        // The second view starts at the saved 10 s scale. The combo must not gain the 3 to 20
        // range a second time, so it holds 18 items.
        assertEquals(18, c("horzScaleCombo", JComboBox.class).getItemCount(), "3 to 20 s, once");
        assertEquals(2000, bar.getVisibleAmount());
        click("closeButton");

        Path junk = Files.writeString(dir.resolve("junk.gpdt"), "not GPDT");
        TestGPD.onEDT(() -> GPD.driver.viewTreatment(junk, results));
        // Flushes the event queue so the failure is already in results when its last entry is
        // read.
        TestGPD.onEDT(() -> { });
        assertEquals("failed junk.gpdt is not valid collection data.", results.get(results.size() - 1));
    }

    // the shortest scale (Preferences allow 1 s) on a wide window, more pixels than samples: the recording is drawn
    @Test
    void shortestScaleOnAWideWindowDrawsTheRecording() throws Exception {
        // The range is widened down to 1 s, and the 1270-pixel window makes the graph wider than
        // the 200 samples of one second.
        GPD.prefs.setProperty("review_horizontal_scale_range", "1-16");
        GPD.prefs.setProperty("review_horizontal_scale", "1");
        GPD.prefs.setProperty("review_window_bounds", "0, 0, 1270, 700");
        view(recording(dir.resolve("a.dat")));
        Component graph = c("graphWrapperPanel", JPanel.class).getComponent(0);
        // Painting into an off-screen image on the event thread lets the test inspect the pixels
        // the graph draws.
        BufferedImage image = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
        TestGPD.onEDT(() -> {
            java.awt.Graphics g = image.getGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            graph.paint(g);
        });
        // Counts rows with at least one trace-coloured pixel. The break moves on to the next row
        // after the first hit, so each row counts only once.
        int traceRows = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == GraphPanelCommon.traceColor.getRGB()) {
                    traceRows++;
                    break;
                }
        // Over 400 px for 200 samples confirms the case under test: more than two pixels per
        // sample.
        assertTrue(image.getWidth() > 2 * 200 && traceRows > 40, image.getWidth() + " px wide, traces on " + traceRows + " rows");
        click("closeButton");
    }

    // a recording whose data can't be retrieved: an error, and the list back as it was
    @Test
    void recordingNotRetrievedLeavesTheListUsable() throws Exception {
        GPD.dbFileMan.setActive(true);
        Treatment t = treatmentInTheList("77-a.dat");
        Path p = GPD.fileMan.getPathForTreatmentData(t, "77-a.dat");
        // A directory with the data file's name makes reading the recording fail.
        Files.delete(p);
        Files.createDirectory(p); // not readable as a file
        // Queued and not awaited, because the error is a modal dialog. TestGPD.message waits for
        // the Error dialog and returns its text.
        SwingUtilities.invokeLater(MonitoringCollectorTest.c(list, "viewGraphMenuItem", JMenuItem.class)::doClick);
        assertEquals("Error: couldn't view treatment", TestGPD.message("Error"));
        MonitoringCollectorTest.until("the list back", () -> list.isShowing());
        assertNull(TestGPD.showingFrame("cancelDriverButton"), "no waiting window");
    }

    // the treatment's info, edited while reviewing and saved into the Treatment List
    @Test
    void treatmentInfoIsEditedWhileReviewing() throws Exception {
        treatmentInTheList("77-a.dat");
        viewFromTheList();
        click("treatmentInfoButton");
        JDialog d = TestGPD.awaitDialog("Treatment Info");
        JTextArea area = TestGPD.find(d, "infoArea", JTextArea.class);
        // The dialog opens with the treatment's current info.
        assertEquals("NOTES: calm", area.getText());
        TestGPD.onEDT(() -> area.setText("NOTES: calm, seizure 40 s"));
        // Save shows a modal message, so the click is queued and the test thread answers the
        // message.
        SwingUtilities.invokeLater(TestGPD.find(d, "saveButton", JButton.class)::doClick);
        assertEquals("Treatment Info Saved", TestGPD.message("Message"));
        // The saved text also reaches the Treatment List's own info area.
        assertEquals("NOTES: calm, seizure 40 s", MonitoringCollectorTest.c(list, "infoArea", JTextArea.class).getText());
        click("closeButton");
    }

    // the markers edited from the review window are the ones offered for insertion
    @Test
    void markersEditedFromTheReviewAreOffered() throws Exception {
        view(recording(dir.resolve("a.gpdt")));
        // Edit Markers opens a modal dialog, so the click is queued.
        SwingUtilities.invokeLater(c("editMarkersMenuItem", JMenuItem.class)::doClick);
        JDialog d = TestGPD.awaitDialog("Edit Markers");
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "labelField", JTextField.class).setText("Stimulus");
            TestGPD.find(d, "okButton", JButton.class).doClick();
        });
        // Flushes the event queue so the edited markers reach the preferences before they are
        // read.
        TestGPD.onEDT(() -> { });
        assertTrue(GPD.prefs.getProperty("markers_appearance").contains("{\"color\":39168,\"label\":\"Stimulus\"}"));
        rightClick(c("graphWrapperPanel", JPanel.class).getWidth() / 2);
        choose("insertMarkerMenuItem");
        JDialog insert = TestGPD.awaitDialog("Insert Marker");
        JComboBox<?> markers = TestGPD.find(insert, "markerCombo", JComboBox.class);
        // The edited marker comes first of the 3 offered for insertion.
        assertEquals("Stimulus", markers.getItemAt(0));
        assertEquals(3, markers.getItemCount());
        TestGPD.onEDT(() -> TestGPD.find(insert, "cancelButton", JButton.class).doClick());
        TestGPD.onEDT(() -> { });
        click("closeButton");
        // Cancel inserts nothing, so after closing, the file still holds no markers.
        assertEquals(List.of(), GPDTFile.readGPDTFile(dir.resolve("a.gpdt")).markers, "canceled: no marker");
    }

    // with the viewer preference "external" the maker's viewer (its stand-in) shows the file and the list comes back
    @Test
    void externalViewerShowsTheRecording() throws Exception {
        GPD.prefs.setProperty("viewer", "external");
        treatmentInTheList("77-a.dat");
        // With viewer set to external, this click starts an outside viewer. A waiting window with
        // cancelDriverButton shows until the viewer exits, then the list returns.
        TestGPD.onEDT(() -> MonitoringCollectorTest.c(list, "viewGraphMenuItem", JMenuItem.class).doClick());
        assertNotNull(TestGPD.showingFrame("cancelDriverButton"), "waiting for the viewer");
        MonitoringCollectorTest.until("the viewer's exit", () -> list.isShowing() && TestGPD.showingFrame("cancelDriverButton") == null);
        assertNull(TestGPD.showingFrame("graphWrapperPanel"), "not the internal viewer");
        assertNull(TestGPD.showingDialog("Driver Error"), "exit code 0");
    }
}
