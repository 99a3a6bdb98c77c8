/*
 * Runs a live four-channel monitoring window that polls a Thymatron data source and draws the
 * incoming samples as sweeping traces. The source reads a replay file when the replay_source_path
 * preference is set and a serial port otherwise. Samples also go into a ring buffer, which can be
 * saved to a file in the save directory along with any device auto-upload. collectTreatment resets
 * per-session state and starts the source on the Swing event thread, and the Start/Stop button
 * toggles a 40 ms timer whose timerTick pulls samples into the ring buffer, the trace drawing and
 * the ECG beat detector. Traces are drawn into an off-screen image that is copied straight onto
 * the panel, and configureGraphPanel recomputes the layout after each debounced resize or control
 * change. close saves the channel settings to preferences and reports completion through the
 * result handler.
 */
package com.calmevo.gpd;

import com.calmevo.thymatron.DATFile;
import com.calmevo.thymatron.GPDTFile;
import com.calmevo.thymatron.ReplayConnection;
import com.calmevo.thymatron.SerialConnection2;
import com.calmevo.thymatron.ThymatronDataSource;
import com.calmevo.thymatron.analysis.QRSDetector2;
import com.fazecast.jSerialComm.SerialPort;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

/**
 * One instance serves repeated sessions: the constructor builds the window once, each
 * collectTreatment call resets the per-session state, and close tears down the graphics and the
 * port menu so the next session can rebuild them. The instance is its own listener for every
 * button, menu item, combo and both timers, and actionPerformed tells them apart by event source.
 */
public final class MonitoringCollector implements ActionListener, Driver.DriverWatchdog, ComponentListener, GUIUtils.KeyboardActionListener {
    /**
     * Period of the collection timer; timerTick refreshes the status label every sixth tick, so
     * about every 240 ms.
     */
    public static final int POLL_DELAY = 40; // msec
    /**
     * Values of collectionState, shown by updateStatusLabels, which redraws the label only when
     * the state differs from previousCollectionState.
     */
    public static final int COLLECTION_STOPPED = 0;
    public static final int COLLECTION_WAITING = 1;
    public static final int COLLECTION_COLLECTING = 2;
    public static final int COLLECTION_ERROR = 3;

    private static final Color tracePositionColor = new Color(0x5, 0x30, 0x6d);
    private static final Stroke tracePositionStroke = new BasicStroke(4f);

    private ThymatronDataSource dataSource;
    private Map<String, String> dataSourceParams;
    private boolean replay; // true if using replay_source_path Prefs property

    private List<String> comPorts; // list of serial port identifiers corresponding to comPortMenu items
    private List<String> comPortNames; // list of user-friendly names corresponding to comPortMenu items

    private int graphPanelWidth;
    private int graphPanelHeight;
    private int numChannelsEnabled;
    private int channelHeight; // pixels
    /**
     * Indices 0..3 are EEG1, EEG2, channel 3 and channel 4; numChannelsEnabled must equal the
     * number of true entries because configureGraphPanel divides the graph height by it.
     */
    private boolean[] channelEnabled = new boolean[4];
    /**
     * A channel's full-scale value is drawn at its quarter-height grid lines as the +/- labels;
     * for channels 3 and 4 it is taken from channel34Scale according to the active scale factor.
     */
    private int[] channelScale = new int[4]; // microvolts
    private int[] channel34Scale = new int[4]; // channels 3/4 scales: [0..1] for scale factor 1, [2..3] for scale factor 10
    /**
     * Holds 1 or 10; for channels 3 and 4 it is set by the linked type combos, multiplies the
     * scale combo items, and decides the channel type written to GPDT files.
     */
    private int[] channelScaleFactor = new int[4];
    /**
     * Baseline y of each enabled channel; entries of disabled channels keep old values and are not
     * read.
     */
    private int[] channelZeroY = new int[4];
    private int secondsPerScreen;
    /**
     * Counted in frames (one sample of each of the four channels), secondsPerScreen *
     * SAMPLE_FREQUENCY across the graph width.
     */
    private int samplesPerScreen;
    /**
     * Pixels per A/D unit; the calibrated value multiplies in calCoefs and must be recomputed
     * whenever the coefficients change, as readCalCoefsFromDATFile and the COEFS event do.
     */
    private float[] verticalScale = new float[4];
    private float[] calibratedVerticalScale = new float[4];
    /**
     * May be below 1 when more frames than pixels fit on a sweep; drawTraces carries the
     * fractional part in pendingPixelCount.
     */
    private float pixelsPerSample;
    private String[] channelName = new String[4];
    private Rectangle graphArea = new Rectangle();
    private Rectangle labelArea = new Rectangle();
    private Rectangle2D timelineCharSize;
    /**
     * Interleaved frames of the current sweep, samplesPerScreen * 4 long, kept so
     * configureGraphPanel can redraw the traces after a layout change.
     */
    private short[] screenSamples;
    private int currentSamplePos;
    /**
     * Absolute frame number at the left edge of the current sweep; drawTimelines derives the
     * segment and second labels from it.
     */
    private int firstSampleNo;
    /**
     * Width in pixels of 100 frames; drawSamples copies this much fresh background ahead of the
     * trace onto the panel, erasing the previous sweep just ahead of the new one.
     */
    private int emptyZoneSize;

    private FontRenderContext fontRenderContext;
    /**
     * bufferImage is the working image; freshBufferImage is a snapshot of the background with
     * labels and grid but no timelines or traces, used to clear the buffer at each new sweep.
     * panelG2D draws straight onto the panel.
     */
    private BufferedImage bufferImage;
    private BufferedImage freshBufferImage;
    private Graphics2D panelG2D;
    private Graphics2D bufferG2D;

    /**
     * Points per drawPolyline call; each row of the pixel arrays belongs to one channel, and all
     * rows share the same x positions.
     */
    private static int MAX_PIXEL_BATCH_SIZE = 200;
    private int[][] pixelArrayX = new int[4][MAX_PIXEL_BATCH_SIZE];
    private int[][] pixelArrayY = new int[4][MAX_PIXEL_BATCH_SIZE];
    /**
     * End point of the last drawn trace segment; the next batch starts from it, and the position
     * ticks and BPM label are placed relative to it.
     */
    private int lastX;
    private int[] lastY = new int[4];
    /**
     * True while nothing has been drawn on the current sweep; drawTraces then starts at the left
     * edge instead of lastX, and no position ticks are drawn.
     */
    private boolean freshScreen;
    private float pendingPixelCount;

    private Timer resizeTimer;
    /**
     * Set from a resize or show event until the debounce timer fires; timerTick does not fetch
     * samples while it is set.
     */
    private boolean resizing;

    /**
     * Last auto-upload state seen, so the move into AUTOUPLOAD_COLLECTED is detected once and the
     * upload saved once.
     */
    private int autouploadState;
    /**
     * Counts array elements (four per frame) since the session start or the last successful save;
     * when it exceeds MONITORING_BUFFER_SIZE the save code knows the ring has wrapped.
     */
    private int samplesReceived;
    private short[] sampleBuffer = new short[256 * 4 * 2]; //enough for 2 seconds
    private short[] monitoringBuffer;
    private static final int MONITORING_BUFFER_SIZE = 2880000; // ~1 hour of 4 channels at 200 samples / sec
    /**
     * Next write index in the ring; once the ring has wrapped it is also the index of the oldest
     * element.
     */
    private int monitoringBufferWritePos;
    /**
     * Per-channel multipliers, starting from the preferences (default 1) and replaced once from
     * the source or an auto-uploaded .dat file, as tracked by calCoefsLoaded.
     */
    private float[] calCoefs = new float[4];
    private boolean calCoefsLoaded;
    private boolean collecting;

    private Driver.DriverResultHandler resultHandler;
    private boolean autoclose;
    private Path saveDir;
    private List<Path> savedDataFiles;
    private boolean autosaveMonitoringData;
    /**
     * Autostart preference, consumed the first time the resize timer fires in a session.
     */
    private boolean shouldCollect;
    /**
     * 1 selects .gpdt output and 2 selects .mon; with any other value saveMonitoringData writes
     * nothing.
     */
    private int monitoringDataFormat;

    /**
     * Counted in array elements, since timerTick adds the raw sample count, so 2880 means 720
     * four-channel frames between BPM labels.
     */
    public static final int ECG_PRINT_BPM_INTERVAL = 2880;
    /**
     * Index of the fourth channel; beat detection runs only while it is enabled with scale factor
     * 10.
     */
    private static final int ECG_CHANNEL = 3;
    private boolean ecgEnabled;
    private int samplesSinceLastBPM;
    /**
     * Latest beat rate, 0 meaning none; drawBPMMarker shows it and timerTick clears it each
     * interval.
     */
    private int queuedBPM;
    private QRSDetector2 qrsDetector;

    private MonitoringSourceListener sourceListener;

    private Timer collectionTimer;
    private int ticks;
    private int collectionState;
    private int previousCollectionState;
    private int samplesSinceLastStatusUpdate;

