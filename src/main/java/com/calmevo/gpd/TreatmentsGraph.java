/*
 * Shows a dialog that charts, across treatments ordered by date-time, every chosen field whose
 * value reads as a non-negative number with an optional unit. displayScreen copies its inputs and
 * calls createGraphPanel, which first runs winnowTreatmentFields to fill the per-treatment value
 * map and the unit map. It then builds unique column keys and adds one dataset, range axis and
 * renderer per plottable field to a single CategoryPlot. After setVisible(true) returns, the chart
 * and all per-call state are cleared. The button listener hides the dialog for close or configure,
 * or exports the chart as a PNG.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/*
 * Displays the numeric fields of a list of treatments as a line graph
 */
public class TreatmentsGraph implements ActionListener,AnalysisScreen {

    private JDialog graphDialog;
    private JPanel graphPanel;
    private ChartPanel chartPanel;
    private JButton configureButton;
    private JButton closeButton;
    private JButton exportButton;
    
    /**
     * Reset to false before each display and set to true only by the configure button;
     * displayScreen returns it.
     */
    private boolean configureClicked;
    
    private List<Treatment> treatments;
    private List<String> fieldNames;
    /**
     * Holds only treatments that yielded at least one numeric value; getDataset skips treatments
     * missing from it.
     */
    private Map<Treatment,Map<String,Double>> treatmentFieldValueMap;
    /**
     * A key is present once any treatment had a numeric value for that field; the value is null
     * when no unit text followed the number.
     */
    private Map<String,String> unitMap;
    /**
     * Parallel to the sorted treatments list, so index i labels treatments.get(i).
     */
    private List<String> columnKeys;
    private GpdDAO dao;

    /**
     * Static and compiled on first use, so every instance shares one Pattern.
     */
    private static Pattern fieldValuePattern;
    
    /**
     * Created on the first export and then reused, so later saves start in the directory the
     * chooser last used.
     */
    private JFileChooser fileChooser;

    
    /**
     * If any step throws, the exception is only logged, and the assignments after it, including
     * dao, are skipped.
     */
    TreatmentsGraph(GpdDAO dao) {
        try {
            FormModel formModel = FormLoader.load( "com/calmevo/gpd/TreatmentsGraph.jfd" );
            FormCreator creator = new FormCreator( formModel );
            graphDialog = creator.createDialog( null );

            graphPanel = creator.getPanel( "graphPanel" );
            configureButton = creator.getButton( "configureButton" );
            closeButton = creator.getButton( "closeButton" );
            exportButton = creator.getButton("exportButton");
            
            configureButton.addActionListener(this);
            closeButton.addActionListener(this);
            exportButton.addActionListener(this);
            
            graphDialog.setSize( 850,595 );
            graphDialog.setLocationRelativeTo( null );
            graphDialog.setIconImage(GUIUtils.getGpdIcon(0,0).getImage());
            
            this.dao = dao;
            
        } catch (Exception ex) {
            Utils.logger.log(Level.WARNING,"TreatmentsGraph()",ex);
        }
    }

