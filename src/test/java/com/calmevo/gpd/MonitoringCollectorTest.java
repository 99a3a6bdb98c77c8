/*
 * Tests the Thymatron monitoring window and the collection it runs, end to end. Treatments are
 * opened from the Treatment List, and the monitoring frame is found by its collectingLabel.
 * Results are read back from GPD.dao, the file manager, the preferences and the GPDT, DAT and MON
 * files written. Data come from a ThymatronStandIn writing its stream into one end of a socat
 * pseudo-terminal pair, from a .dat file replayed through replay_source_path, or from a recorded
 * stream passed to the command-line tools. Window access goes through TestGPD.onEDT, and waiting
 * goes through until, which polls and then drains the event queue once. ReplayConnection,
 * QRSDetector2 and the marker and display preferences are also tested on their own.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import com.calmevo.stubs.ThymatronStandIn;
import com.calmevo.thymatron.DATFile;
import com.calmevo.thymatron.GPDTFile;
import com.calmevo.thymatron.ReplayConnection;
import com.calmevo.thymatron.analysis.QRSDetector2;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The monitoring window collecting from the Thymatron: from the Treatment List as the user starts it, fed by the device
// stand-in (stubs/com/calmevo/stubs) over a socat pseudo-terminal pair, a replayed data file, or its recorded stream
class MonitoringCollectorTest {
    /**
     * Home for TestGPD.setUp and the folder for every file a test writes: socat links, replay
     * files, PDFs.
     */
    @TempDir Path dir;
    /**
     * Its PATIENT ID 77 is the prefix of the data file names asserted later, as in 77-....dat and
     * 77-<14 digits>.pdf.
     */
    Patient patient;
    /**
     * The Treatment List frame, set by openTreatments; monitor is set by collect or openMonitor.
     */
    JFrame list;
    JFrame monitor;
    /**
     * Started only by the serial-port test; tearDown destroys it so the pseudo-terminals go away.
     */
    Process socat;
    /**
     * One instance per test, since JUnit creates the test object anew for each test method, so the
     * list starts empty.
     */
    final DriverResults results = new DriverResults();

    // What the driver reports, in order: "complete <exit code>" or "failed <message>"
    static class DriverResults extends ArrayList<String> implements Driver.DriverResultHandler {
        @Override
        public void onDriverComplete(int exitCode) {
            add("complete " + exitCode);
        }

        @Override
        public void onDriverFailed(String message) {
            add("failed " + message);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        patient = TestGPD.patient("nurse", "Ann Lee", "PATIENT ID: 77\n");
    }

    @AfterEach
    void tearDown() throws Exception {
        if (socat != null)
            socat.destroy();
        TestGPD.tearDown();
    }

    // A .dat the device uploads, as replay source
    Path datFile(int seconds) throws Exception {
        // Always the same name, so each call overwrites the previous replay file.
        return Files.write(dir.resolve("replayed.dat"), new ThymatronStandIn(seconds, 75, "LOW 0.5").treatmentRecord());
    }

    void openTreatments() throws Exception {
        TestGPD.onEDT(() -> GPD.showTreatmentWindow(patient));
        // The frame is looked up by the name of a component it holds, and the Treatment List is
        // the frame that has collectTreatmentMenuItem.
        list = TestGPD.showingFrame("collectTreatmentMenuItem");
    }

    // Collect Treatment (or Collect into Treatment): the monitoring window opens and starts collecting
    void collect(String menuItem) throws Exception {
        TestGPD.onEDT(() -> c(list, menuItem, AbstractButton.class).doClick());
        until("the monitoring window", () -> TestGPD.showingFrame("collectingLabel") != null);
        monitor = TestGPD.showingFrame("collectingLabel");
        // STOPPED is the label before collection starts, so any other text means the window has
        // begun.
        until("collection started", () -> !label("collectingLabel").equals("STOPPED"));
    }

    // The monitoring window as the Treatment List opens it, collecting into the temp folder
    Driver.DriverWatchdog openMonitor() throws Exception {
        // A one-element array carries the returned watchdog out of the lambda, which cannot assign
        // a local variable.
        Driver.DriverWatchdog[] watchdog = new Driver.DriverWatchdog[1];
        TestGPD.onEDT(() -> watchdog[0] = GPD.driver.collectTreatment(GPD.directoryPaths.get("temp-dir"), false, results));
        until("the monitoring window", () -> TestGPD.showingFrame("collectingLabel") != null);
        monitor = TestGPD.showingFrame("collectingLabel");
        return watchdog[0];
    }

    // The DEBUG key in a replaying monitor saves the replayed file as the device's upload
    void debugUpload() throws Exception {
        // Calls the action bound to the DEBUG key directly, with a null event, the same action the
        // key press would fire.
        TestGPD.onEDT(() -> monitor.getRootPane().getActionMap().get("DEBUG").actionPerformed(null));
        assertEquals("UPLOAD DATA SAVED", label("autouploadLabel"));
    }

    static <T extends Component> T c(JFrame frame, String name, Class<T> type) {
        return TestGPD.find(frame, name, type);
    }

    String label(String name) throws Exception {
        // The label is read on the event thread, and the array carries the text back out.
        String[] text = new String[1];
        TestGPD.onEDT(() -> text[0] = c(monitor, name, JLabel.class).getText());
        return text[0];
    }

    void click(String name) throws Exception {
        TestGPD.onEDT(() -> c(monitor, name, AbstractButton.class).doClick());
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        // 400 polls 50 ms apart give the 20 s named in the failure message.
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                TestGPD.onEDT(() -> { }); // and the event that made it so is over
                return;
            }
            Thread.sleep(50);
        }
        fail("waited 20 s for " + what);
    }

    // the device stand-in streams over a serial port, the window starts collecting by itself,
    // saves the device's auto-upload and closes; the treatment gets the record, the monitoring data and their summary
    @Test
    void collectsATreatmentFromTheRunningDevice() throws Exception {
        // device is the end the test writes to, in place of the Thymatron; port is the end the
        // application opens as its COM port.
        Path device = dir.resolve("thymatron"), port = dir.resolve("gpd-com");
        try {
            // rawer turns off terminal line processing, so the binary stream reaches the
            // application byte for byte.
            socat = new ProcessBuilder("socat", "pty,rawer,link=" + device, "pty,rawer,link=" + port).start();
        } catch (java.io.IOException e) {
            fail("socat (Debian package socat) is needed for the serial port: " + e);
        }
        // socat creates the links only after it starts, so the preference must not point at them
        // before they exist.
        until("socat's pseudo-terminals", () -> Files.exists(device) && Files.exists(port));
        GPD.prefs.setProperty("thymatron_com_port", port.toString());
        GPD.prefs.setProperty("autoclose", "true");
        openTreatments();
        collect("collectTreatmentMenuItem");
        assertEquals("WAITING...", label("collectingLabel"));

        ThymatronStandIn stand = new ThymatronStandIn(4, 75, "LOW 0.25");
        // Writing on its own thread lets the test poll the window while the stream flows; the join
        // waits at most 5 s.
        Thread thymatron = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(device.toFile())) {
                stand.writeStream(out, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thymatron.start();
        until("samples", () -> label("collectingLabel").equals("COLLECTING"));
        until("the upload and the monitor closed", () -> !monitor.isShowing() && list.isShowing());
        thymatron.join(5000);

        List<Treatment> ts = GPD.dao.getTreatments(patient);
        assertEquals(1, ts.size());
        Treatment t = ts.get(0);
        // Two data files, in order: the uploaded .dat record and the .gpdt monitoring file.
        assertEquals(2, t.treatmentData.size(), t.treatmentData.toString());
        assertTrue(t.treatmentData.get(0).matches("77-\\d+_\\d+_\\d+-\\d+_\\d+_\\d+\\.dat"), t.treatmentData.get(0));
        assertTrue(t.treatmentData.get(1).endsWith(".gpdt"));
        assertArrayEquals(stand.treatmentRecord(), Files.readAllBytes(GPD.fileMan.getPathForTreatmentData(t, t.treatmentData.get(0))),
                "the .dat is the uploaded record");
        assertTrue(t.info.startsWith(ThymatronStandIn.DEVICE_NAME + "\nTreatment at  "), t.info);
        assertTrue(t.info.matches("(?s).*\nProgram Selected: +LOW 0\\.25\nSet Energy: +50 %\n.*"), t.info);
        assertTrue(t.info.matches("(?s).*\nPeak Heart Rate: +75 BPM\n.*"), t.info);
        String info = c(list, "infoArea", JTextArea.class).getText();
        // The marker's timestamp must fall between 1.20 and 1.39 s.
        assertTrue(info.matches("(?s).*\nPost-Treatment Start Marker #1: 1\\.[23]\\d s\n"), "marker timestamps: " + info);
        assertEquals(List.of(), TestGPD.names(GPD.directoryPaths.get("temp-dir")), "collected files moved out of the temp folder");

        GPDTFile monitoring = GPDTFile.readGPDTFile(GPD.fileMan.getPathForTreatmentData(t, t.treatmentData.get(1)));
        // 4 s at 200 frames a second is 800 frames, plus up to 5 zero frames; the floor of 760
        // leaves room for frames not yet received.
        assertTrue(monitoring.numSamples > 4 * 190 && monitoring.numSamples <= 4 * 200 + 5,
                "4 s, and a zero frame after each of the 5 markers: " + monitoring.numSamples);
        assertArrayEquals(new byte[] {0, 0, 1, 1}, monitoring.channelTypes);
        assertArrayEquals(ThymatronStandIn.CALIBRATION, monitoring.calCoefs, "calibration from the device's stream");
        // The calibration received is also stored as a comma-separated preference.
        assertEquals("1.05,0.95,1.02,0.98", GPD.prefs.getProperty("monitoring_calibration_coefficients"));
    }

    // the collection is added to the selected treatment (debug "replay on", simulated upload)
    @Test
    void collectsIntoTheSelectedTreatmentFromAReplayedFile() throws Exception {
        Treatment t = new Treatment(patient);
        t.info = "NOTES: first";
        t.setTreatmentTime();
        t.treatmentData.add("77-first.dat");
        GPD.dao.saveTreatment(t);
        // The existing treatment gets a real 3 s record, so it holds one data file before the
        // collection adds more.
        Files.copy(datFile(3), GPD.fileMan.getPathForTreatmentData(t, "77-first.dat"));
        openTreatments();
        TestGPD.onEDT(() -> c(list, "treatmentList", JList.class).setSelectedIndex(0));

        // replay on also turns replay_loop on, which the next line checks.
        assertTrue(debug("replay on").startsWith("Replay ThymatronDataSource enabled:"));
        assertEquals("true", GPD.prefs.getProperty("replay_loop"));

        collect("collectIntoMenuItem");
        until("replayed samples", () -> label("collectingLabel").equals("COLLECTING"));
        debugUpload();
        click("closeButton");
        until("back to the list", () -> list.isShowing());

        Treatment stored = GPD.dao.getTreatment(t.treatmentId);
        // The new .dat and .gpdt are appended after the existing file, at indexes 1 and 2.
        assertEquals(3, stored.treatmentData.size(), stored.treatmentData.toString());
        assertTrue(stored.treatmentData.get(1).endsWith(".dat") && stored.treatmentData.get(2).endsWith(".gpdt"));
        // New info is appended after a blank line under a "-- Collection on <date time> --"
        // header, and the old notes are kept.
        assertTrue(stored.info.matches("(?s)NOTES: first\n\n-- Collection on [-0-9]+ [0-9:]+ --\n"
                + java.util.regex.Pattern.quote(ThymatronStandIn.DEVICE_NAME) + "\n.*Program Selected: +LOW 0\\.5\n.*"), stored.info);
        assertEquals("1.05,0.95,1.02,0.98", GPD.prefs.getProperty("monitoring_calibration_coefficients"),
                "calibration read from the uploaded .dat when the source sent none");
    }

    // a looping replay of a file that holds no samples (not GPDT) delivers none, and each call returns
    @Test
    void loopingReplayOfAFileWithoutSamplesReturns() throws Exception {
        ReplayConnection replay = new ReplayConnection();
        Path junk = Files.writeString(dir.resolve("junk.gpdt"), "not GPDT");
        // init takes sourceFile and loop as string keys; true means the file is valid enough to
        // start.
        assertTrue(replay.init(Map.of("sourceFile", junk.toString(), "loop", "true")));
        replay.startCollection();
        // Gives the collection thread time to read the file and find no samples in it.
        Thread.sleep(100);
        // Fails the test instead of hanging if getSamples blocks; the 800-element buffer must come
        // back with 0 samples.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> replay.getSamples(new short[800])));
    }

    // the Treatment List's other debug commands: replay off, parse timing, duplicate fields removed, a bad command
    @Test
    void debugCommandsOfTheTreatmentList() throws Exception {
        Treatment t = new Treatment(patient);
        t.info = "DOSE: 1\nNOTES: x\nDOSE: 2\n";
        t.setTreatmentTime();
        GPD.dao.saveTreatment(t);
        GPD.prefs.setProperty("replay_source_path", "a.dat");
        GPD.prefs.setProperty("replay_loop", "true");
        openTreatments();
        TestGPD.onEDT(() -> c(list, "treatmentList", JList.class).setSelectedIndex(0));
        assertEquals("Replay ThymatronDataSource disabled", debug("replay off"));
        assertFalse(GPD.prefs.containsKey("replay_source_path") || GPD.prefs.containsKey("replay_loop"));
        assertTrue(debug("parse 5").matches("5 parse calls took \\d+ ms"));
        // replay without on or off is rejected.
        assertEquals("Invalid debug command", debug("replay"));
        // Shows no message, so its return value is ignored.
        debug("removedups false");
        assertEquals("DOSE: 2\nNOTES: x\n", c(list, "infoArea", JTextArea.class).getText());
    }

    // The DEBUG key in the Treatment List: the command typed, and the message it shows (or "" if none)
    String debug(String command) throws Exception {
        // Queued because the action opens a modal input dialog.
        SwingUtilities.invokeLater(() -> list.getRootPane().getActionMap().get("DEBUG").actionPerformed(null));
        JDialog input = TestGPD.awaitDialog("Input");
        TestGPD.onEDT(() -> {
            TestGPD.first(input, JTextField.class).setText(command);
            TestGPD.button(input, "OK").doClick();
        });
        // Lets any message the command opens appear before it is looked for; commands without one
        // yield "".
        TestGPD.onEDT(() -> { });
        return TestGPD.showingDialog("Message") != null ? TestGPD.message("Message") : "";
    }

    // after a collection the PDF report and its text are saved to the PDF folder, and the treatment finalized
    @Test
    void savesThePdfReportAfterACollection() throws Exception {
        Path pdfs = Files.createDirectories(dir.resolve("pdfs"));
        GPD.prefs.setProperty("replay_source_path", datFile(2).toString());
        GPD.prefs.setProperty("auto_save_PDF", "true");
        GPD.prefs.setProperty("pdf_save_dir", pdfs.toString());
        GPD.prefs.setProperty("finalize_after_PDF_export", "true");
        openTreatments();
        collect("collectTreatmentMenuItem");
        until("replayed samples", () -> label("collectingLabel").equals("COLLECTING"));
        debugUpload();
        click("closeMenuItem");
        until("back to the list", () -> list.isShowing());

        List<String> saved = TestGPD.names(pdfs);
        assertEquals(2, saved.size(), saved.toString());
        // Expects the PDF named 77-<14 digits>.pdf and a text file with the same name ending in
        // .txt.
        assertTrue(saved.get(0).matches("77-\\d{14}\\.pdf") && saved.get(1).equals(saved.get(0).replace(".pdf", ".txt")), saved.toString());
        assertTrue(new String(Files.readAllBytes(pdfs.resolve(saved.get(0))), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(Files.readString(pdfs.resolve(saved.get(1))).contains("Program Selected:"));
        TestGPD.onEDT(() -> c(list, "returnButton", JButton.class).doClick());
        assertTrue(GPD.dao.getTreatments(patient).get(0).finalized);
    }

    // with the collector preference "external" the maker's driver (its stand-in) writes the record into the save folder
    @Test
    void externalDriverCollectsTheRecord() throws Exception {
        GPD.prefs.setProperty("collector", "external");
        // ttyS0 is passed to the external driver, not opened by the application.
        GPD.prefs.setProperty("thymatron_com_port", "ttyS0");
        // A stray file in the save folder, which collection must delete; logs is a folder with
        // content, which must survive.
        Files.writeString(GPD.directoryPaths.get("temp-dir").resolve("driver.log"), "not a treatment file");
        Files.writeString(Files.createDirectory(GPD.directoryPaths.get("temp-dir").resolve("logs")).resolve("a.log"), "kept");
        openTreatments();
        TestGPD.onEDT(() -> c(list, "collectTreatmentMenuItem", AbstractButton.class).doClick());
        // The driver's window, holding cancelDriverButton, is gone and the list shows again.
        until("the driver's exit", () -> list.isShowing() && TestGPD.showingFrame("cancelDriverButton") == null);
        until("the treatment", () -> !GPD.dao.getTreatments(patient).isEmpty());

        Treatment t = GPD.dao.getTreatments(patient).get(0);
        assertEquals(1, t.treatmentData.size());
        assertTrue(t.treatmentData.get(0).matches("77-.*\\.dat"), t.treatmentData.toString());
        assertTrue(t.info.matches("(?s).*\nProgram Selected: +LOW 0\\.5\n.*"), t.info);
        assertEquals(List.of("logs"), TestGPD.names(GPD.directoryPaths.get("temp-dir")),
                "other files in the save folder deleted, and a folder that can't be is no loss");
    }

    // marker keys 1-9 and the automatic post-treatment marker, saved with the monitoring data as GPDT or MON
    @Test
    void monitoringDataIsSavedWithItsMarkers() throws Exception {
        GPD.prefs.setProperty("replay_source_path", datFile(3).toString());
        GPD.prefs.setProperty("replay_loop", "true");
        Driver.DriverWatchdog watchdog = openMonitor();
        until("replayed samples", () -> label("collectingLabel").equals("COLLECTING"));

        // marker2 takes the second entry of markers_appearance, whose label is Seizure End.
        TestGPD.onEDT(() -> monitor.getRootPane().getActionMap().get("monitoring:marker2").actionPerformed(null));
        SwingUtilities.invokeLater(() -> c(monitor, "saveMonitoringDataMenuItem", JMenuItem.class).doClick());
        assertEquals("Monitoring data saved.", TestGPD.message("Message"));
        // getDataFiles lists the saved files in save order, so indexes 0, 1 and 2 match the three
        // saves.
        Path gpdt = watchdog.getDataFiles().get(0);
        GPDTFile g = GPDTFile.readGPDTFile(gpdt);
        assertTrue(g.numSamples > 0);
        assertEquals(1, g.markers.size());
        assertEquals("Seizure End", g.markers.get(0).label, "appearance 2 of markers_appearance");
        assertEquals(new Color(26214), g.markers.get(0).color);

        TestGPD.onEDT(() -> monitor.getRootPane().getActionMap().get("monitoring:marker1").actionPerformed(null));
        Thread.sleep(300);
        SwingUtilities.invokeLater(() -> c(monitor, "saveMonitoringDataMenuItem", JMenuItem.class).doClick());
        assertEquals("Monitoring data saved.", TestGPD.message("Message"));
        GPDTFile next = GPDTFile.readGPDTFile(watchdog.getDataFiles().get(1));
        // Marker positions count from the previous save, so the new marker falls inside the new
        // file rather than after the total sample count.
        assertTrue(next.markers.get(0).position < Math.min(g.numSamples, next.numSamples),
                "counted from the last save: " + next.markers.get(0).position + " of " + next.numSamples);

        click("monFormatMenuItem");
        Thread.sleep(300); // samples of the next file
        SwingUtilities.invokeLater(() -> c(monitor, "saveMonitoringDataMenuItem", JMenuItem.class).doClick());
        assertEquals("Monitoring data saved.", TestGPD.message("Message"));
        Path mon = watchdog.getDataFiles().get(2);
        assertTrue(mon.toString().endsWith(".mon"), mon.toString());
        DATFile.DATSamples s = DATFile.retrieveDATSamples(Files.readAllBytes(mon));
        assertEquals(4, s.channelsLoaded);

        assertEquals("  (3 data file(s): no summary text)", watchdog.getSummaryText());
        click("closeButton");
        // Closing reports completion exactly once, with exit code 0.
        assertEquals(List.of("complete 0"), results);
        assertFalse(monitor.isShowing());
        assertEquals("2", GPD.prefs.getProperty("monitoring_data_format"));
    }

    // the markers' labels and colors, kept in markers_appearance only when saved with OK (Edit Markers...)
    @Test
    void markerAppearanceIsEditedAndKept() throws Exception {
        // Reads the default markers_appearance JSON into MarkerAppearance entries.
        List<GraphPanelCommon.MarkerAppearance> defaults =
                MarkerDialogs.EditMarkersDialog.fromJson(GPD.prefs.getProperty("markers_appearance"));
        assertEquals(List.of("Treatment Administered", "Seizure End", "Artifact"),
                defaults.stream().map(m -> m.label).collect(Collectors.toList()));
        assertEquals(new Color(39168), defaults.get(0).color);

        GPD.prefs.setProperty("replay_source_path", datFile(2).toString());
        openMonitor();

        SwingUtilities.invokeLater(() -> c(monitor, "editMarkersMenuItem", JMenuItem.class).doClick());
        JDialog d = TestGPD.awaitDialog("Edit Markers");
        JList<?> markers = TestGPD.find(d, "markerList", JList.class);
        JTextField label = TestGPD.find(d, "labelField", JTextField.class);
        // With entry 0 selected, setting the label renames it to Stimulus. Entry 2 (Artifact) is
        // then removed, and a new entry is added and named Awake.
        TestGPD.onEDT(() -> {
            assertEquals("1: Treatment Administered", markers.getModel().getElementAt(0));
            label.setText("Stimulus");
            markers.setSelectedIndex(2);
            TestGPD.find(d, "removeButton", JButton.class).doClick();
            TestGPD.find(d, "addButton", JButton.class).doClick();
            label.setText("Awake");
        });
        // Queued because the color button opens a modal chooser.
        SwingUtilities.invokeLater(() -> TestGPD.find(d, "colorButton", JButton.class).doClick());
        JDialog chooser = TestGPD.awaitDialog("Marker Color");
        TestGPD.onEDT(() -> {
            // 0x123456 is stored as 1193046 in the JSON below; the untouched entries keep 39168
            // and 26214.
            TestGPD.first(chooser, JColorChooser.class).setColor(new Color(0x123456));
            TestGPD.button(chooser, "OK").doClick();
        });
        TestGPD.onEDT(() -> TestGPD.find(d, "okButton", JButton.class).doClick());
        TestGPD.onEDT(() -> { }); // the menu item's action, once the dialog has returned
        String json = GPD.prefs.getProperty("markers_appearance");
        assertEquals("[{\"color\":39168,\"label\":\"Stimulus\"},{\"color\":26214,\"label\":\"Seizure End\"},"
                + "{\"color\":1193046,\"label\":\"Awake\"}]", json);

        SwingUtilities.invokeLater(() -> c(monitor, "editMarkersMenuItem", JMenuItem.class).doClick());
        // The same dialog object is shown again, so d still refers to it.
        TestGPD.awaitDialog("Edit Markers");
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "removeButton", JButton.class).doClick();
            TestGPD.find(d, "cancelButton", JButton.class).doClick();
        });
        TestGPD.onEDT(() -> { });
        assertEquals(json, GPD.prefs.getProperty("markers_appearance"), "cancel keeps the markers");
        click("closeButton");
    }

    // channel type, scales and seconds per screen; the default scales; all kept in the preferences on close
    @Test
    void displayControlsAreKeptInThePreferences() throws Exception {
        GPD.prefs.setProperty("replay_source_path", datFile(2).toString());
        // Keeps collection stopped while the display controls are changed.
        GPD.prefs.setProperty("monitoring_autostart_collecting", "false");
        openMonitor();
        JComboBox<?> type3 = c(monitor, "channel3TypeCombo", JComboBox.class);
        JComboBox<?> scale3 = c(monitor, "channel3ScaleCombo", JComboBox.class);
        TestGPD.onEDT(() -> {
            // Channel 3 starts as EMG with scale 800; choosing EEG3 also switches channel 4 and
            // swaps in the EEG scale list, which starts at 20.
            assertEquals("EMG", type3.getSelectedItem());
            assertEquals(800, scale3.getSelectedItem());
            type3.setSelectedItem("EEG3");
            assertEquals("EEG4", c(monitor, "channel4TypeCombo", JComboBox.class).getSelectedItem(), "channels 3 and 4 switch together");
            assertEquals(20, scale3.getItemAt(0), "EEG scales x1");
            scale3.setSelectedItem(100);
            c(monitor, "channel2EnabledCheckBox", JCheckBox.class).doClick();
            // Unticking channel 2 disables its scale choice and saves it as false.
            assertFalse(c(monitor, "channel2ScaleCombo", JComboBox.class).isEnabled());
            c(monitor, "horzScaleCombo", JComboBox.class).setSelectedItem("10");
        });
        click("closeButton");
        assertEquals("true, false, true, true", GPD.prefs.getProperty("monitoring_channels_enabled"));
        assertEquals("1,1,1,1", GPD.prefs.getProperty("monitoring_channel_scale_factor"));
        // The first value is the 100 chosen for channel 3; the remaining values keep their
        // defaults.
        assertEquals("100,200,800,800", GPD.prefs.getProperty("monitoring_channel34_scales"));
        assertEquals("10", GPD.prefs.getProperty("monitoring_horizontal_scale"));

        // The combos found before the first close still show the kept values, so the window reuses
        // the same components.
        openMonitor();
        TestGPD.onEDT(() -> {
            assertEquals("EEG3", type3.getSelectedItem());
            assertEquals(100, scale3.getSelectedItem());
            assertEquals("10", c(monitor, "horzScaleCombo", JComboBox.class).getSelectedItem());
        });
        // The default button resets the scale factors to 1,1,10,10 but leaves the channel 3/4
        // scales as they were.
        click("channelDefaultButton");
        click("closeButton");
        assertEquals("1,1,10,10", GPD.prefs.getProperty("monitoring_channel_scale_factor"));
        assertEquals("100,200,800,800", GPD.prefs.getProperty("monitoring_channel34_scales"));
    }

    // a port that can't be opened is reported; a port chosen from the COM Port menu is kept and opened
    @Test
    void comPortIsChosenFromTheMenu() throws Exception {
        // A path that doesn't exist, so opening the data source fails and Start/Stop stays
        // disabled.
        GPD.prefs.setProperty("thymatron_com_port", dir.resolve("no-such-port").toString());
        TestGPD.onEDT(() -> GPD.driver.collectTreatment(GPD.directoryPaths.get("temp-dir"), false, results));
        assertEquals("Error initializing Thymatron data source", TestGPD.message("Data Source Init Error"));
        monitor = TestGPD.showingFrame("collectingLabel");
        assertFalse(c(monitor, "startStopButton", JButton.class).isEnabled());

        JMenu ports = c(monitor, "comPortMenu", JMenu.class);
        List<JRadioButtonMenuItem> items = new ArrayList<>();
        for (Component m : ports.getMenuComponents())
            if (m instanceof JRadioButtonMenuItem)
                items.add((JRadioButtonMenuItem) m);
        // The COM Port menu lists the machine's serial ports; this test needs at least one.
        assertFalse(items.isEmpty(), "this machine has a serial port (ttyS0)");
        TestGPD.onEDT(() -> items.get(0).doClick());
        // The preference keeps the system port name, and the full-name preference keeps the menu
        // item's text.
        assertEquals(com.fazecast.jSerialComm.SerialPort.getCommPorts()[0].getSystemPortName(), GPD.prefs.getProperty("thymatron_com_port"));
        assertEquals(items.get(0).getText(), GPD.prefs.getProperty("thymatron_com_port_full_name"));
        assertTrue(c(monitor, "startStopButton", JButton.class).isEnabled());
        click("closeButton");
        // Closing empties the port menu.
        assertEquals(0, ports.getMenuComponentCount());
    }

    // QRSDetector2 on the ECG channel: the R-R interval of a synthetic ECG at known rates, and the delay since the R peak
    @Test
    void heartRateOfASyntheticEcg() {
        for (int bpm : new int[] {50, 75, 120}) {
            // Samples per beat at 200 Hz: 240 at 50 bpm, 160 at 75 and 100 at 120.
            int beat = 60 * 200 / bpm;
            // 20 s of 200 frames a second, 4 channels each: 16000 shorts.
            short[] frames = new short[4 * 200 * 20];
            // Seeded with the rate, so each run produces the same noise.
            java.util.Random noise = new java.util.Random(bpm);
            for (int k = 0; k < frames.length / 4; k++) {
                int b = k % beat; // R at 20 samples into each beat, a T wave 50 samples later
                // A sharp peak at 20 with a small dip at 25, a broad wave at 70, slow baseline
                // drift from the sine, and Gaussian noise.
                double uV = 1000 * Math.exp(-(b - 20) * (b - 20) / 8.0) - 200 * Math.exp(-(b - 25) * (b - 25) / 4.0)
                        + 300 * Math.exp(-(b - 70) * (b - 70) / 80.0) + 150 * Math.sin(k / 100.0) + 20 * noise.nextGaussian();
                // Channel index 3 of each frame carries the ECG.
                frames[4 * k + 3] = (short) (uV * 0.8);
                frames[4 * k] = (short) (400 * noise.nextGaussian()); // EEG1, not read
            }
            QRSDetector2 qrs = new QRSDetector2();
            List<Integer> intervals = new ArrayList<>();
            for (int k = 0; k < frames.length / 4; k += 6) { // 30 ms of frames a call, as collected
                // Reads every fourth short starting at channel 3; a nonzero result is the R-R
                // interval in samples.
                int interval = qrs.detectQRS(frames, 4 * k + 3, 4, Math.min(6, frames.length / 4 - k));
                if (interval != 0) {
                    intervals.add(interval);
                    // The last R peak at or before frame k+5, the call's last frame; for example,
                    // beat 160 and k 180 give peak 180 and a delay of 6.
                    int lastR = (k + 5 - 20) / beat * beat + 20;
                    assertEquals(k + 6 - lastR, qrs.getLastQRSDelay(), 2, "samples since the R peak");
                }
            }
            // At least the beats of 17 s, allowing 3 s to learn; at 75 bpm that is 21 intervals.
            assertTrue(intervals.size() >= (20 - 3) * bpm / 60, bpm + " bpm, 2 s to learn: " + intervals);
            for (int interval : intervals)
                assertEquals(beat, interval, 1, bpm + " bpm: " + intervals);
            qrs.reset();
            // After reset, 2000 flat frames must produce no interval.
            assertEquals(0, qrs.detectQRS(new short[4 * 2000], 3, 4, 2000), "no beat in a flat line");
        }
    }

    // a recorded stream of the device as hex text, rebuilt by hexToBin and read by testSC2; a bad CRC is refused
    @Test
    void recordedStreamIsRebuiltAndParsedByTheCommandLineTools() throws Exception {
        ThymatronStandIn stand = new ThymatronStandIn(2, 60, "LOW 0.5");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stand.writeStream(stream, false);
        byte[] bytes = stream.toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        Path txt = Files.writeString(dir.resolve("stream.txt"), hex);
        Path bin = dir.resolve("stream.bin");

        assertEquals(bytes.length + " bytes written to " + bin + "\n", TestGPD.cli(0, "hexToBin", txt.toString(), bin.toString()));
        assertArrayEquals(bytes, Files.readAllBytes(bin));
        String log = TestGPD.cli(0, "testSC2", bin.toString());
        assertTrue(log.contains("Calibration coefficients received: 1.05 0.95 1.02 0.98"), log);
        assertTrue(log.contains("Source name received: |" + ThymatronStandIn.DEVICE_NAME + "|"), log);
        assertTrue(log.contains("Program name received: |LOW 0.5|"), log);
        assertTrue(log.contains("Monitoring status change: 0, 0") && log.contains("Monitoring status change: 2, 0"), log);
        assertTrue(log.contains("AUTOUPLOAD_COLLECTED: " + stand.treatmentRecord().length + " bytes"), log);
        // 2 s at 200 frames plus 5 zero frames makes 405 frames; times 4 channels that is 1620
        // samples.
        assertTrue(log.contains((2 * 200 + 5) * 4 + " samples retrieved"), log);

        // Flipping the lowest bit of the last byte breaks the CRC. The tool still exits with 0 but
        // logs the error and collects no upload.
        bytes[bytes.length - 1] ^= 1;
        Files.write(bin, bytes);
        log = TestGPD.cli(0, "testSC2", bin.toString());
        assertTrue(log.contains("CRC error") && !log.contains("AUTOUPLOAD_COLLECTED"), log);
    }

    // a device with no program selected uploads a program record of no items; the records after it are read
    @Test
    void uploadWithAnEmptyRecordIsCollected() throws Exception {
        // An empty program name gives a program record with no items.
        ThymatronStandIn stand = new ThymatronStandIn(2, 60, "");
        Path bin = dir.resolve("stream.bin");
        try (OutputStream out = Files.newOutputStream(bin)) {
            stand.writeStream(out, false);
        }
        String log = TestGPD.cli(0, "testSC2", bin.toString());
        assertTrue(log.contains("AUTOUPLOAD_COLLECTED: " + stand.treatmentRecord().length + " bytes"), log);
    }

}