    // swing components
    private JFrame frame;
    private JButton closeButton;
    private GraphPanel graphPanel;
    private JMenuItem closeMenuItem;
    private JMenuItem startStopMenuItem;
    private JMenuItem resetCollectionMenuItem;
    private JMenuItem saveMonitoringDataMenuItem;
    private JMenuItem gpdtFormatMenuItem;
    private JMenuItem monFormatMenuItem;
    private JMenuItem editMarkersMenuItem;
    private JMenu comPortMenu;
    /**
     * The same index in comPortMenuItems, comPorts and comPortNames refers to one port, which the
     * port branch of actionPerformed relies on.
     */
    private java.util.List<JRadioButtonMenuItem> comPortMenuItems;
    private ButtonGroup comPortsButtonGroup;
    private JCheckBoxMenuItem autosaveMenuItem;
    private JButton startStopButton;
    private JButton channelDefaultButton;
    private JLabel collectingLabel;
    private JLabel autouploadLabel;
    private JCheckBox[] channelEnabledCheckBoxes;
    private JComboBox[] channelScaleCombos;
    private JComboBox[] channelTypeCombos; // channel3's and channel4's combos
    private JComboBox horzScaleCombo;
    private boolean suppressChannelActionEvents; // to avoid processing action events we programmatically trigger
    private java.util.List<GraphPanelCommon.MarkerAppearance> markersAppearance;
    private List<GraphPanelCommon.Marker> markers = new LinkedList<>();
    private MarkerDialogs.EditMarkersDialog editMarkersDialog; // lazily created
    private static int debugState;

    /**
     * Builds the window from the form file, wires every control to this listener, chooses the
     * replay or serial source and creates the timers, but starts nothing. Any exception during
     * setup is logged and leaves the instance partly built.
     */
    MonitoringCollector() {
        try {

        FormModel model = FormLoader.load("com/calmevo/gpd/MonitoringCollector.jfd");
        FormCreator creator = new FormCreator(model);

        frame = (JFrame) creator.createWindow(null);

        graphPanel = new GraphPanel();
        creator.getPanel("graphPanel").add(graphPanel);

        closeMenuItem = creator.getMenuItem("closeMenuItem");
        startStopMenuItem = creator.getMenuItem("startStopMenuItem");
        resetCollectionMenuItem = creator.getMenuItem("resetCollectionMenuItem");
        saveMonitoringDataMenuItem = creator.getMenuItem("saveMonitoringDataMenuItem");
        gpdtFormatMenuItem = creator.getMenuItem("gpdtFormatMenuItem");
        monFormatMenuItem = creator.getMenuItem("monFormatMenuItem");
        autosaveMenuItem = creator.getCheckBoxMenuItem("autosaveMenuItem");
        editMarkersMenuItem = creator.getMenuItem("editMarkersMenuItem");
        comPortMenu = creator.getMenu("comPortMenu");

        closeButton = creator.getButton("closeButton");
        startStopButton = creator.getButton("startStopButton");
        channelDefaultButton = creator.getButton("channelDefaultButton");
        collectingLabel = creator.getLabel("collectingLabel");
        autouploadLabel = creator.getLabel("autouploadLabel");

        // The three menus use heavyweight popups because the graph panel is painted through its
        // own Graphics outside Swing's repaint cycle.
        for (int i = 1; i <= 3; i++)
            creator.getMenu("menu" + i).getPopupMenu().setLightWeightPopupEnabled(false);

        channelEnabledCheckBoxes = new JCheckBox[4];
        channelScaleCombos = new JComboBox[4];
        for (int i = 0; i < 4; i++) {
            channelEnabledCheckBoxes[i] = creator.getCheckBox("channel" + (i + 1) + "EnabledCheckBox");
            channelScaleCombos[i] = creator.getComboBox("channel" + (i + 1) + "ScaleCombo");
        }

        channelTypeCombos = new JComboBox[2];
        channelTypeCombos[0] = creator.getComboBox("channel3TypeCombo");
        channelTypeCombos[1] = creator.getComboBox("channel4TypeCombo");

        horzScaleCombo = creator.getComboBox("horzScaleCombo");

        // Runs before the listeners below are attached, so the combo changes it makes do not reach
        // actionPerformed.
        initializeChannelControls();

        JButton[] buttons = new JButton[] { closeButton, startStopButton, channelDefaultButton };
        for (JButton b: buttons)
            b.addActionListener(this);

        JMenuItem[] menuItems = new JMenuItem[] { closeMenuItem, startStopMenuItem, resetCollectionMenuItem,
                autosaveMenuItem, saveMonitoringDataMenuItem, gpdtFormatMenuItem,
                monFormatMenuItem, editMarkersMenuItem };
        for (JMenuItem m: menuItems)
            m.addActionListener(this);

        for (JCheckBox c: channelEnabledCheckBoxes)
            c.addActionListener(this);

        for (JComboBox c: channelScaleCombos)
            c.addActionListener(this);

        for (JComboBox c: channelTypeCombos)
            c.addActionListener(this);

        horzScaleCombo.addActionListener(this);

        // close does the teardown itself, so the default close operation is disabled and the
        // window listener calls close.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new MonitoringWindowListener());
        frame.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());
        frame.addComponentListener(this);

        installKeyBindings(frame);

        // Root-pane double buffering is off, matching the panel's own off-screen image and direct
        // painting.
        frame.getRootPane().setDoubleBuffered(false);

        dataSourceParams = new HashMap<>();

        if (GPD.prefs.containsKey("replay_source_path")) {
            replay = true;
            dataSource = new ReplayConnection();
        } else {
            dataSource = new SerialConnection2();
        }

        // Both timers report to actionPerformed, which tells them apart by source.
        collectionTimer = new Timer(POLL_DELAY, this);

        savedDataFiles = new ArrayList<>();

        // Single-shot debounce: each resize restarts it, so configureGraphPanel runs once, 250 ms
        // after resizing stops.
        resizeTimer = new Timer(250, this);
        resizeTimer.setRepeats(false);

        qrsDetector = new QRSDetector2();

        sourceListener = new MonitoringSourceListener();
        // Callbacks from the source are handed to the Swing event thread by
        // MonitoringSourceListener.
        dataSource.setDataSourceListener(sourceListener);

        JRootPane rootPane = frame.getRootPane();
        int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
        InputMap inputMap = rootPane.getInputMap(condition);
        ActionMap actionMap = rootPane.getActionMap();
        // Bound for the whole focused window; debugTriggered acts only in replay mode.
        inputMap.put(GUIUtils.DEBUG_KEYSTROKE, "DEBUG");
        actionMap.put("DEBUG", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    debugTriggered();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

        comPortMenuItems = new ArrayList<>(4);
        comPortsButtonGroup = new ButtonGroup();
        comPorts = new ArrayList<>(4);
        comPortNames = new ArrayList<>(4);

        frame.pack();
        // Packing first gives a default size, which the saved bounds then override.
        GUIUtils.setBoundsFromPrefs(frame, "monitoring_window_bounds");
        } catch (Exception ex) {
            Utils.logger.log(Level.WARNING, "MonitoringCollector()", ex);
        }
    }

    /**
     * Binds the digit keys 1..9 in the focused window; keyboardActionPerformed receives VK_1..VK_9
     * as tags and maps them to markers 0..8.
     */
    private void installKeyBindings(RootPaneContainer container) {
        int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
        JRootPane root = container.getRootPane();
        InputMap inputMap = root.getInputMap(condition);
        ActionMap actionMap = root.getActionMap();

        for (int i = 0; i < 9; i++)
            GUIUtils.addKeyboardAction(inputMap, actionMap, "monitoring:marker" + (i + 1), this, KeyEvent.VK_1 + i, 0);
    }

    /**
     * In replay mode, does for the replay source file what timerTick does for a finished
     * auto-upload: stops collection, copies the file into saveDir as a timestamped .dat, registers
     * it, loads calibration if not yet loaded, shows the upload label and autosaves. An
     * IOException from the copy propagates to the key action, which prints it.
     */
    private void debugTriggered() throws IOException {
        if (replay) {
            if (collecting) {
                startStopButton.doClick();
            }

            Path dataFilePath = saveDir.resolve(getDataFileBasename() + ".dat");
            Files.copy(((ReplayConnection)dataSource).getSourcePath(), dataFilePath);

            savedDataFiles.add(dataFilePath);

            if (!calCoefsLoaded) {
                readCalCoefsFromDATFile(dataFilePath);
                calCoefsLoaded = true;
            }

            autouploadLabel.setText("UPLOAD DATA SAVED");
            autouploadLabel.setVisible(true);

            if (autosaveMonitoringData)
                saveMonitoringData();
        }
    }

