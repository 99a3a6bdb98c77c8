/*
 * Opens the Treatments Graph for one patient through the Treatment List window's graph menu item
 * and the chooser helpers of TreatmentsChartTest, then reads the JFreeChart plot behind it.
 * chartPanel takes the ChartPanel out of graphPanel, and lines turns each dataset into its axis
 * label followed by column and value pairs, so one assertEquals checks labels, column names and
 * values at once. The tests cover units in axis labels, which values count as numbers, columns for
 * treatments in the same minute, PNG export and the case with nothing to graph.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Treatments Graph, reached from the Treatment List's Analysis menu as a user does
class TreatmentsGraphTest {
    @TempDir Path dir;
    Patient patient;
    JFrame frame;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        patient = TestGPD.patient("nurse", "Ann Lee", "");
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    /**
     * Saves the treatment directly at 09:00 on that day of March 2026 with the given second, so
     * two treatments can share a minute yet keep an order.
     */
    void treatment(String info, int day, int second) throws Exception {
        Treatment t = new Treatment(patient);
        t.info = info;
        t.setTreatmentTime(new LocalDateTime(2026, 3, day, 9, 0, second));
        GPD.dao.saveTreatment(t);
    }

    // Analysis -> Treatments Graph of all treatments and these fields
    JDialog graph(String... fields) throws Exception {
        TestGPD.onEDT(() -> GPD.showTreatmentWindow(patient));
        frame = TestGPD.showingFrame("returnButton");
        TreatmentsChartTest.clickLater(frame, "graphMenuItem");
        // The chooser is accepted at once with okButton.
        TreatmentsChartTest.clickLater(TreatmentsChartTest.chooseTreatmentsAndFields(fields), "okButton");
        return TestGPD.awaitDialog("Treatments Graph");
    }

    static ChartPanel chartPanel(JDialog graph) {
        JPanel panel = TestGPD.find(graph, "graphPanel", JPanel.class);
        // Null when graphPanel has no child, as after Configure is cancelled.
        return panel.getComponentCount() == 0 ? null : (ChartPanel) panel.getComponent(0);
    }

    // Each graphed field: its axis label, then "column=value" per treatment that has a value
    static List<List<String>> lines(ChartPanel chartPanel) {
        CategoryPlot plot = chartPanel.getChart().getCategoryPlot();
        List<List<String>> lines = new ArrayList<>();
        for (int i = 0; i < plot.getDatasetCount(); i++) {
            // Each field has its own dataset and the range axis at the same index; only row 0 is
            // read, and a column with no value reads as null.
            CategoryDataset d = plot.getDataset(i);
            List<String> line = new ArrayList<>(List.of(plot.getRangeAxis(i).getLabel()));
            for (Object column : d.getColumnKeys())
                line.add(column + "=" + d.getValue(0, d.getColumnIndex((Comparable<?>) column)));
            lines.add(line);
        }
        return lines;
    }

    // a line per numeric field, exported as a PNG half as big again as the graph on screen
    @Test
    void graphOfNumericFieldsIsExportedAsPNG() throws Exception {
        treatment("CHARGE: 50 %\nIMPEDANCE: 1200 ohm", 10, 0);
        treatment("CHARGE: 75 %\nIMPEDANCE: 900 ohm", 12, 0);
        JDialog graph = graph("CHARGE", "IMPEDANCE");
        ChartPanel chartPanel = chartPanel(graph);
        assertEquals(List.of(
                List.of("CHARGE (%)", "2026-03-10 09:00=50.0", "2026-03-12 09:00=75.0"),
                List.of("IMPEDANCE (ohm)", "2026-03-10 09:00=1200.0", "2026-03-12 09:00=900.0")), lines(chartPanel));

        TreatmentsChartTest.clickLater(graph, "exportButton");
        TreatmentListTest.choose("Save", dir.resolve("graph").toFile());
        assertEquals("Graph exported as graph.png", TestGPD.message("Message"));
        BufferedImage png = ImageIO.read(dir.resolve("graph.png").toFile());
        // The image is 1.5 times the panel's size, truncated: a 500 by 270 panel gives a 750 by
        // 405 image.
        assertEquals((int) (chartPanel.getWidth() * 1.5), png.getWidth());
        assertEquals((int) (chartPanel.getHeight() * 1.5), png.getHeight());

        TreatmentsChartTest.clickLater(graph, "configureButton");
        TreatmentsChartTest.click(TestGPD.awaitDialog("Choose Treatments"), "cancelButton");
        // Cancelling Configure leaves graphPanel empty.
        assertNull(chartPanel(graph));
    }

    // Only non-negative numbers, with or without a unit, are graphed, a field only if it has one; treatments in the
    // same minute get their own columns
    @Test
    void onlyNumericValuesAreGraphed() throws Exception {
        treatment("CHARGE: 60\nNOTES: 4 calm\n   and 5 more\nPSI: -3", 10, 30);
        treatment("CHARGE: 50.5 %\nNOTES: calm", 10, 0);
        treatment("CHARGE: n/a\nNOTES: 12", 12, 0);
        // Worked example: on day 10 the treatment at 09:00:00 takes the plain column and the one
        // at 09:00:30 gets "#2". CHARGE is labelled "%" though 60 has no unit, "n/a" and NOTES
        // with words give null, and PSI's only value, -3, is negative, so PSI gets no axis.
        JDialog graph = graph("CHARGE", "NOTES", "PSI");
        assertEquals(List.of(
                List.of("CHARGE (%)", "2026-03-10 09:00=50.5", "2026-03-10 09:00 #2=60.0", "2026-03-12 09:00=null"),
                List.of("NOTES", "2026-03-10 09:00=null", "2026-03-10 09:00 #2=null", "2026-03-12 09:00=12.0")),
                lines(chartPanel(graph)));
    }

    // No numeric field: a message, and nothing to export
    @Test
    void withoutNumericValuesThereIsNoGraph() throws Exception {
        treatment("NOTES: calm", 10, 0);
        TestGPD.onEDT(() -> GPD.showTreatmentWindow(patient));
        frame = TestGPD.showingFrame("returnButton");
        TreatmentsChartTest.clickLater(frame, "graphMenuItem");
        TreatmentsChartTest.clickLater(TreatmentsChartTest.chooseTreatmentsAndFields("NOTES"), "okButton");
        // The message comes before the graph dialog, which still opens with no graph.
        assertEquals("There was no valid data to graph", TestGPD.message("No Valid Data"));
        JDialog graph = TestGPD.awaitDialog("Treatments Graph");
        TreatmentsChartTest.clickLater(graph, "exportButton");
        assertEquals("There is no graph to export", TestGPD.message("Message"));
        TestGPD.onEDT(() -> TestGPD.find(graph, "closeButton", JButton.class).doClick());
    }
}