    //Return true if the configure button was clicked, false if the close button was clicked or the analysis screen was just closed.
    public boolean displayScreen(List<Treatment> treatments, List<String> fieldNames) {
        
        // The copies let sorting and the removal below leave the caller's lists unchanged.
        this.treatments = new ArrayList<>(treatments);
        this.fieldNames = new ArrayList<>(fieldNames);
        this.fieldNames.remove("TREATMENT DATE"); //remove implicit field
        
        createGraphPanel();

        //need to call rquestFocusInWindow() after displaying the dialog, so place it on foucs in event queue
        configureClicked = false;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                graphPanel.requestFocusInWindow();
            }
        });
        
        graphDialog.setVisible(true);

        // Removing the chart here means the next call starts with an empty graphPanel.
        if (chartPanel != null) {
            graphPanel.remove(chartPanel);
            chartPanel = null;
        }
        
        this.treatments = null;
        this.fieldNames = null;
        treatmentFieldValueMap = null;
        unitMap = null;
        columnKeys = null;
        
        return configureClicked;
    }

    public String getScreenName() {
        return "graph";
    }

    public boolean dataModified() {
        return false;
    }

    private void createGraphPanel() {
        
        winnowTreatmentFields();

        //sort treatments by treatment date
        Collections.sort(treatments,Treatment.getDateTimeComparator());
        
        //Column keys must be unique, so treatments with the same date-time
        //get a counter appended (e.g. "#2")
        columnKeys = new ArrayList<>(treatments.size()); //column keys in the same order as the treatments
        // Starts at 2 because the first occurrence keeps the plain key. With three treatments at
        // time T, the keys become "T", "T #2" and "T #3". A new time resets the counter. Only
        // neighbouring keys are compared, which relies on the sort above.
        int duplicateCntr = 2;
        String previousKey = null;
        
        for (Treatment t : treatments ) {
            String key = Utils.formatDateTime(t.getTreatmentTime());
            
            if (key.equals(previousKey)) {
                //dup for graph purposes
                columnKeys.add(Utils.fmt("%s #%d",key,duplicateCntr++));
            } else {
                columnKeys.add(key);
                duplicateCntr=2; //counter for next dup
                previousKey = key;
            }
        }
        
        //graph each field as its own line, each with its own range axis
        JFreeChart chart = null;
        CategoryPlot plot = null;
        LineAndShapeRenderer renderer;

        int plotIdx = 0;
        
        // plotIdx advances only for fields that are plotted, so dataset, axis and renderer indexes
        // stay contiguous from 0.
        for (String field : fieldNames) {
            // containsKey is used instead of get because a field with numbers but no unit maps to
            // null.
            if (!unitMap.containsKey(field)) { //skip fields that don't have an appropriate numeric value
                continue;
            }
            
            CategoryDataset dataset = getDataset(field);
            if (chart == null) {
                // The first plottable field becomes dataset 0 on the default axis; the arguments
                // turn the legend and tooltips on and URLs off.
                chart = ChartFactory.createLineChart(null, "Treatment Date", getFieldAxisLabel(field), dataset, PlotOrientation.VERTICAL, true,true,false);
                plot = (CategoryPlot) chart.getPlot();
                renderer = (LineAndShapeRenderer) plot.getRenderer();
                renderer.setBaseShapesVisible(true);
                CategoryAxis domainAxis = plot.getDomainAxis();
                domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
                
                
            } else {
                // Each later field gets a range axis at the same index as its dataset, so fields
                // with different magnitudes keep separate scales.
                NumberAxis axis = new NumberAxis(getFieldAxisLabel(field));
                plot.setRangeAxis(plotIdx, axis);
                plot.setDataset(plotIdx, dataset);
                plot.mapDatasetToRangeAxis(plotIdx, plotIdx);

                renderer = new LineAndShapeRenderer();
                plot.setRenderer(plotIdx, renderer);
                // A new renderer has no tooltip generator, unlike the one ChartFactory set up, so
                // one is added here.
                renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
            }
            
            plotIdx++;
        }
        
        if (chart != null) {
            chartPanel = new ChartPanel(chart);
            graphPanel.add(chartPanel);
        } else {
            // The dialog still opens, just without a chart, and export will then report that there
            // is nothing to export.
            JOptionPane.showMessageDialog(graphDialog, "There was no valid data to graph", "No Valid Data", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * For example, a field "WEIGHT" with unit "kg" gives "WEIGHT (kg)". A null or empty unit gives
     * the bare field name.
     */
    private String getFieldAxisLabel(String field) {
        String unit = unitMap.get(field);
        if (unit == null || unit.isEmpty()) {
            return field;
        }
        return Utils.fmt("%s (%s)", field,unit);
    }

    /*
     * We create a dataset for each field with one series of one value per treatments
     * Just the values for that field
     */
    private CategoryDataset getDataset(String field) {
        // One row per dataset, with one column per treatment that has any numeric value.
        String rowKey = field; //the row key is the field name
                
        DefaultCategoryDataset dataset = new DefaultCategoryDataset( );
        
        for (int i=0; i<treatments.size(); i++) {
            Map<String, Double> fieldValMap = treatmentFieldValueMap.get(treatments.get(i));
            if (fieldValMap != null) {
                // A treatment with values for other fields but not this one adds a null value,
                // which leaves a gap in this line.
                dataset.addValue( fieldValMap.get(field) , rowKey,  columnKeys.get(i));
            }
        }
        return dataset;
    }
    
    /**
     * Fills treatmentFieldValueMap and unitMap from each treatment's parsed info text, keeping
     * only single-line values that match the pattern.
     */
    private void winnowTreatmentFields() {

        //Map each treatment to a map of field-to-value pairs. Field-to-valuePair map is specific to the treatment.
        treatmentFieldValueMap = new HashMap<>();
        unitMap = new HashMap<>();

        if (fieldValuePattern == null) {
            //treatment field value is a non-negative integer or decimal with an optional unit of measurement
            fieldValuePattern = Pattern.compile( "(\\d+(?:\\.\\d+)?)\\s*(\\S.*)?" );
        }
        
        // A single map is reused and refilled for each treatment.
        Map<String,String> fieldData = new HashMap<>();

        for (Treatment t : treatments) {
            Map<String,Double> fieldValMap = new HashMap<>();
            
            Text.parseFields(t.info, fieldData);
            // Adds the implicit fields so they can be looked up like parsed ones. TREATMENT DATE
            // was already removed from fieldNames, so only TREATMENT COUNTER can be plotted from
            // these.
            fieldData.put("TREATMENT DATE", Utils.formatDateTime(t.getTreatmentTime()));
            fieldData.put("TREATMENT COUNTER", t.treatmentId.toString());

            for (String field : fieldNames) {
                String val = fieldData.get(field);
                
                if (val == null || val.length() == 0 || val.indexOf('\n') != -1) continue; //multi-line value or no field, skip
                
                Matcher m = fieldValuePattern.matcher(val);
                
                if (m.matches()) {
                    Double d = Double.valueOf(m.group(1));
                    String unit = m.group(2);
                    fieldValMap.put(field, d);
                    //keep the first non-empty unit found for the field
                    String prevUnit = unitMap.get(field);
                    // A later unit replaces the stored one only while the stored one is null or
                    // empty, so the first unit seen for a field wins. Units on other treatments
                    // that differ are ignored.
                    if (prevUnit == null || prevUnit.length() == 0) {
                        unitMap.put(field, unit);
                    }
                }
            }
            
            if (!fieldValMap.isEmpty()) {
                treatmentFieldValueMap.put(t, fieldValMap);
            }
    
        }
    }
    
    /**
     * Hiding the dialog ends the setVisible(true) call in displayScreen, which then cleans up and
     * returns configureClicked.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if (source == closeButton) {
            graphDialog.setVisible(false);
        } else if (source == configureButton) {
            configureClicked = true;
            graphDialog.setVisible(false);
        } else if (source == exportButton) {
            if (chartPanel == null) {
                JOptionPane.showMessageDialog(graphDialog, "There is no graph to export");
                return;
            }
            
            if (fileChooser == null) {
                fileChooser = new JFileChooser();
            }
            
            if (fileChooser.showSaveDialog(graphDialog) == JFileChooser.APPROVE_OPTION) {
                Path savePath = fileChooser.getSelectedFile().toPath();
                
                String name = savePath.getFileName().toString();
                // The extension check ignores case, so "graph" becomes "graph.png" while
                // "Graph.PNG" is kept as is.
                if (!StringUtils.endsWithIgnoreCase(name,".png")) {
                    savePath = savePath.resolveSibling(name + ".png");
                }

                try {
                    // The image is 1.5 times the on-screen panel size, for example an 800×500
                    // panel gives a 1200×750 PNG.
                    ChartUtilities.saveChartAsPNG(savePath.toFile(), chartPanel.getChart(), (int)(chartPanel.getWidth() * 1.5), (int)(chartPanel.getHeight() * 1.5));
                    JOptionPane.showMessageDialog(graphPanel, "Graph exported as " + savePath.getFileName());
                    
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog(graphDialog, "Error exporting graph:\n\n" +ioe.getMessage(),"Export Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }    
}