    /**
     * Splitting on the characters comma and space parses both the ", " and the "," separators that
     * close writes; each list must hold four entries, except the channel 1/2 scales, which hold
     * two.
     */
    private void initializeChannelControls() {
        String[] parts = StringUtils.split(GPD.prefs.getProperty("monitoring_channels_enabled"), ", ");
        for (int i = 0; i < 4; i++)
            channelEnabled[i] = Utils.parseBoolean(parts[i]);

        numChannelsEnabled = 0;
        for (int i = 0; i < 4; i++)
            if (channelEnabled[i])
                numChannelsEnabled++;

        parts = StringUtils.split(GPD.prefs.getProperty("monitoring_channel_scale_factor"), ", ");
        for (int i = 0; i < 4; i++)
            channelScaleFactor[i] = Utils.parseInt(parts[i]);

        parts = StringUtils.split(GPD.prefs.getProperty("monitoring_channel12_scales"), ", ");
        channelScale[0] = Utils.parseInt(parts[0], PreferencesDialog.DEFAULT_EEG_SCALE);
        channelScale[1] = Utils.parseInt(parts[1], PreferencesDialog.DEFAULT_EEG_SCALE);

        parts = StringUtils.split(GPD.prefs.getProperty("monitoring_channel34_scales"), ", ");
        for (int i = 0; i < 4; i++)
            channel34Scale[i] = Utils.parseInt(parts[i]);

        // Channels 3 and 4 take their scale from the first pair of channel34Scale for factor 1 or
        // the second pair for factor 10. For example, channel34 scales "100,150,1000,1500" with
        // factor 10 give channel 3 1000 and channel 4 1500, and type combo index 1.
        for (int i = 2; i < 4; i++)
            if (channelScaleFactor[i] == 1) {
                channelScale[i] = channel34Scale[i - 2];
                channelTypeCombos[i - 2].setSelectedIndex(0);
            } else {
                channelScale[i] = channel34Scale[i];
                channelTypeCombos[i - 2].setSelectedIndex(1);
            }

        for (int i = 0; i < 4; i++) {
            channelEnabledCheckBoxes[i].setSelected(channelEnabled[i]);
            populateChannelScaleCombos(i);
            channelScaleCombos[i].setEnabled(channelEnabled[i]);
            if (i >= 2)
                channelTypeCombos[i - 2].setEnabled(channelEnabled[i]);
        }

        autosaveMonitoringData = Utils.parseBoolean(GPD.prefs.getProperty("autosave_monitoring_data"));
        autosaveMenuItem.setSelected(autosaveMonitoringData);

        monitoringDataFormat = Utils.parseInt(GPD.prefs.getProperty("monitoring_data_format"));
        if (monitoringDataFormat == 1)
            gpdtFormatMenuItem.setSelected(true);
        else
            monFormatMenuItem.setSelected(true);

        channelName[0] = "EEG1";
        channelName[1] = "EEG2";
        channelName[2] = (String) channelTypeCombos[0].getSelectedItem();
        channelName[3] = (String) channelTypeCombos[1].getSelectedItem();

        // ECG beat detection needs the fourth channel enabled and in its x10 mode.
        ecgEnabled = (channelEnabled[ECG_CHANNEL] && channelScaleFactor[ECG_CHANNEL] == 10);
    }

    /**
     * Copies the controls into the model: enabled flags and count, scales, channel 3/4 names,
     * ecgEnabled and secondsPerScreen. Disabled channels keep their previous scale. With no
     * channel enabled, collection is stopped and Start disabled because there is nothing to draw.
     * Callers follow with configureGraphPanel to apply the result.
     */
    private void channelControlsChanged() {
        numChannelsEnabled = 0;
        for (int i = 0; i < 4; i++) {
            if (channelEnabledCheckBoxes[i].isSelected()) {
                channelEnabled[i] = true;
                numChannelsEnabled++;
                // The combo items are Integers added by populateChannelScaleCombos.
                channelScale[i] = (Integer) channelScaleCombos[i].getSelectedItem();
                if (i >= 2) {
                    // The chosen scale is remembered under the active factor, so switching the
                    // type back later restores that type's last scale.
                    if (channelScaleFactor[i] == 1)
                        channel34Scale[i - 2] = channelScale[i];
                    else
                        channel34Scale[i] = channelScale[i];
                    channelName[i] = (String) channelTypeCombos[i - 2].getSelectedItem();
                }
            }
            else
                channelEnabled[i] = false;

            channelScaleCombos[i].setEnabled(channelEnabled[i]);
            if (i >= 2)
                channelTypeCombos[i - 2].setEnabled(channelEnabled[i]);
        }

        ecgEnabled = (channelEnabled[ECG_CHANNEL] && channelScaleFactor[ECG_CHANNEL] == 10);

        // The horizontal combo holds strings, filled by collectTreatment.
        secondsPerScreen = Integer.parseInt((String)horzScaleCombo.getSelectedItem());

        if (numChannelsEnabled == 0) {
            if (collecting)
                startStopButton.doClick();
            startStopButton.setEnabled(false);
        } else
            startStopButton.setEnabled(true);
    }

    /**
     * Fills 39 items, 20 to 400 in steps of 10, times the channel's factor, so factor 10 gives 200
     * to 4000, then selects the stored value. Rebuilding fires combo events, so callers after
     * construction wrap it in suppressChannelActionEvents.
     */
    private void populateChannelScaleCombos(int channelNo) {
        JComboBox combo = channelScaleCombos[channelNo];
        int scale = channelScaleFactor[channelNo];

        combo.removeAllItems();
        for (int i = 20; i <= 400; i += 10)
            combo.addItem(i * scale);

        int val;
        if (channelNo < 2)
            val = channelScale[channelNo];
        else
            if (scale == 1)
                val = channel34Scale[channelNo - 2]; // we track separately as combos control co-dependent channel values
            else
                val = channel34Scale[channelNo];

        combo.setSelectedItem(val);
    }

