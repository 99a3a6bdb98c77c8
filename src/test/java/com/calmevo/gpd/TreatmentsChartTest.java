/*
 * Drives the Treatments Chart through the Treatment List window the way a user would, with clicks
 * run on the Swing event thread and modal dialogs answered from the test thread. Each test saves
 * treatments for one patient, opens the window with open, and picks treatments and fields with
 * chooseTreatmentsAndFields. It then reads the chart's JTable through cells. The tests cover the
 * field chooser's add, move up and remove, CSV export, editing treatment and patient info from the
 * chart, field configurations kept in GPD.prefs, and printing. For printing, FilePrinter supplies
 * the default print service, so the PostScript lands in a file in the test's folder.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Container;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Treatments Chart and its field chooser, reached from the Treatment List's Analysis menu as a user does
class TreatmentsChartTest {
    /**
     * JUnit gives each test a fresh folder, which setUp hands to TestGPD.setUp; the exported CSV
     * and the printed PostScript are written into it.
     */
    @TempDir Path dir;
    Patient patient;
    JFrame frame;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        // The patient's info starts with "PATIENT ID: 77", which the printed header in
        // chartIsPrintedWithThePatientHeader is checked for.
        patient = TestGPD.patient("nurse", "Ann Lee", "PATIENT ID: 77\n");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Clearing the stream makes FilePrinter report no default printer again, so one test's
        // stream never receives a later test's print.
        FilePrinter.out = null;
        TestGPD.tearDown();
    }

    /**
     * day is the day of the treatment's date; the assertions show day 10 as "2026-03-10 09:00".
     */
    Treatment treatment(String info, int day, String... data) throws Exception {
        return TestGPD.treatment(patient, info, day, data);
    }

    void open() throws Exception {
        TestGPD.onEDT(() -> GPD.showTreatmentWindow(patient));
        // Keeps the showing frame found by its returnButton; the menu items, treatmentList and
        // infoArea are looked up in it.
        frame = TestGPD.showingFrame("returnButton");
    }

    // For a job that opens a modal dialog: click now, answer the dialog from this thread
    static void clickLater(Container root, String name) {
        // Only doClick is deferred: the button is looked up at once on the calling thread, so the
        // name must already resolve when clickLater is called.
        SwingUtilities.invokeLater(TestGPD.find(root, name, AbstractButton.class)::doClick);
    }

    static void click(Container root, String name) throws Exception {
        // Both the lookup and the click run through TestGPD.onEDT, unlike clickLater, whose lookup
        // runs on the caller.
        TestGPD.onEDT(() -> TestGPD.find(root, name, AbstractButton.class).doClick());
    }

    // Analysis -> Treatments Chart: all treatments, and these fields added to the chooser's selection
    static JDialog chooseTreatmentsAndFields(String... fields) throws Exception {
        // The Choose Treatments dialog is accepted as it opens, without changing its selection.
        click(TestGPD.awaitDialog("Choose Treatments"), "proceedButton");
        JDialog chooser = TestGPD.awaitDialog("Choose Treatment Fields");
        // Fields are selected and added one by one, in argument order, so the selected list grows
        // in that order after what it starts with; in these tests it starts with TREATMENT DATE.
        TestGPD.onEDT(() -> {
            JList<?> available = TestGPD.find(chooser, "availableFieldList", JList.class);
            for (String f : fields) {
                available.setSelectedValue(f, false);
                TestGPD.find(chooser, "addFieldButton", JButton.class).doClick();
            }
        });
        return chooser;
    }

    /**
     * Column names form the first row, then each row's values as getValueAt gives them, so one
     * assertEquals checks column order and cells together; call it on the event thread.
     */
    static List<List<Object>> cells(JTable table) {
        List<List<Object>> rows = new ArrayList<>();
        List<Object> header = new ArrayList<>();
        for (int c = 0; c < table.getColumnCount(); c++)
            header.add(table.getColumnName(c));
        rows.add(header);
        for (int r = 0; r < table.getRowCount(); r++) {
            List<Object> row = new ArrayList<>();
            for (int c = 0; c < table.getColumnCount(); c++)
                row.add(table.getValueAt(r, c));
            rows.add(row);
        }
        return rows;
    }

    // the chosen fields of the chosen treatments, exported as CSV (add, move up, remove)
    @Test
    void chartShowsTheChosenFieldsAndExportsThemAsCSV() throws Exception {
        treatment("CHARGE: 50 %\nIMPEDANCE: 1200 ohm\nNOTES: first", 10);
        treatment("CHARGE: 75 %\nNOTES: second", 12);
        open();
        clickLater(frame, "tableMenuItem");
        JDialog chooser = chooseTreatmentsAndFields("NOTES", "IMPEDANCE", "CHARGE");
        // Worked example: the selected list is TREATMENT DATE, NOTES, IMPEDANCE, CHARGE; moving
        // index 3 up gives TREATMENT DATE, NOTES, CHARGE, IMPEDANCE, and removing index 3 then
        // drops IMPEDANCE, leaving the three columns asserted below.
        TestGPD.onEDT(() -> {
            JList<?> selected = TestGPD.find(chooser, "selectedFieldList", JList.class);
            selected.setSelectedIndex(3);
            TestGPD.find(chooser, "moveUpButton", JButton.class).doClick();
            selected.setSelectedIndex(3);
            TestGPD.find(chooser, "removeButton", JButton.class).doClick();
        });
        clickLater(chooser, "okButton");
        JDialog chart = TestGPD.awaitDialog("Treatments Chart");
        // The "%" unit is gone from the CHARGE cells, and IMPEDANCE is absent though the first
        // treatment has it.
        TestGPD.onEDT(() -> assertEquals(List.of(
                List.of("TREATMENT DATE", "NOTES", "CHARGE"),
                List.of("2026-03-10 09:00", "first", "50"),
                List.of("2026-03-12 09:00", "second", "75")), cells(TestGPD.find(chart, "chartTable", JTable.class))));

        clickLater(chart, "exportMenuItem");
        // The file is chosen without an extension; the message and the file read back show ".csv"
        // being added.
        TreatmentListTest.choose("Save", dir.resolve("chart").toFile());
        assertEquals("Treatment chart data saved as chart.csv", TestGPD.message("Message"));
        // Here the CSV columns come in alphabetical order, not in the table's order.
        assertEquals(List.of("CHARGE,NOTES,TREATMENT DATE", "50,first,2026-03-10 09:00", "75,second,2026-03-12 09:00"),
                Files.readAllLines(dir.resolve("chart.csv")));
        click(chart, "closeButton");
        assertFalse(chart.isShowing());
    }

    // treatment and patient info edited from the chart are saved, and the chart shows the edit
    @Test
    void infoEditedInTheChartIsSaved() throws Exception {
        Treatment t = treatment("CHARGE: 50 %", 10);
        open();
        // The treatment is selected in the window too, so that the window's infoArea, checked
        // after the chart closes, shows this treatment.
        TestGPD.onEDT(() -> TestGPD.find(frame, "treatmentList", JList.class).setSelectedIndex(0));
        clickLater(frame, "tableMenuItem");
        clickLater(chooseTreatmentsAndFields("CHARGE"), "okButton");
        JDialog chart = TestGPD.awaitDialog("Treatments Chart");
        JTable table = TestGPD.find(chart, "chartTable", JTable.class);
        // No table row is selected yet, so the info button only reports that.
        clickLater(chart, "treatmentInfoButton");
        assertEquals("No treatment selected.", TestGPD.message("Message"));

        TestGPD.onEDT(() -> table.setRowSelectionInterval(0, 0));
        clickLater(chart, "treatmentInfoButton");
        JDialog info = TestGPD.awaitDialog("Treatment Info");
        TestGPD.onEDT(() -> {
            TestGPD.find(info, "infoArea", JTextArea.class).setText("CHARGE: 60 %");
            TestGPD.find(info, "saveButton", JButton.class).doClick();
        });
        // Column 1 is CHARGE, after TREATMENT DATE: the table shows the saved edit without its
        // unit, while the stored info keeps the full text.
        TestGPD.onEDT(() -> assertEquals("60", table.getValueAt(0, 1)));
        assertEquals("CHARGE: 60 %", GPD.dao.getTreatment(t.treatmentId).info);

        clickLater(chart, "patientInfoButton");
        JDialog patientInfo = TestGPD.awaitDialog("Patient Info");
        // The patient's info is edited the same way; the patient is then read back from GPD.dao to
        // see it stored.
        TestGPD.onEDT(() -> TestGPD.find(patientInfo, "infoArea", JTextArea.class).setText("PATIENT ID: 78\n"));
        clickLater(patientInfo, "saveButton");
        assertEquals("Patient Info Saved", TestGPD.message("Message"));
        assertEquals("PATIENT ID: 78\n", GPD.dao.getPatient(patient.patientId).info);
        click(chart, "closeButton");
        TestGPD.onEDT(() -> assertEquals("CHARGE: 60 %", TestGPD.find(frame, "infoArea", JTextArea.class).getText()));
    }

    // the saved "print" configuration on all treatments at once, its Configure looping back to the selection;
    // without a saved configuration, only a message
    @Test
    void printableChartUsesTheSavedConfiguration() throws Exception {
        treatment("CHARGE: 50 %\nNOTES: a", 10);
        treatment("CHARGE: 75 %\nNOTES: b", 12);
        open();
        clickLater(frame, "printableTableMenuItem");
        assertTrue(TestGPD.message("Message").contains("under the name \"PRINT\""));

        // The key is built by sanitizeConfigName from the name "print"; the value lists field
        // names joined by colons, in the order the columns take.
        GPD.prefs.setProperty(ChooseTreatmentFields.sanitizeConfigName("print"), "CHARGE:TREATMENT DATE");
        clickLater(frame, "printableTableMenuItem");
        JDialog chart = TestGPD.awaitDialog("Treatments Chart");
        // Unlike the chart from tableMenuItem, these rows come newest first: day 12 before day 10.
        TestGPD.onEDT(() -> assertEquals(List.of(
                List.of("CHARGE", "TREATMENT DATE"),
                List.of("75", "2026-03-12 09:00"),
                List.of("50", "2026-03-10 09:00")), cells(TestGPD.find(chart, "chartTable", JTable.class))));
        clickLater(chart, "configureButton");
        JDialog choose = TestGPD.awaitDialog("Choose Treatments");
        // Configure reopens Choose Treatments with both treatments already selected.
        TestGPD.onEDT(() -> assertEquals(2, TestGPD.find(choose, "treatmentList", JList.class).getSelectedIndices().length));
        click(choose, "cancelButton");
    }

    // configurations saved, loaded and removed by name (any case); the default one by its own buttons
    @Test
    void fieldConfigurationsAreSavedLoadedAndRemovedByName() throws Exception {
        treatment("CHARGE: 50 %\nNOTES: a", 10);
        open();
        clickLater(frame, "tableMenuItem");
        JDialog chooser = chooseTreatmentsAndFields("NOTES");
        JList<?> selected = TestGPD.find(chooser, "selectedFieldList", JList.class);
        clickLater(chooser, "loadDefaultButton");
        assertEquals("No default configuration has yet been saved.", TestGPD.message("Default Config"));
        clickLater(chooser, "makeDefaultButton");
        assertEquals("Default configuration saved.", TestGPD.message("Message"));
        // The default is stored under fieldConfigs.default as the selected fields joined by
        // colons, TREATMENT DATE first, since the chooser had it before NOTES was added.
        assertEquals("TREATMENT DATE:NOTES", GPD.prefs.getProperty("fieldConfigs.default"));

        clickLater(chooser, "configurationsButton");
        JDialog configs = TestGPD.awaitDialog("Field Configurations");
        JTextField name = TestGPD.find(configs, "configField", JTextField.class);
        JList<?> list = TestGPD.find(configs, "configsList", JList.class);
        TestGPD.onEDT(() -> name.setText("notes!"));
        clickLater(configs, "saveButton");
        // "notes!" is refused; the message begins with the rule about blank names.
        assertTrue(TestGPD.message("Config Name").startsWith("A configuration name cannot be blank"));
        TestGPD.onEDT(() -> name.setText("Weekly Review"));
        clickLater(configs, "saveButton");
        assertEquals("Current selected field configuration saved.", TestGPD.message("Message"));
        // "Weekly Review" is stored as fieldConfigs.weekly_review: lower case, the space turned
        // into an underscore.
        assertEquals("TREATMENT DATE:NOTES", GPD.prefs.getProperty("fieldConfigs.weekly_review"));
        click(configs, "closeButton");

        // NOTES is taken out of the selection here, so the load below has something to restore.
        TestGPD.onEDT(() -> {
            selected.setSelectedIndex(1);
            TestGPD.find(chooser, "removeButton", JButton.class).doClick();
        });
        clickLater(chooser, "configurationsButton");
        // name and list from the first opening are used again, so the chooser must show the same
        // dialog and components each time.
        TestGPD.awaitDialog("Field Configurations");
        TestGPD.onEDT(() -> {
            // Names are listed in upper case.
            assertEquals(List.of("DEFAULT", "WEEKLY REVIEW"), List.of(((DefaultListModel<?>) list.getModel()).toArray()));
            list.setSelectedIndex(1);
            TestGPD.find(configs, "loadButton", JButton.class).doClick();
        });
        TestGPD.onEDT(() -> assertEquals(List.of("TREATMENT DATE", "NOTES"), List.of(((DefaultListModel<?>) selected.getModel()).toArray())));

        clickLater(chooser, "configurationsButton");
        TestGPD.awaitDialog("Field Configurations");
        TestGPD.onEDT(() -> {
            // Removal takes the typed name in lower case and still finds the configuration saved
            // as "Weekly Review".
            name.setText("weekly review");
            TestGPD.find(configs, "removeButton", JButton.class).doClick();
            assertEquals(List.of("DEFAULT"), List.of(((DefaultListModel<?>) list.getModel()).toArray()));
        });
        assertFalse(GPD.prefs.containsKey("fieldConfigs.weekly_review"));
        // Load uses the field's text, which still names the removed configuration.
        clickLater(configs, "loadButton");
        assertEquals("A configuration with that name does not exist", TestGPD.message("Load Config"));
        click(configs, "closeButton");
        click(chooser, "cancelButton");
    }

    // the printed chart (the silent print after a collection) goes to the default printer, here PostScript
    // into a file; without a "print" or "default" configuration the menu item only explains
    @Test
    void chartIsPrintedWithThePatientHeader() throws Exception {
        List<Treatment> ts = List.of(treatment("CHARGE: 50 %", 10), treatment("CHARGE: 75 %", 12));
        open();
        clickLater(frame, "printChartMenuItem");
        // With neither configuration saved, this dialog explains and OK closes it.
        TestGPD.awaitDialog("No Configurations Saved");
        TestGPD.answer("No Configurations Saved", "OK");

        Path ps = dir.resolve("chart.ps");
        // Assigning FilePrinter.out initializes that class if it is not yet, whose static block
        // registers it as a lookup service, before the default printer is looked up.
        FilePrinter.out = Files.newOutputStream(ps);
        // The test is skipped when the default service found is not a stream service like the one
        // FilePrinter returns.
        assumeTrue(PrintServiceLookup.lookupDefaultPrintService() instanceof StreamPrintService, "a real default printer");
        GPD.prefs.setProperty("include_patient_info", "true");
        // printChart is called directly with the treatments and fields, with no menu or chooser.
        TestGPD.onEDT(() -> new TreatmentsChart(GPD.dao).printChart(ts, List.of("TREATMENT DATE", "CHARGE"), true));
        // Closing the stream flushes the PostScript before the file is read.
        FilePrinter.out.close();
        String out = Files.readString(ps);
        // Two treatments fit on a single page.
        assertEquals(1, StringUtils.countMatches(out, "%%Page: "));
        for (String line : List.of("NAME: Ann Lee", "PATIENT ID: 77", "p. 1")) // PostScript strings are in hex
            assertTrue(out.contains("<" + Hex.encodeHexString(line.getBytes()) + ">"), line);
    }

    // The default printer while FilePrinter.out is set: PostScript into that stream
    static final class FilePrinter extends PrintServiceLookup {
        /**
         * While null there is no default printer; set and cleared by the tests, and shared by
         * every test in this JVM.
         */
        static OutputStream out;

        static {
            // Runs once, when the class is first initialized.
            PrintServiceLookup.registerServiceProvider(new FilePrinter());
        }

        @Override
        public PrintService getDefaultPrintService() {
            // Takes the first factory that turns Printable documents into application/postscript
            // and has its service write into out.
            return out == null ? null : StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                    DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(out);
        }

        @Override
        public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
            // No services are listed by flavor or as multi-document services; FilePrinter only
            // supplies the default.
            return new PrintService[0];
        }

        @Override
        public PrintService[] getPrintServices() {
            return new PrintService[0];
        }

        @Override
        public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
            return new MultiDocPrintService[0];
        }
    }
}