    /**
     * Entry point for each session: resets collection state and counters, allocates a fresh ring
     * buffer (released in close) and returns this as the watchdog at once. Window display and
     * source initialisation are queued to the Swing event thread.
     */
    public Driver.DriverWatchdog collectTreatment(Path saveDir, boolean autoclose, Driver.DriverResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        this.saveDir = saveDir;
        this.autoclose = autoclose;

        savedDataFiles.clear();
        collecting = false;
        previousCollectionState = COLLECTION_STOPPED;
        collectionState = COLLECTION_STOPPED;
        autouploadState = ThymatronDataSource.AUTOUPLOAD_NONE;
        monitoringBuffer = new short[MONITORING_BUFFER_SIZE];
        shouldCollect = Utils.parseBoolean(GPD.prefs.getProperty("monitoring_autostart_collecting"));
        resetSamplingVars();

        // start from the stored calibration coefficients until the source or a .dat file supplies them
        String[] parts = StringUtils.split(GPD.prefs.getProperty("monitoring_calibration_coefficients"), ", ");
        // Fewer than four stored coefficients sets all of them to 1, and an entry that does not
        // parse becomes 1.
        if (parts.length < 4)
            Arrays.fill(calCoefs, 1f);
        else
            for (int i = 0; i < 4; i++)
                calCoefs[i] = Utils.parseFloat(parts[i], 1f);

        calCoefsLoaded = false;

        markersAppearance = MarkerDialogs.EditMarkersDialog.fromJson(GPD.prefs.getProperty("markers_appearance"));
        markers.clear();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                startStopButton.setEnabled(true);
                collectingLabel.setText("STOPPED");
                collectingLabel.setForeground(Color.BLUE); // status label
                autouploadLabel.setVisible(false);
                // Filling the empty combo fires events that would reach channelControlsChanged, so
                // they are suppressed here.
                suppressChannelActionEvents = true;
                int[] range = PreferencesDialog.getPrefRange("monitoring_horizontal_scale_range", 3, 16);
                horzScaleCombo.removeAllItems();
                for (int i = range[0]; i <= range[1]; i++)
                    horzScaleCombo.addItem(Integer.toString(i));
                // A stored value outside the range is pulled in: with the default range 3..16, a
                // stored 20 becomes 16.
                secondsPerScreen = Utils.clamp(Utils.parseInt(GPD.prefs.getProperty("monitoring_horizontal_scale")),
                        range[0], range[1]);
                suppressChannelActionEvents = false;
                // Suppression is lifted first, so any action event from this selection is handled
                // like a user's choice, through channelControlsChanged and configureGraphPanel.
                horzScaleCombo.setSelectedItem(Integer.toString(secondsPerScreen));
                frame.setVisible(true);
                frame.toFront();

                dataSourceParams.clear();
                if (replay) {
                    String replaySourcePath = GPD.prefs.getProperty("replay_source_path");
                    dataSourceParams.put("sourceFile", replaySourcePath);
                    dataSourceParams.put("loop", GPD.prefs.getProperty("replay_loop"));
                    Utils.logger.info("MonitoringCollector initializing replay connection: " + replaySourcePath);
                } else {
                    String port = GPD.prefs.getProperty("thymatron_com_port");
                    // With no stored port, no "port" parameter is passed to init, but the port
                    // menu is still built.
                    if (!port.isEmpty())
                        dataSourceParams.put("port", port);

                    initComPortMenu(port);
                    Utils.logger.info("MonitoringCollector initializing serial connection: " + port);

                    if (Utils.parseBoolean(GPD.prefs.getProperty("log_serial_stream"))) {
                        String logSerialPath = GPD.directoryPaths.get("logs-dir").resolve(
                                "serial-log-" + Utils.formatTimestamp() + ".bin").toString();
                        dataSourceParams.put("logSerialPath", logSerialPath);
                        Utils.logger.info("Logging serial data to: " + logSerialPath);
                    }
                }

                dataSourceParams.put("verboseLogging", GPD.prefs.getProperty("verbose_treatment_logging"));

                // On failure the window stays open with Start disabled; choosing another port from
                // the menu can re-enable it.
                if (!dataSource.init(dataSourceParams)) {
                    JOptionPane.showMessageDialog(frame, "Error initializing Thymatron data source",
                            "Data Source Init Error", JOptionPane.ERROR_MESSAGE);
                    startStopButton.setEnabled(false);
                }

                updateStatusLabels();

                if (numChannelsEnabled == 0)
                    startStopButton.setEnabled(false);
            }
        });

        return this;
    }

    /**
     * Adds one radio item per detected port, appending at the same index to the three port lists,
     * and preselects the item whose system name matches the stored port. Any Throwable from
     * enumeration is logged and treated like no ports, which leaves a disabled "(none)" entry.
     * close empties the menu and lists, so each session rebuilds them.
     */
    private void initComPortMenu(String selectedPort) {

        SerialPort[] ports = null;
        try {
            ports = SerialPort.getCommPorts();
        } catch (Throwable t) {
            Utils.logger.log(Level.WARNING, "MonitoringCollector#initComPortMenu()", t);
        }

        if (ports == null || ports.length == 0) {
            JMenuItem placeholderItem = new JMenuItem("(none)");
            placeholderItem.setEnabled(false);
            comPortMenu.add(placeholderItem);
            return;
        }

        for (SerialPort p: ports) {
            String name = p.getDescriptivePortName();
            String port = p.getSystemPortName();

            comPortNames.add(name);
            comPorts.add(port);

            JRadioButtonMenuItem radioItem = new JRadioButtonMenuItem(name);
            comPortMenuItems.add(radioItem);
            comPortsButtonGroup.add(radioItem);
            radioItem.addActionListener(this); // controlled in actionPerformed()

            if (port.equals(selectedPort))
                radioItem.setSelected(true);

            comPortMenu.add(radioItem);
        }
    }

    /**
     * Restarts the sweep and the recording at zero without touching the images; resetCollection
     * redraws them afterwards, and collectTreatment calls it before any graphics exist.
     */
    private void resetSamplingVars() {
        currentSamplePos = 0;
        firstSampleNo = 0;
        pendingPixelCount = 0;
        samplesReceived = 0;
        monitoringBufferWritePos = 0;
        samplesSinceLastBPM = 0;
        queuedBPM = 0;
        qrsDetector.reset();
    }

    /**
     * Order matters: the collection timer stops before the source is disposed, so no tick polls a
     * disposed source. The resize timer stops so a pending configureGraphPanel cannot recreate the
     * images just freed. The graphics and ring buffer are then released, the port menu emptied and
     * the settings saved, the window hidden and the handler notified. It is reached from the Close
     * button or menu, the window's close box, quitDriver and timerTick's autoclose.
     */
    private void close() {
        if (collectionTimer.isRunning())
            collectionTimer.stop();

        dataSource.dispose();

        if (resizeTimer.isRunning()) {
            resizeTimer.stop(); // suppress any pending resize events
            resizing = false;
        }

        if (bufferImage != null) {
            bufferImage.flush();
            freshBufferImage.flush();
            bufferG2D.dispose();
            bufferImage = null;
            bufferG2D = null;
            freshBufferImage = null;
        }

        if (panelG2D != null) {
            panelG2D.dispose();
            panelG2D = null;
        }

        monitoringBuffer = null;

        comPortMenu.removeAll();
        for (JRadioButtonMenuItem item: comPortMenuItems) {
            comPortsButtonGroup.remove(item);
            item.removeActionListener(this);
        }

        comPortMenuItems.clear();
        comPorts.clear();
        comPortNames.clear();

        GUIUtils.saveBoundsToPref(frame, "monitoring_window_bounds");

        // The enabled flags and channel 1/2 scales are joined with ", " and the other lists with
        // ','; initializeChannelControls reads both.
        GPD.prefs.setProperty("monitoring_channels_enabled", channelEnabled[0] + ", " + channelEnabled[1] + ", " +
                channelEnabled[2] + ", " + channelEnabled[3]);
        GPD.prefs.setProperty("monitoring_channel12_scales", channelScale[0] + ", " + channelScale[1]);
        GPD.prefs.setProperty("monitoring_channel34_scales", StringUtils.join(channel34Scale, ','));
        GPD.prefs.setProperty("monitoring_channel_scale_factor", StringUtils.join(channelScaleFactor, ','));
        GPD.prefs.setProperty("monitoring_horizontal_scale", Integer.toString(secondsPerScreen));
        GPD.prefs.setProperty("autosave_monitoring_data", Boolean.toString(autosaveMonitoringData));
        GPD.prefs.setProperty("monitoring_data_format", Integer.toString(monitoringDataFormat));
        GPD.prefs.setProperty("monitoring_calibration_coefficients", StringUtils.join(calCoefs, ','));

        frame.setVisible(false);

        resultHandler.onDriverComplete(0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        int idx;
        if (source == closeButton || source == closeMenuItem) {
            close();

        } else if (source == startStopMenuItem) {
            startStopButton.doClick();

        } else if (source == startStopButton) {
            collecting = !collecting;

            if (collecting) {
                // ticks restarts the six-tick status cadence, and resetting the auto-upload state
                // lets a new upload be detected afresh. The label shows WAITING until samples
                // arrive.
                ticks = 0;
                dataSource.startCollection();
                autouploadState = ThymatronDataSource.AUTOUPLOAD_NONE;
                collectionTimer.start();
                collectionState = COLLECTION_WAITING;
                samplesSinceLastStatusUpdate = 0;
            } else {
                dataSource.stopCollection();
                collectionTimer.stop();
                collectionState = COLLECTION_STOPPED;
            }

            updateStatusLabels();

        } else if (source == resetCollectionMenuItem) {
            resetCollection();

        } else if (source == saveMonitoringDataMenuItem) {
            if (saveMonitoringData())
                JOptionPane.showMessageDialog(frame, "Monitoring data saved.");

        } else if (source == gpdtFormatMenuItem) {
            monitoringDataFormat = 1;

        } else if (source == monFormatMenuItem) {
            monitoringDataFormat = 2;

        } else if (source == autosaveMenuItem) {
            autosaveMonitoringData = autosaveMenuItem.isSelected();

        } else if (source == editMarkersMenuItem) {
            if (editMarkersDialog == null) {
                editMarkersDialog = new MarkerDialogs.EditMarkersDialog(frame);
            }

            if (editMarkersDialog.show(markersAppearance))
                GPD.prefs.setProperty("markers_appearance", MarkerDialogs.EditMarkersDialog.toJson(markersAppearance));

        } else if ((idx = comPortMenuItems.indexOf(source)) != -1) {
            String port = comPorts.get(idx);
            String name = comPortNames.get(idx);

            String currentPort = dataSourceParams.get("port");
            if (currentPort != null && currentPort.equals(port))
                return; // user re-selected current COM port

            GPD.prefs.setProperty("thymatron_com_port", port);
            GPD.prefs.setProperty("thymatron_com_port_full_name", name);

            if (collecting)
                startStopButton.doClick();

            dataSource.dispose();
            dataSourceParams.put("port", port);

            if (dataSource.init(dataSourceParams)) {
                startStopButton.setEnabled(true);
            } else {
                startStopButton.setEnabled(false);
                JOptionPane.showMessageDialog(frame, "Error initializing Thymatron data source",
                        "Data Source Init Error", JOptionPane.ERROR_MESSAGE);
            }

        } else if (source == collectionTimer) {
            timerTick();

        } else if (source == resizeTimer) {
            // Recomputes the layout, then clears resizing so timerTick resumes fetching samples;
            // autostart fires only once per session because shouldCollect is cleared.
            configureGraphPanel();
            resizing = false;

            if (shouldCollect && !collecting) {
                shouldCollect = false;
                startStopButton.doClick();
            }

        } else if ((idx = ArrayUtils.indexOf(channelTypeCombos, source)) != -1) {
            // Ignores the events caused by the programmatic changes below. idx ^ 1 picks the other
            // of the two linked combos.
            if (suppressChannelActionEvents)
                return;
            suppressChannelActionEvents = true;

            // set both combos to selected value without processing change events
            int selectedIndex = channelTypeCombos[idx].getSelectedIndex();
            channelTypeCombos[idx ^ 1].setSelectedIndex(selectedIndex);
            // Type index 0 gives both channels 3 and 4 factor 1, and index 1 gives factor 10; the
            // scale combos are then rebuilt with the scale remembered for that factor.
            channelScaleFactor[2] = channelScaleFactor[3] = (selectedIndex == 0? 1: 10);

            // now rebuild both combos and select the right one just as
            //  initializeChannelControls() did at program start
            populateChannelScaleCombos(2);
            populateChannelScaleCombos(3);

            suppressChannelActionEvents = false;

            // pick up the new selection and reconfigure the graph panel to apply it
            channelControlsChanged();
            configureGraphPanel();

        } else if (ArrayUtils.indexOf(channelEnabledCheckBoxes, source) != -1 ||
                   ArrayUtils.indexOf(channelScaleCombos, source) != -1 ||
                   source == horzScaleCombo) {
            // Ignores events fired while combos are rebuilt programmatically.
            if (suppressChannelActionEvents)
                return;
            channelControlsChanged();
            configureGraphPanel();

        } else if (source == channelDefaultButton) {
            // Resets the EEG scales, switches channels 3 and 4 to factor 10 (type index 1) where
            // they were at 1, rebuilds those combos and sets the default EMG/ECG scale.
            // Suppression makes channelControlsChanged run only once, at the end.
            suppressChannelActionEvents = true;
            channelScaleCombos[0].setSelectedItem(PreferencesDialog.DEFAULT_EEG_SCALE);
            channelScaleCombos[1].setSelectedItem(PreferencesDialog.DEFAULT_EEG_SCALE);

            for (int j = 2; j < 4; j++)
                if (channelScaleFactor[j] == 1) {
                    channelTypeCombos[j - 2].setSelectedIndex(1);
                    channelScaleFactor[j] = 10;
                    populateChannelScaleCombos(j);
                }

            channelScaleCombos[2].setSelectedItem(PreferencesDialog.DEFAULT_EMG_ECG_SCALE);
            channelScaleCombos[3].setSelectedItem(PreferencesDialog.DEFAULT_EMG_ECG_SCALE);

            suppressChannelActionEvents = false;
            channelControlsChanged();
            configureGraphPanel();
        }
    }

    @Override
    public void keyboardActionPerformed(int tag, Object data) {
        // Digit keys 1..9 add markers 0..8.
        if (tag >= KeyEvent.VK_1 && tag <= KeyEvent.VK_9)
            addMarker(tag - KeyEvent.VK_1);
    }

    /**
     * Polls the data source: saves auto-uploaded data, updates status and displays received samples.
     */
    private void timerTick() {
        ticks++;

        // The source is queried once here and these values are used for the rest of the tick.
        boolean isCollecting = dataSource.isCollecting();
        boolean collectionError = dataSource.collectionError();
        int nextAutoUploadState = dataSource.getAutouploadState();

        // Saves only on the move into COLLECTED; autouploadState is updated below, so a COLLECTED
        // state reported over several ticks writes one file.
        if (nextAutoUploadState == ThymatronDataSource.AUTOUPLOAD_COLLECTED && autouploadState != ThymatronDataSource.AUTOUPLOAD_COLLECTED) {
            Path dataFilePath = saveDir.resolve(getDataFileBasename() + ".dat");
            int size = dataSource.getAutouploadSize();

            int written = 0;
            byte[] buffer = new byte[8 * 1024];
            try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(dataFilePath))) {
                // Stops when size bytes are copied or the source returns 0. A short count is
                // logged and the file is not registered, though it stays on disk.
                while (written < size) {
                    int n = dataSource.getAutouploadData(buffer);
                    if (n == 0)
                        break;
                    out.write(buffer, 0, n);
                    written += n;
                }
            } catch (IOException e) {
                Utils.logger.log(Level.WARNING, "MonitoringCollector() auto-upload save", e);
            }

            if (written != size) {
                Utils.logger.log(Level.WARNING, "MonitoringCollector() auto-upload short write");
            } else {
                savedDataFiles.add(dataFilePath);

                // Coefficients from the .dat file are used only if the source has not already
                // supplied them.
                if (!calCoefsLoaded) {
                    readCalCoefsFromDATFile(dataFilePath);
                    calCoefsLoaded = true;
                }

                if (autosaveMonitoringData)
                    saveMonitoringData();

                // close disposes the graphics and the source, so returning keeps the rest of this
                // tick from touching them.
                if (autoclose) {
                    close(); // the window is gone: nothing more to show
                    return;
                }
            }
        }

        autouploadState = nextAutoUploadState;

        // An error takes precedence over the other cases.
        if (collectionError)
            signalError();
        else if (!isCollecting) {
            collecting = false;
            collectionState = COLLECTION_STOPPED;
            collectionTimer.stop();
            updateStatusLabels();

        } else if (resizing) {
            // do nothing -- ignore samples received while resizing display

        } else {
            // n counts array elements of interleaved four-channel frames, so n / 4 is the frame
            // count.
            int n = dataSource.getSamples(sampleBuffer);
            samplesReceived += n;

            // the monitoring buffer is a ring buffer: once full it wraps around,
            //  keeping the most recent samples
            int spaceToEnd = MONITORING_BUFFER_SIZE - monitoringBufferWritePos;
            if (n <= spaceToEnd) {
                System.arraycopy(sampleBuffer, 0, monitoringBuffer, monitoringBufferWritePos, n);
                monitoringBufferWritePos += n;
            } else {
                // Example: with the write position 1000 elements before the end and n = 2048, 1000
                // elements go to the end, 1048 go to the start, and the position becomes 1048.
                int wrapped = n - spaceToEnd;
                System.arraycopy(sampleBuffer, 0, monitoringBuffer, monitoringBufferWritePos, spaceToEnd);
                System.arraycopy(sampleBuffer, spaceToEnd, monitoringBuffer, 0, wrapped);
                monitoringBufferWritePos = wrapped;
            }

            samplesSinceLastStatusUpdate += n;
            if (ticks % 6 == 0) { // every 6 ticks, ~240 msec
                // Shows WAITING when no samples came in during the last six ticks, even while the
                // source reports collecting.
                collectionState = (samplesSinceLastStatusUpdate == 0? COLLECTION_WAITING : COLLECTION_COLLECTING);
                updateStatusLabels();
                samplesSinceLastStatusUpdate = 0;
            }

            if (numChannelsEnabled > 0)
                drawSamples(sampleBuffer, n);

            if (ecgEnabled) {
                int qrsInterval = qrsDetector.detectQRS(sampleBuffer, ECG_CHANNEL, 4, n / 4);
                // The formula treats the interval as a count of samples at SAMPLE_FREQUENCY, so an
                // interval of one second's worth gives 60.
                if (qrsInterval != 0)
                    queuedBPM = 60 * ThymatronDataSource.SAMPLE_FREQUENCY / qrsInterval;

                samplesSinceLastBPM += n;
                // Subtracting rather than zeroing keeps the overshoot, so labels stay on average
                // 2880 elements apart.
                if (samplesSinceLastBPM >= ECG_PRINT_BPM_INTERVAL) {
                    drawBPMMarker();
                    queuedBPM = 0;
                    samplesSinceLastBPM -= ECG_PRINT_BPM_INTERVAL;
                }
            }
        }
    }

    /**
     * A read failure leaves the coefficients unchanged. After a read, the calibrated scales of
     * enabled channels are recomputed, so later traces use the new values while traces already
     * drawn keep the old scale.
     */
    private void readCalCoefsFromDATFile(Path dataFilePath) {
        byte[] datBytes;
        try {
            datBytes = Files.readAllBytes(dataFilePath);
        } catch (IOException e) {
            Utils.logger.log(Level.WARNING, "readCalCoefsFromDATFile()", e);
            return;
        }

        DATFile.readCalibrationCoefficients(datBytes, calCoefs);

        for (int i = 0; i < 4; i++)
            if (channelEnabled[i])
                calibratedVerticalScale[i] = verticalScale[i] * calCoefs[i];
    }

    /**
     * Writes what was received since the last save, in the chosen format. It returns false when
     * there is nothing to save, when the format is neither 1 nor 2, or after an IO error, which is
     * also shown in a dialog. On success the counters and markers reset, so the next save covers
     * only newer data.
     */
    private boolean saveMonitoringData() {
        if (samplesReceived == 0)
            return false;
        Path monPath = null;

        try {
            switch (monitoringDataFormat) {
                case 2:
                    monPath = saveDir.resolve(getDataFileBasename() + ".mon");
                    // Once the ring has wrapped, the oldest element is at the write position, so
                    // the output starts there; otherwise it starts at 0.
                    DATFile.writeMONFile(monPath, monitoringBuffer,
                            samplesReceived > MONITORING_BUFFER_SIZE? monitoringBufferWritePos: 0,
                            samplesReceived, calCoefs);
                    break;

                case 1:
                    monPath = saveDir.resolve(getDataFileBasename() + ".gpdt");
                    GPDTFile gFile = new GPDTFile();

                    // A GPDT file always has four channels; a channel's type byte is 1 for scale
                    // factor 10 and 0 otherwise.
                    gFile.numChannels = 4;
                    gFile.channelTypes = new byte[4];
                    for (int j = 0; j < gFile.channelTypes.length; j++)
                        gFile.channelTypes[j] = (byte) (channelScaleFactor[j] == 10? 1: 0);
                    gFile.calCoefs = calCoefs;

                    // Unwraps the ring into time order: with the write position at 1000, elements
                    // from 1000 to the end come first, then 0..999.
                    if (samplesReceived > MONITORING_BUFFER_SIZE) {
                        gFile.numSamples = MONITORING_BUFFER_SIZE / 4;
                        gFile.samples = new short[MONITORING_BUFFER_SIZE];
                        int spaceToEnd = MONITORING_BUFFER_SIZE - monitoringBufferWritePos;
                        System.arraycopy(monitoringBuffer, monitoringBufferWritePos, gFile.samples, 0, spaceToEnd);
                        System.arraycopy(monitoringBuffer, 0, gFile.samples, spaceToEnd, monitoringBufferWritePos);
                    } else {
                        // Unwrapped data is passed as the buffer itself, with numSamples giving
                        // samplesReceived / 4 frames.
                        gFile.numSamples = samplesReceived / 4;
                        gFile.samples = monitoringBuffer;
                    }

                    // Marker positions are frames counted from the last save, matching the saved
                    // samples.
                    gFile.markers = markers;
                    GPDTFile.writeGPDTFile(monPath, gFile);

                    gFile = null;
                    break;
            }

        } catch (IOException e) {
            Utils.logger.log(Level.WARNING, "MonitoringCollector saveMonitoringData()", e);
            JOptionPane.showMessageDialog(frame, "Error saving monitoring data:\n\n" + e.getMessage(),
                    "Monitoring Save Error", JOptionPane.ERROR_MESSAGE);
            monPath = null;
        }

        if (monPath != null) {
            savedDataFiles.add(monPath);
            samplesReceived = 0;
            monitoringBufferWritePos = 0;
            markers.clear();
        }

        return monPath != null;
    }

    /**
     * Fields are not zero-padded, so 9:05:07 ends in "9_5_7"; two calls within the same second
     * return the same name.
     */
    private String getDataFileBasename() {
        LocalDateTime t = LocalDateTime.now();
        return Utils.fmt("%d_%d_%d-%d_%d_%d", t.getYear(),
                t.getMonthOfYear(), t.getDayOfMonth(), t.getHourOfDay(),
                t.getMinuteOfHour(), t.getSecondOfMinute());
    }

    /**
     * Start stays disabled until a port is re-selected and initialises successfully.
     */
    private void signalError() {
        collecting = false;
        collectionState = COLLECTION_ERROR;
        collectionTimer.stop();
        startStopButton.setEnabled(false);
        updateStatusLabels();
    }

    private void updateStatusLabels() {
        // The upload label is shown only while data is arriving or collected, and hidden for every
        // other state.
        switch (autouploadState) {
            default:
                autouploadLabel.setVisible(false);
                break;

            case ThymatronDataSource.AUTOUPLOAD_DATA:
            case ThymatronDataSource.AUTOUPLOAD_COLLECTED:
                autouploadLabel.setText(Utils.fmt("UPLOAD %s (%d bytes)",
                        getAutouploadStateName(autouploadState), dataSource.getAutouploadSize()));
                autouploadLabel.setVisible(true);
                break;
        }

        if (collectionState != previousCollectionState) {
            String message = "";
            collectingLabel.setForeground(Color.BLUE);

            switch (collectionState) {
                case COLLECTION_STOPPED:
                    message = "STOPPED";
                    break;

                case COLLECTION_WAITING:
                    message = "WAITING...";
                    break;

                case COLLECTION_COLLECTING:
                    message = "COLLECTING";
                    break;

                case COLLECTION_ERROR:
                    collectingLabel.setForeground(Color.RED);
                    message = "COLLECTION ERROR";
                    break;
            }
            collectingLabel.setText(message);
            previousCollectionState = collectionState;
        }
    }

    private static String getAutouploadStateName(int autouploadState) {
        switch (autouploadState) {
            case ThymatronDataSource.AUTOUPLOAD_NONE:
                return "NONE";

            case ThymatronDataSource.AUTOUPLOAD_DATA:
                return "DATA";

            case ThymatronDataSource.AUTOUPLOAD_COLLECTED:
                return "COLLECTED";

            case ThymatronDataSource.AUTOUPLOAD_ERROR:
                return "ERROR";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * Recomputes the layout from the panel size and the channel settings, rebuilds the background
     * and its snapshot, and recomputes the vertical scales. It then resizes the sweep buffer and
     * redraws the traces already on it. It is called after the debounced resize and after every
     * channel-control change.
     */
    private void configureGraphPanel() {
        int oldW = graphPanelWidth;
        int oldH = graphPanelHeight;
        graphPanelWidth = graphPanel.getWidth();
        graphPanelHeight = graphPanel.getHeight();
        // The zero size is still stored, so the next call sees a change and recreates the images.
        if (graphPanelWidth == 0 || graphPanelHeight == 0) {
            Utils.logger.warning("MonitoringCollector() graphPanel size is 0!");
            return;
        }

        // The images and the panel Graphics are recreated only on the first call or a size change;
        // otherwise they are reused and just redrawn.
        if (oldW != graphPanelWidth || oldH != graphPanelHeight || bufferImage == null) {

            if (bufferImage != null) {
                bufferImage.flush();
                freshBufferImage.flush();
                bufferG2D.dispose();
            }
            bufferImage = GUIUtils.createOpaqueImage(graphPanelWidth, graphPanelHeight);
            freshBufferImage = GUIUtils.createOpaqueImage(graphPanelWidth, graphPanelHeight);
            bufferG2D = bufferImage.createGraphics();

            if (panelG2D != null)
                panelG2D.dispose();

            panelG2D = (Graphics2D) graphPanel.getGraphics(); // used to paint directly to the graph panel
            // Text is measured with the panel's font render context, which label widths and
            // timeline character sizes depend on.
            fontRenderContext = panelG2D.getFontRenderContext();
            timelineCharSize = GraphPanelCommon.timelineFont.getStringBounds("M", fontRenderContext);
        }

        final int MARGIN_SIZE = 5; // outer margin of graphPanel window

        // make label area wide enough for the channel scale labels
        labelArea.width = (int) (GraphPanelCommon.channelScaleFont.getStringBounds("+MMMMuV", fontRenderContext).getWidth() * 1.1);

        int charHeight = (int) Math.ceil(timelineCharSize.getHeight());
        // Leaves one timeline text row plus a margin above and below the graph. For example, a 400
        // px panel with 12 px characters gives a 366 px label area starting at y 17.
        labelArea.height = graphPanelHeight - 2 * charHeight - 2 * MARGIN_SIZE;
        labelArea.x = MARGIN_SIZE;
        labelArea.y = charHeight + MARGIN_SIZE;

        graphArea.width = graphPanelWidth - labelArea.width - 2 * MARGIN_SIZE;
        graphArea.height = labelArea.height;
        graphArea.x = labelArea.x + labelArea.width;
        graphArea.y = labelArea.y;

        samplesPerScreen = secondsPerScreen * ThymatronDataSource.SAMPLE_FREQUENCY;
        // Example: a 1500 px graph area and 3000 frames per screen give 0.5 px per frame and a 50
        // px empty zone.
        pixelsPerSample = graphArea.width / (float) samplesPerScreen;
        emptyZoneSize = (int) (100 * pixelsPerSample);
        freshScreen = true;

        // fill whole window with panel background color
        bufferG2D.setColor(GraphPanelCommon.panelBgColor);
        bufferG2D.fillRect(0, 0, graphPanelWidth, graphPanelHeight);

        if (numChannelsEnabled == 0) {
            graphPanel.repaint();
            return;
        }

        // Integer division leaves any remainder pixels unused at the bottom; each baseline sits
        // mid-band. For example, 366 px over 3 channels gives 122 px bands, with the first
        // baseline 61 px below the top.
        channelHeight = graphArea.height / numChannelsEnabled;
        int zeroY = channelHeight / 2 + graphArea.y;

        for (int i = 0; i < 4; i++)
            if (channelEnabled[i]) {
                channelZeroY[i] = zeroY;
                zeroY += channelHeight;
            }

        drawLabelArea(); // including the labels!
        drawGraphGrid();

        // The snapshot is taken after the labels and grid but before the timelines, because the
        // timelines change with every sweep.
        Graphics2D freshG2D = freshBufferImage.createGraphics();
        freshG2D.drawImage(bufferImage, 0, 0, null);
        freshG2D.dispose();

        drawTimelines();

        for (int i = 0; i < 4; i++)
            if (channelEnabled[i]) {
                // A channel's full-scale value maps to a quarter of its band, where the +/- labels
                // sit. For example, factor 1 gives 8 A/D units per µV; a 200 px band at 100 µV
                // scale gives 200 / (8 * 100 * 4) = 0.0625 px per unit, so 800 units draw 50 px.
                float ADunitsPerUv = 8f / channelScaleFactor[i];
                verticalScale[i] = channelHeight / (ADunitsPerUv * channelScale[i] * 4f);
                calibratedVerticalScale[i] = verticalScale[i] * calCoefs[i];
            }

        // The existing position is kept if it fits the new screen width, and the samples so far
        // are redrawn from the left edge because freshScreen is set.
        short[] newbuf = new short[samplesPerScreen * 4];

        // For example, 2500 frames into a sweep that shrinks to 2000 frames per screen restarts
        // the sweep at 0.
        if (currentSamplePos >= samplesPerScreen) {
            currentSamplePos = 0;
            pendingPixelCount = 0;
        }

        if (currentSamplePos != 0) {
            System.arraycopy(screenSamples, 0, newbuf, 0, currentSamplePos * 4);
            drawTraces(0, currentSamplePos);
        }

        screenSamples = newbuf;

        graphPanel.repaint();
    }

    /**
     * Discards the current sweep and the unsaved recording, including the ring position and BPM
     * state, restores the background with timelines from 0, and shows it on the panel; collection
     * itself keeps running. It does nothing before the graphics exist or with no channel enabled.
     */
    private void resetCollection() {
        if (bufferImage == null || numChannelsEnabled == 0)
            return;

        resetSamplingVars();

        bufferG2D.drawImage(freshBufferImage, 0, 0, null);
        drawTimelines();
        freshScreen = true;

        panelG2D.drawImage(bufferImage, 0, 0, null);
    }

    /**
     * Appends n interleaved elements to the sweep, wrapping to a new sweep when the right edge is
     * reached. For example, with 1000 frames per screen, position 950 and 100 new frames, frames
     * 950..999 finish the old sweep, firstSampleNo grows by 1000, and the last 50 frames start the
     * new one. Whole screens inside a single batch are skipped without drawing.
     */
    private void drawSamples(short[] samples, int n) {
        int numPoints = n / 4;
        int offset = 0;

        boolean needRefresh = false;
        int remaining = samplesPerScreen - currentSamplePos;

        if (numPoints > remaining) { // finish the previous screen first
            System.arraycopy(samples, 0, screenSamples, currentSamplePos * 4, remaining * 4);
            drawTraces(currentSamplePos, samplesPerScreen);
        }

        while (numPoints > remaining) {
            numPoints -= remaining;
            offset += remaining * 4;
            firstSampleNo += samplesPerScreen;
            currentSamplePos = 0;
            remaining = samplesPerScreen;
            needRefresh = true;
        }

        if (needRefresh) {
            // repaint the last half second of the previous screen on the panel,
            //  then restart the memory buffer from the fresh background
            int w = graphPanelWidth / secondsPerScreen / 2;
            panelG2D.drawImage(bufferImage, graphPanelWidth - w, 0, graphPanelWidth, graphPanelHeight,
                    graphPanelWidth - w, 0, graphPanelWidth, graphPanelHeight, null);

            bufferG2D.drawImage(freshBufferImage, 0, 0, null);
            drawTimelines();
            freshScreen = true;
        }

        int x0;
        // x0 is taken before drawTraces moves lastX, so the panel copy starts where this batch
        // begins.
        if (freshScreen)
            x0 = graphArea.x;
        else
            x0 = lastX;

        System.arraycopy(samples, offset, screenSamples, currentSamplePos * 4, numPoints * 4);
        drawTraces(currentSamplePos, currentSamplePos + numPoints);
        currentSamplePos += numPoints;

        // The copy runs from the batch start to the empty zone past the new end, clipped to the
        // graph edge, so the fresh background erases the previous sweep just ahead of the trace.
        // The ticks are then drawn on top, and syncToolkit flushes the output.
        if (!freshScreen) { // copy memory window updates to visible window
            int x1 = Math.min(lastX + emptyZoneSize, graphArea.x + graphArea.width);
            panelG2D.drawImage(bufferImage, x0, 0, x1, graphPanelHeight, x0, 0, x1, graphPanelHeight, null);

            drawTracePositionMarkers(panelG2D);

            GUIUtils.syncToolkit();
        }
    }

    /**
     * Turns frames startPos..endPos-1 of screenSamples into polylines in the buffer image,
     * emitting a point only when the accumulated fraction reaches a whole pixel. For example, at
     * 0.4 px per frame the first two frames accumulate 0.4 and 0.8 and the third reaches 1.2,
     * giving a 1 px step with 0.2 carried over.
     */
    private void drawTraces(int startPos, int endPos) {
        int p = 0;

        // on fresh screens start at the left edge of the graph area -- otherwise
        //  start from wherever we left off last update
        if (!freshScreen)
            for (int j = 0; j < 4; j++)
                if (channelEnabled[j]) {
                    pixelArrayX[j][0] = lastX;
                    pixelArrayY[j][0] = lastY[j];
                }

        if (!freshScreen) {
            p = 1;
        }

        bufferG2D.setStroke(GraphPanelCommon.traceStroke);
        bufferG2D.setColor(GraphPanelCommon.traceColor);

        for (int i = startPos; i < endPos; i++) {
            pendingPixelCount += pixelsPerSample;

            if (pendingPixelCount < 1f)
                continue;
            int pixelStep = (int) pendingPixelCount;
            pendingPixelCount -= pixelStep;
            int baseIdx = i * 4;

            for (int j = 0; j < 4; j++)
                if (channelEnabled[j]) {
                    // The first point of a fresh sweep is pinned to the left edge; later points
                    // advance by the whole-pixel step.
                    pixelArrayX[j][p] = (p == 0? graphArea.x: pixelArrayX[j][p - 1] + pixelStep);
                    // The y offset is clamped to half the band so a trace never leaves its
                    // channel; screen y grows downward, so positive values are subtracted.
                    pixelArrayY[j][p] = channelZeroY[j] - Utils.clamp((int) (screenSamples[baseIdx + j] *
                                calibratedVerticalScale[j]), -channelHeight / 2, channelHeight / 2);
                }

            // A single point would draw nothing, so it is doubled to make a zero-length line.
            if (p == 0) { // need at least 2 points to plot a line
                for (int j = 0; j < 4; j++)
                    if (channelEnabled[j]) {
                        pixelArrayX[j][1] = pixelArrayX[j][0];
                        pixelArrayY[j][1] = pixelArrayY[j][0];
                    }
                p = 1;
            }

            p++;

            // A full batch is drawn, and its last point becomes point 0 of the next batch so the
            // line stays joined.
            if (p == MAX_PIXEL_BATCH_SIZE) {
                for (int j = 0; j < 4; j++)
                    if (channelEnabled[j]) {
                        lastX = pixelArrayX[j][p - 1];
                        lastY[j] = pixelArrayY[j][p - 1];
                        bufferG2D.drawPolyline(pixelArrayX[j], pixelArrayY[j], p);
                        // restart with the last pixel position
                        pixelArrayX[j][0] = lastX;
                        pixelArrayY[j][0] = lastY[j];
                    }
                freshScreen = false;
                p = 1;
            }
        }

        // When no frame reached a whole pixel, nothing is drawn and freshScreen stays as it was.
        if (p > 1) {
            for (int j = 0; j < 4; j++)
                if (channelEnabled[j]) {
                    lastX = pixelArrayX[j][p - 1];
                    lastY[j] = pixelArrayY[j][p - 1];
                    bufferG2D.drawPolyline(pixelArrayX[j], pixelArrayY[j], p);
                }
            freshScreen = false;
        }
    }

    /**
     * Draws the rate a quarter band above the ECG baseline, into both the buffer and the panel.
     * Horizontally it sits behind the trace end by the detector's last QRS delay converted to
     * pixels, centred on one character and clamped inside the graph. It draws nothing when no rate
     * is queued.
     */
    private void drawBPMMarker() {
        if (queuedBPM != 0)
            for (Graphics2D g: new Graphics2D[] { bufferG2D, panelG2D }) {
                g.setColor(GraphPanelCommon.channelLabelColor);
                g.setFont(GraphPanelCommon.timelineFont);
                String s = queuedBPM + " b/m";
                int y = channelZeroY[ECG_CHANNEL] - channelHeight / 4;
                int x;
                if (freshScreen)
                    x = graphArea.x;
                else {
                    int w = (int) timelineCharSize.getWidth();
                    x = Utils.clamp(lastX - (int)(qrsDetector.getLastQRSDelay() * pixelsPerSample) - w / 2,
                            graphArea.x, graphArea.x + graphArea.width - w);
                }
                g.drawString(s, x, y);
            }
    }

    /**
     * Channel names and the +/- scale labels are right-aligned 3 px from the label area's edge;
     * adding a quarter of the text height centres each one roughly on its line.
     */
    private void drawLabelArea() {
        Graphics2D g = bufferG2D;
        g.setColor(GraphPanelCommon.labelAreaBgColor);
        g.setStroke(GraphPanelCommon.thinGridStroke);
        g.fill(labelArea);
        g.setColor(GraphPanelCommon.areaBorderColor);
        g.setStroke(GraphPanelCommon.thickGridStroke);
        g.draw(labelArea);

        g.setColor(GraphPanelCommon.channelLabelColor);
        g.setFont(GraphPanelCommon.channelNameFont);
        for (int n = 0; n < 4; n++)
            if (channelEnabled[n]) {
                Rectangle2D r = GraphPanelCommon.channelNameFont.getStringBounds(channelName[n],
                        fontRenderContext);
                g.drawString(channelName[n], (float) (labelArea.x + labelArea.width -
                                r.getWidth() - 3), (float) (channelZeroY[n] + r.getHeight() / 4));
            }

        g.setFont(GraphPanelCommon.channelScaleFont);
        for (int n = 0; n < 4; n++)
            if (channelEnabled[n]) {
                String[] scales = new String[]{
                        Utils.fmt("+%d\u00b5V", channelScale[n]), Utils.fmt("-%d\u00b5V", channelScale[n])
                };
                float[] pos = new float[]{
                        channelZeroY[n] - channelHeight / 4, channelZeroY[n] + channelHeight / 4
                };
                for (int i = 0; i < 2; i++) {
                    Rectangle2D r = GraphPanelCommon.channelScaleFont.getStringBounds(scales[i], fontRenderContext);
                    g.drawString(scales[i], (float) (labelArea.x + labelArea.width - r.getWidth() - 3),
                            (float) (pos[i] + r.getHeight() / 4));
                }
            }
    }

    /**
     * Draws a grid with five divisions per second; for example, 10 s gives 50 divisions. Every
     * fifth division is a full-height line and the rest are notches channelHeight / 10 tall on
     * each baseline. Each enabled channel also gets lines at its baseline and quarter heights, and
     * thick lines separate the channel bands.
     */
    private void drawGraphGrid() {
        Graphics2D g = bufferG2D;
        g.setColor(GraphPanelCommon.graphBgColor);
        g.setStroke(GraphPanelCommon.thinGridStroke);
        g.fill(graphArea);

        g.setColor(GraphPanelCommon.gridColor);
        int x0 = graphArea.x;
        int x1 = x0 + graphArea.width;
        int y0 = graphArea.y;
        int y1 = y0 + graphArea.height;

        float pxPerFifthSec = (float) graphArea.width / secondsPerScreen / 5f; // 5 lines per second
        int notchSize = channelHeight / 20;
        int n = secondsPerScreen * 5;
        for (int i = 1; i < n; i++) {
            int x = (int) (x0 + i * pxPerFifthSec);

            if (i % 5 == 0)
                g.drawLine(x, y0, x, y1); // draw full line for 1 sec marks
            else
                for (int j = 0; j < 4; j++)
                    if (channelEnabled[j])
                        g.drawLine(x, channelZeroY[j] - notchSize, x, channelZeroY[j] + notchSize);
        }

        int quarterHeight = channelHeight / 4;

        for (int i = 0; i < 4; i++)
            if (channelEnabled[i]) {
                g.drawLine(x0, channelZeroY[i], x1, channelZeroY[i]);
                g.drawLine(x0, channelZeroY[i] - quarterHeight, x1, channelZeroY[i] - quarterHeight);
                g.drawLine(x0, channelZeroY[i] + quarterHeight, x1, channelZeroY[i] + quarterHeight);
            }

        g.setStroke(GraphPanelCommon.thickGridStroke);
        for (int i = 1; i < numChannelsEnabled; i++) {
            int y = y0 + channelHeight * i;
            g.drawLine(x0, y, x1, y);
        }

        g.setColor(GraphPanelCommon.areaBorderColor);
        g.setStroke(GraphPanelCommon.thickGridStroke);
        g.draw(graphArea);
    }

    /**
     * Draws the segment numbers above the graph and the seconds below it for the current sweep;
     * both rows shift as firstSampleNo grows.
     */
    private void drawTimelines() {
        Graphics2D g = bufferG2D;
        g.setColor(GraphPanelCommon.timelineColor);

        int x0 = graphArea.x;
        int x1 = x0 + graphArea.width;
        int y;

        y = (int) (labelArea.getY() - timelineCharSize.getHeight() / 3);
        g.setFont(GraphPanelCommon.timelineLabelFont);
        g.drawString("Segment:", labelArea.x, y);
        g.setFont(GraphPanelCommon.timelineFont);

        // The first label goes at the next segment boundary. For a segment of S frames and
        // firstSampleNo 2.5 * S, segment 3 is labelled 0.5 * S frames into the screen.
        int segNo = firstSampleNo / ThymatronDataSource.SAMPLES_PER_SEGMENT;
        int screenSampleCntr = firstSampleNo % ThymatronDataSource.SAMPLES_PER_SEGMENT;
        if (screenSampleCntr != 0) {
            segNo++;
            screenSampleCntr = ThymatronDataSource.SAMPLES_PER_SEGMENT - screenSampleCntr;
        }

        while (screenSampleCntr < samplesPerScreen) {
            String s = Integer.toString(segNo);
            int w = (int) (s.length() * timelineCharSize.getWidth());
            int x = x0 + (int) (screenSampleCntr * pixelsPerSample - w / 2);
            // Labels are centred on their boundary but kept fully inside the graph.
            x = Utils.clamp(x, x0, x1 - w);
            g.drawString(s, x, y);
            screenSampleCntr += ThymatronDataSource.SAMPLES_PER_SEGMENT;
            segNo++;
        }

        y = (int) (labelArea.getY() + labelArea.getHeight() + timelineCharSize.getHeight());
        g.setFont(GraphPanelCommon.timelineLabelFont);
        g.drawString("Time:", labelArea.x, y);
        g.setFont(GraphPanelCommon.timelineFont);

        float pxPerSec = (float) graphArea.width / secondsPerScreen;

        // The whole second at the left edge; labels then run to secondsPerScreen past it, with the
        // first left-aligned and the last right-aligned.
        int firstSecond = firstSampleNo / ThymatronDataSource.SAMPLE_FREQUENCY;

        for (int i = 0; i <= secondsPerScreen; i++) {
            String s = Integer.toString(i + firstSecond);
            int w = (int) (s.length() * timelineCharSize.getWidth());
            int x;
            if (i == 0)
                x = x0;
            else if (i == secondsPerScreen)
                x = x0 + graphArea.width - w;
            else
                x = (int) (x0 + i * pxPerSec - w / 2);

            g.drawString(s, x, y);
        }
    }

    private void addMarker(int markerNo) {
        // markerNo is 0..8 from the digit keys and indexes the stored marker appearances.
        GraphPanelCommon.MarkerAppearance markerAppearance = markersAppearance.get(markerNo);
        addMarker(markerAppearance.label, markerAppearance.color);
    }

    private void addMarker(String label, Color color) {
        GraphPanelCommon.Marker m = new GraphPanelCommon.Marker();
        // The marker is drawn at the current sweep position, on both the buffer and the panel, so
        // it survives panel repaints until the sweep wraps.
        m.position = samplesReceived / 4; // counted, as the saved data is, from the last save
        m.label = label;
        m.color = color;
        markers.add(m);

        int x = (int) (graphArea.x + currentSamplePos * pixelsPerSample);

        for (Graphics2D g: new Graphics2D[] { bufferG2D, panelG2D }) {
            g.setColor(m.color);
            g.setStroke(GraphPanelCommon.thinGridStroke);
            g.drawLine(x, graphArea.y, x, graphArea.y + graphArea.height);
            g.setFont(GraphPanelCommon.markerFont);
            g.drawString(m.label, x + 5, graphArea.y + 15);
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        // Cancels a pending layout so nothing is configured while hidden; clearing resizing lets
        // sample fetching resume.
        if (resizeTimer.isRunning()) {
            resizeTimer.stop();
            resizing = false;
        }
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // Showing the window starts the debounce, so the first layout, and any autostart, happens
        // once the size settles.
        resizing = true;
        resizeTimer.restart();
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Resize events before the window is shown are ignored; componentShown starts the layout
        // then.
        if (frame.isShowing()) {
            resizeTimer.restart();
            resizing = true;
        }
    }

    /**
     * Not double-buffered: paint copies only the clip rectangle from bufferImage and redraws the
     * position ticks, and before the first layout it paints nothing.
     */
    private class GraphPanel extends JPanel {

        private GraphPanel() {
            super(false);
        }

        @Override
        public void paint(Graphics g) {
            Rectangle r = g.getClipBounds();
            if (bufferImage != null) {
                g.drawImage(bufferImage, r.x, r.y, r.x + r.width, r.y + r.height,
                        r.x, r.y, r.x + r.width, r.y + r.height, null);
                drawTracePositionMarkers((Graphics2D)g);
            }
        }
    }

    /**
     * Draws a short, thick vertical tick 3 px right of each channel's trace end. It is drawn only
     * on the panel, never into the buffer, so the next buffer copy from the old end covers it.
     */
    private void drawTracePositionMarkers(Graphics2D g) {
        if (!freshScreen) {
            g.setStroke(tracePositionStroke);
            g.setColor(tracePositionColor);
            for (int i = 0; i < 4; i++)
                if (channelEnabled[i])
                    g.drawLine(lastX + 3, lastY[i] - 1, lastX + 3, lastY[i] + 1);
        }
    }

    @Override
    public boolean isRunning() {
        // The watchdog treats the session as running while the window is visible; close hides it.
        return frame.isVisible();
    }

    @Override
    public void quitDriver() {
        close();
    }

    @Override
    public List<Path> getDataFiles() {
        // Returns the live list, which the next collectTreatment clears.
        return savedDataFiles;
    }

    @Override
    public String getSummaryText() {
        // Joins the non-empty summaries of the saved files with a separator line; when none yields
        // text, it reports only the file count.
        if (savedDataFiles.isEmpty())
            return "";

        StringBuilder sb = new StringBuilder();

        for (Path p: savedDataFiles) {
            String s = GPD.driver.extractSummary(p);
            if (!s.isEmpty()) {
                if (sb.length() != 0)
                    sb.append("\n---------------------------\n");
                sb.append(s);
            }
        }

        if (sb.length() == 0)
            return Utils.fmt("  (%d data file(s): no summary text)", savedDataFiles.size());

        return sb.toString();
    }

    private class MonitoringWindowListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            close();
        }
    }

    /**
     * Hands each source callback to the Swing event thread, so the fields it changes are only
     * written there. Coefficient arrays shorter than four are ignored, and longer ones are copied
     * down to four.
     */
    private class MonitoringSourceListener implements ThymatronDataSource.DataSourceListener {

        @Override
        public void calibrationCoefsReceived(float[] coefs) {
            if (coefs.length >= 4)
                SwingUtilities.invokeLater(new SourceEventRunnable(SourceEventRunnable.COEFS_EVENT,
                        Arrays.copyOf(coefs, 4)));
        }

        @Override
        public void sourceNameReceived(String name) {
            SwingUtilities.invokeLater(new SourceEventRunnable(SourceEventRunnable.NAME_EVENT, name));
        }

        @Override
        public void programNameReceived(String name) {
            SwingUtilities.invokeLater(new SourceEventRunnable(SourceEventRunnable.PROGRAM_EVENT, name));
        }

        @Override
        public void monitoringStatusChange(int status, int channelTypes) {
            SwingUtilities.invokeLater(new SourceEventRunnable(SourceEventRunnable.STATUS_EVENT,
                    new int[] { status, channelTypes }));
        }
    }

    /**
     * Runs on the Swing event thread. A COEFS event installs the coefficients and marks them
     * loaded, so a later .dat file does not override them. A STATUS event reporting the
     * post-treatment phase adds a marker, labelled from the preferences.
     */
    private class SourceEventRunnable implements Runnable {
        private static final int COEFS_EVENT = 1;
        private static final int NAME_EVENT = 2;
        private static final int PROGRAM_EVENT = 3;
        private static final int STATUS_EVENT = 4;
        private int event;
        private Object data;

        private SourceEventRunnable(int event, Object data) {
            this.event = event;
            this.data = data;
        }

        @Override
        public void run() {
            switch (event) {
                case COEFS_EVENT:
                    float[] coefs = (float[]) data;
                    for (int i = 0; i < 4; i++) {
                        calCoefs[i] = coefs[i];
                        if (channelEnabled[i])
                            calibratedVerticalScale[i] = verticalScale[i] * calCoefs[i];
                    }
                    calCoefsLoaded = true;
                    break;

                case NAME_EVENT:
                    String name = (String) data;
                    break;

                case PROGRAM_EVENT:
                    name = (String) data;
                    break;

                case STATUS_EVENT:
                    int[] args = (int[])data;

                    int status = args[0];
                    int channelTypes = args[1];

                    if (status == ThymatronDataSource.DataSourceListener.STATUS_POSTTREATMENT) // post-treatment monitoring started
                        MonitoringCollector.this.addMarker(GPD.prefs.getProperty("post-treatment-marker-label", "Post-Treatment Start"),
                                new Color(0x6666));
                    break;
            }
        }
    }
}
