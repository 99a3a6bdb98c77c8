/*
 * Shows four-channel sample data read from a MON, DAT or GPDT file as scrollable traces in a
 * window, with per-channel enable and scale controls, a seconds-per-screen choice and editable
 * markers. viewTreatment loads the samples and then, on the event thread, shows the frame; showing
 * or resizing it restarts a timer whose action runs configureGraphPanel, which lays out the label
 * and graph areas, computes the scales and calls updateGraph. updateGraph draws into an offscreen
 * BufferedImage and copies the graph columns onto the panel, while GraphPanel.paint copies from
 * the same image for system repaints. The scroll bar, keys and mouse drags all change the shared
 * scroll model, and stateChanged turns its value into firstSampleNo and redraws, throttled by a
 * timer while the value is adjusting. close writes back changed GPDT data, stores view settings in
 * preferences and reports completion to the result handler.
 */
package com.calmevo.gpd;

import com.calmevo.thymatron.DATFile;
import com.calmevo.thymatron.GPDTFile;
import com.calmevo.thymatron.ThymatronDataSource;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ActionMap;
import javax.swing.BoundedRangeModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Displays collection data for review.
 */
public class ReviewScreen implements ActionListener, Driver.DriverWatchdog, ComponentListener, ChangeListener, 
		GUIUtils.KeyboardActionListener {

	/**
	 * Width of graph panel widget.
	 */
	private int graphPanelWidth;
	
	/** Height of graph panel widget. */
	private int graphPanelHeight;
	
	/** Number of channels current enabled. */
	private int numChannelsEnabled;
	
	/** Vertical space per channel in pixels. */
	private int channelHeight;
	
	/** State of channels enabled flag. */
	private boolean channelEnabled[] = new boolean[4];
	
	/** Channel scale values. */
	private int[] channelScale = new int[4];
	
	/** Scale of channels 3 & 4 depending on mode (EMG or EEG) */
	private int[] channel34Scale = new int[4];
	
	/** Scale factor applied to the channel scale values (1 or 10). */
	private int[] channelScaleFactor = new int[4]; 
	
	/** Channel zero line y position. */
	private int channelZeroY[] = new int[4];
	
	/** Seconds screen displays. */
	private int secondsPerScreen;
	
	/** Samples to fill screen. */	
	private int samplesPerScreen;
	
	/** Real vertical scale. */
	private float[] verticalScale = new float[4];
	
	/** Calibrated vertical scale - verticalScale modified per channel per calCoefs. */
	private float[] calibratedVerticalScale = new float[4];
	
	/** Dynamic horizontal scale. Pixels per sample point. */
	private float pixelsPerSample;
	
	/** Samples we can display in given horz space (pixelsPerSample < 1). */	 
	private int samplesPerPixel;
	
	/** Channel type labels (EEG). */
	private String[] channelName = new String[4];
	
	/** Graph area rectangle. */
	private Rectangle graphArea = new Rectangle();
	
	/**
	 * Rectangle left of the graph holding channel names and scale labels; its height also sets the
	 * graph height, and the space above and below it holds the segment and time rows.
	 */
	private Rectangle labelArea = new Rectangle();
	
	/**
	 * Bounds of "M" in the timeline font, used as the character cell for centring timeline labels
	 * and for the rows above and below the areas.
	 */
	private Rectangle2D timelineCharSize;

	/** First sample we display on screen. */
	private int firstSampleNo;
	
	/**
	 * Taken from the panel graphics when the buffers are created or recreated, and used to measure
	 * label strings.
	 */
	private FontRenderContext fontRenderContext;
	
	/**
	 * Offscreen buffer image.  
	 */
	private BufferedImage bufferImage;
	
	/** Fresh buffer image with grid drawn and labels. */
	private BufferedImage freshBufferImage;
	
	/** Graphics2D attached to panel used for updating the screen. */
	private Graphics2D panelG2D;
	
	/** Graphics2D attached to buffer image. */
	private Graphics2D bufferG2D;
	
	/** Maximum number of pixels we gather before plotting a polyline. */
	private static int MAX_PIXEL_BATCH_SIZE = 200;
	
	/** Pixel values we want to draw a polyline in the buffer. */
	private int[][] pixelArrayX = new int[4][MAX_PIXEL_BATCH_SIZE];
	/**
	 * Y coordinates matching pixelArrayX, one row per channel; both arrays hold at most
	 * MAX_PIXEL_BATCH_SIZE points before they are drawn as a polyline.
	 */
	private int[][] pixelArrayY = new int[4][MAX_PIXEL_BATCH_SIZE];
	
	/** Timer used for resize events. */
	private Timer resizeTimer;
	
	/** Calibration coefficients. */
	private float calCoefs[] = new float[4];
	
	/**
	 * File that was opened, and the one that GPDT changes are written back to.
	 */
	private Path dataFilePath;
	
	/**
	 * 1 when a GPDT file was loaded, which allows marker editing and saving; 2 for MON or DAT
	 * files.
	 */
	private int dataFormat;
	
	/** When true data file must be saved on close. */
	private boolean dataChanged;
	
	/** GPDT file contents we are viewing. */
	private GPDTFile gFile;
	
	/** When config complete perform this. */
	private Driver.DriverResultHandler resultHandler;
	
	/**
	 * Set while the code itself changes the channel or horizontal scale combos, so the action
	 * events this fires are ignored instead of re-entering actionPerformed.
	 */
	private boolean suppressChannelActionEvents;
	
	/** Set when doing non user scrollbar updates. */
	private boolean suppressScrollStateChange;
	
	private JFrame frame;

	private JButton treatmentInfoButton;
	
	private JButton closeButton;
	
	private GraphPanel graphPanel;
	
	private JMenuItem treatmentInfoMenuItem;
	
	private JMenuItem closeMenuItem;
	
	private JMenuItem editMarkersMenuItem;
	
	private JButton channelDefaultButton;
	
	private JScrollBar graphScrollBar;
	
	private BoundedRangeModel scrollModel; 
	
	/** Array of channel enabled check boxes. */
	private JCheckBox[] channelEnabledCheckBoxes;
	
	/** Array of channel scale combo boxes. */
	private JComboBox[] channelScaleCombos;
	
	/** Little combo boxes for channels 3-4 displaying EMG or EEG. */
	private JComboBox[] channelTypeCombos;
	
	private JComboBox horzScaleCombo;

	private JPopupMenu graphPopupMenu;
	
	private JMenuItem insertMarkerMenuItem;
	
	private JMenuItem deleteMarkerMenuitem;
	
	/**
	 * Samples interleaved by channel: sample n of channel c is at index n * 4 + c, so the array
	 * holds numSamplePoints * 4 values.
	 */
	private short samples[];
	private int numSamplePoints;
	
	/**
	 * Single-shot timer that redraws while the scroll value is still adjusting; it is created only
	 * when scrollDelay is non-zero.
	 */
	private Timer scrollTimer;
	/**
	 * Milliseconds between redraws during a drag, read from preferences with a default of 200; 0
	 * means a redraw on every change.
	 */
	private int scrollDelay;
	
	private TreatmentInfoDialog treatmentInfoDialog;
	
	/**
	 * Marker types offered by the insert dialog, loaded from and saved back to the
	 * markers_appearance preference.
	 */
	private List<GraphPanelCommon.MarkerAppearance> markersAppearance;
	
	/**
	 * Markers drawn over the traces; for GPDT files this is the file object's own list, so edits
	 * are written back with it.
	 */
	private List<GraphPanelCommon.Marker> markers;

	private MarkerDialogs.EditMarkersDialog editMarkersDialog;
	
	private MarkerDialogs.InsertMarkerDialog insertMarkerDialog;
	
	/** Sample position of last popup. */
	private int markerPopupSamplePos;
	
	/**
	 * Marker found within 40 samples of the last popup position, or null; the delete item removes
	 * this one.
	 */
	private GraphPanelCommon.Marker selectedMarker;
	
	
	/**
	 * Builds the frame from the form file, looks up its widgets, and wires every button, menu
	 * item, combo and check box to actionPerformed; any exception is only logged, and later calls
	 * assume the form loaded.
	 */
	ReviewScreen() {
		
		try {
			FormModel formModel = FormLoader.load("com/calmevo/gpd/ReviewScreen.jfd");
			FormCreator formCreator = new FormCreator(formModel);
			frame = (JFrame) formCreator.createWindow(null);
			graphPanel = new GraphPanel();
			formCreator.getPanel("graphWrapperPanel").add(graphPanel);
			
			closeMenuItem = formCreator.getMenuItem("closeMenuItem");
			treatmentInfoMenuItem = formCreator.getMenuItem("treatmentInfoMenuItem");
			editMarkersMenuItem = formCreator.getMenuItem("editMarkersMenuItem");
			closeButton = formCreator.getButton("closeButton");
			treatmentInfoButton = formCreator.getButton("treatmentInfoButton");
			channelDefaultButton = formCreator.getButton("channelDefaultButton");
			graphScrollBar = formCreator.getScrollBar("graphScrollBar");
			channelEnabledCheckBoxes = new JCheckBox[4];
			channelScaleCombos = new JComboBox[4];
			for (int i = 0; i < 4; i++) {
				channelEnabledCheckBoxes[i] = formCreator.getCheckBox("channel" + (i + 1) + "EnabledCheckBox");
				channelScaleCombos[i] = formCreator.getComboBox("channel" + (i + 1) + "ScaleCombo");
			}
			channelTypeCombos = new JComboBox[2];
			channelTypeCombos[0] = formCreator.getComboBox("channel3TypeCombo");
			channelTypeCombos[1] = formCreator.getComboBox("channel4TypeCombo");
			horzScaleCombo = formCreator.getComboBox("horzScaleCombo");
			graphPopupMenu = (JPopupMenu) formCreator.create("graphPopupMenu");
			insertMarkerMenuItem = formCreator.getMenuItem("insertMarkerMenuItem");
			deleteMarkerMenuitem = formCreator.getMenuItem("deleteMarkerMenuitem");
				
			// Runs before any action listeners are added, so the selections it makes on the type
			// and scale combos trigger no handler.
			initializeChannelControls();
			
			JButton[] buttons = new JButton[] { treatmentInfoButton, closeButton, channelDefaultButton };
			for(JButton button : buttons) {
				button.addActionListener(this);
			}
			
			JMenuItem[] menuItems = new JMenuItem[] { treatmentInfoMenuItem, closeMenuItem, editMarkersMenuItem,
					insertMarkerMenuItem, deleteMarkerMenuitem };
			for(JMenuItem menuItem : menuItems) {
				menuItem.addActionListener(this);
			}
			
			for(JCheckBox checkBox : channelEnabledCheckBoxes) {
				checkBox.addActionListener(this);
			}
			for(JComboBox combo : channelScaleCombos) {
				combo.addActionListener(this);
			}
			for(JComboBox combo : channelTypeCombos) {
				combo.addActionListener(this);
			}
			horzScaleCombo.addActionListener(this);
			scrollModel = graphScrollBar.getModel();
			scrollModel.addChangeListener(this);
			
			// Closing the window goes through ReviewWindowListener and close(), so changed data
			// and preferences are saved the same way as with the Close button.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new ReviewWindowListener());
			frame.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());
			frame.addComponentListener(this);
			installKeyBindings(frame);
			// Painting is done from this screen's own buffer image, so Swing double buffering is
			// turned off here and in GraphPanel.
			frame.getRootPane().setDoubleBuffered(false);
			
			// We manage our graph panel directly using Graphics2D.
			ReviewMouseListener mouseListener = new ReviewMouseListener(); 			
			graphPanel.addMouseListener(mouseListener);
			graphPanel.addMouseMotionListener(mouseListener);
			
			// A 250 ms single-shot timer: each resize restarts it, so a burst of resize events
			// leads to one configureGraphPanel call after resizing stops.
			resizeTimer = new Timer(250, this);
			resizeTimer.setRepeats(false);
			frame.pack();
			
			GUIUtils.setBoundsFromPrefs(frame, "review_window_bounds");
		} catch (Exception ex) {
			Utils.logger.log(Level.WARNING, "ReviewScreen()", ex);
		}
	}

	
	/**
	 * Sets up keyboard input.
	 * 
	 * @param container Frame or dialog.
	 */
	private void installKeyBindings(RootPaneContainer container) {

		// The bindings use the root pane's WHEN_IN_FOCUSED_WINDOW map, so the keys scroll the
		// graph whichever component in the window has focus.
		JRootPane root = container.getRootPane();
		InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = root.getActionMap();

		// Scrolling
		GUIUtils.addKeyboardAction(inputMap, actionMap, "review:left", this,
				KeyEvent.VK_LEFT, 0);
		GUIUtils.addKeyboardAction(inputMap, actionMap, "review:right", this,
				KeyEvent.VK_RIGHT, 0);
		GUIUtils.addKeyboardAction(inputMap, actionMap, "review:pageup", this,
				KeyEvent.VK_PAGE_UP, 0);
		GUIUtils.addKeyboardAction(inputMap, actionMap, "review:pagedown", this,
				KeyEvent.VK_PAGE_DOWN, 0);
		GUIUtils.addKeyboardAction(inputMap, actionMap, "review:home", this,
				KeyEvent.VK_HOME, 0);
		GUIUtils.addKeyboardAction(inputMap, actionMap, "review:end", this,
				KeyEvent.VK_END, 0);
	}

	/**
	 * Restores the enabled flags, scale factors and scales from preferences and puts them into the
	 * controls. StringUtils.split treats each of ',' and ' ' as a separator, so both the ", " and
	 * the "," joined forms written by close() parse. channel34Scale keeps the EEG scales of
	 * channels 3 and 4 at indexes 0 and 1 and their EMG scales at 2 and 3; a scale factor of 1
	 * selects the EEG pair and type index 0, any other factor the EMG pair and type index 1.
	 */
	private void initializeChannelControls() {
		
		String[] parts = StringUtils.split(GPD.prefs.getProperty("review_channels_enabled"), ", ");
		for (int i = 0; i < 4; i++) {
			channelEnabled[i] = Utils.parseBoolean(parts[i]);
		}
		numChannelsEnabled = 0;
		for (int i = 0; i < 4; i++) {
			if (channelEnabled[i]) {
				numChannelsEnabled++;
			}
		}
		
		parts = StringUtils.split(GPD.prefs.getProperty("review_channel_scale_factor"), ", ");
		for (int i = 0; i < 4; i++) {
			channelScaleFactor[i] = Utils.parseInt(parts[i]);
		}
				
		parts = StringUtils.split(GPD.prefs.getProperty("review_channel12_scales"), ", ");
		channelScale[0] = Utils.parseInt(parts[0], PreferencesDialog.DEFAULT_EEG_SCALE);
		channelScale[1] = Utils.parseInt(parts[1], PreferencesDialog.DEFAULT_EEG_SCALE);
		
		// Channel 3 & 4 scales: first two for EEG mode, last two for EMG mode.
		parts = StringUtils.split(GPD.prefs.getProperty("review_channel34_scales"), ", ");
		for (int i = 0; i < 4; i++) {
			channel34Scale[i] = Utils.parseInt(parts[i]);
		}
		
		for (int i = 2; i < 4; i++) {
			if (channelScaleFactor[i] == 1) {
				// EEG
				channelScale[i] = channel34Scale[i - 2];
				channelTypeCombos[i - 2].setSelectedIndex(0);
			} else {
				// EMG
				channelScale[i] = channel34Scale[i];
				channelTypeCombos[i - 2].setSelectedIndex(1);
			}
		}
		for (int i = 0; i < 4; i++) {
			channelEnabledCheckBoxes[i].setSelected(channelEnabled[i]);
			populateChannelScaleCombos(i);
			channelScaleCombos[i].setEnabled(channelEnabled[i]);
			if (i >= 2) {
				channelTypeCombos[i - 2].setEnabled(channelEnabled[i]);
			}
		}
		
		// defaults
		channelName[0] = "EEG1";
		channelName[1] = "EEG2";
		// Channels 3 and 4 are named from their type combos, whose selection was set above.
		channelName[2] = (String) channelTypeCombos[0].getSelectedItem();
		channelName[3] = (String) channelTypeCombos[1].getSelectedItem();
		
	}


	/**
	 * Fills a scale combo with 20 to 400 in steps of 10, times the channel's scale factor, giving
	 * 39 items; with factor 10 that is 200 to 4000. It then selects the stored scale, taking
	 * channels 3 and 4 from the EEG or EMG half of channel34Scale according to the factor.
	 */
	private void populateChannelScaleCombos(int channelNo) {

		JComboBox combo = channelScaleCombos[channelNo];
		int scale = channelScaleFactor[channelNo];
		combo.removeAllItems();
		for (int i = 20; i <= 400; i += 10) {
			combo.addItem(i * scale);
		}
		
		// current selected value
		int scaleVal;
		if (channelNo < 2) {
			scaleVal = channelScale[channelNo];
		} else {
			scaleVal = (scale == 1) ? channel34Scale[channelNo - 2] : channel34Scale[channelNo]; 
		}
		combo.setSelectedItem(scaleVal);
	
	}


	/**
	 * View specified treatment data.
	 * 
	 * @param dataFile Path to MON, DAT or GPDT file.
	 *  
	 * @param resultHandler Notified when viewing completes or fails.
	 * 
	 * @return Driver watchdog interface.
	 */
	public Driver.DriverWatchdog viewTreatment(Path dataFile, Driver.DriverResultHandler resultHandler) {

		// File reading happens on the calling thread, and the UI work is queued to the event
		// thread below. Only data with exactly four channels is accepted; otherwise samples stays
		// null and the queued task reports failure through the handler.
		this.resultHandler = resultHandler;
		dataFilePath = dataFile;
		samples = null;
		final String filename = dataFile.getFileName().toString();
		try {
			String lcFilename = filename.toLowerCase(); 
			// MON and DAT data gets calibration coefficients defaulting to 1 and a new empty
			// marker list; GPDT data brings its own coefficients and markers.
			if (StringUtils.endsWithAny(lcFilename, ".mon", ".dat")) {				
				dataFormat = 2;
				byte[] datBytes = Files.readAllBytes(dataFile);
				DATFile.DATSamples datSamples = DATFile.retrieveDATSamples(datBytes);
				// The sample array is taken directly from the buffer, so the buffer must be
				// array-backed and hold all four channels.
				if (datSamples.buf.hasArray() && datSamples.channelsLoaded == 4) {
					samples = datSamples.buf.array();
					numSamplePoints = samples.length / 4;
					Arrays.fill(calCoefs, 1);
					DATFile.readCalibrationCoefficients(datBytes, calCoefs);
					markers = new LinkedList<GraphPanelCommon.Marker>();
				}
			} else if (lcFilename.endsWith(".gpdt")) {
				dataFormat = 1;
				gFile = GPDTFile.readGPDTFile(dataFile);
				if (gFile.numChannels == 4) {
					samples = gFile.samples;
					numSamplePoints = gFile.numSamples;
					System.arraycopy(gFile.calCoefs, 0, calCoefs, 0, 4);
					markers = gFile.markers;
				}
			}
		} catch (IOException e) {
			Utils.logger.log(Level.WARNING, "viewTreatment()", e);
			samples = null;
		}
		
		// Each view starts at the first sample with no unsaved changes.
		firstSampleNo = 0;
		dataChanged = false;
		// Get list of markers and their display appearance.
		markersAppearance = MarkerDialogs.EditMarkersDialog.fromJson(GPD.prefs.getProperty("markers_appearance"));

		// Display on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (samples == null) {
					ReviewScreen.this.resultHandler.onDriverFailed(filename + " is not valid collection data.");
				} else {
					// The scroll timer is created once and reused by later views, with only its
					// delay updated.
					scrollDelay = Utils.parseInt(GPD.prefs.getProperty("review_scroll_delay"), 200);
					if (scrollDelay != 0) {
						if (scrollTimer == null) {
							scrollTimer = new Timer(scrollDelay, ReviewScreen.this);
							scrollTimer.setRepeats(false);
						} else {
							scrollTimer.setInitialDelay(scrollDelay);
						}
					}
					// Suppress channel events while filling the horizontal scale combo.
					suppressChannelActionEvents = true;
					// Adding items to the emptied combo selects them and fires action events; the
					// suppression flag makes actionPerformed ignore these until the final
					// selection below. The range defaults to 3 to 16 seconds.
					int[] range = PreferencesDialog.getPrefRange("review_horizontal_scale_range", 3, 16);
					horzScaleCombo.removeAllItems();
					for(int seconds = range[0]; seconds <= range[1]; seconds++) {
						horzScaleCombo.addItem(Integer.toString(seconds));
					}
					// The stored seconds-per-screen is clamped into the range: a stored 20 with a
					// range of 3 to 16 becomes 16.
					secondsPerScreen = Utils.clamp(Utils.parseInt(GPD.prefs.getProperty("review_horizontal_scale")), 
							range[0], range[1]);
					suppressChannelActionEvents = false;
					// This selection runs channelControlsChanged and configureGraphPanel through
					// actionPerformed; if the panel has no size yet, configureGraphPanel returns
					// early, and showing the frame then starts the resize timer, which lays it
					// out.
					horzScaleCombo.setSelectedItem(Integer.toString(secondsPerScreen));
					frame.setVisible(true);
					frame.toFront();
				}
			}
		});

		// The screen itself serves as the watchdog, reporting through isRunning, quitDriver and
		// getDataFiles.
		return this;
		
	}


	/**
	 * Reads the widget states back into the channel fields: it counts enabled channels, takes each
	 * enabled channel's scale from its combo, and stores channels 3 and 4 into the EEG or EMG slot
	 * of channel34Scale for the current factor. Disabled channels keep their last scale. Scale and
	 * type combos are enabled only for enabled channels.
	 */
	private void channelControlsChanged() {

		numChannelsEnabled = 0;
		for (int i = 0; i < 4; i++) {
			if (channelEnabledCheckBoxes[i].isSelected()) {
				channelEnabled[i] =  true;
				numChannelsEnabled++;
				channelScale[i] = (Integer) channelScaleCombos[i].getSelectedItem();
				if (i >= 2) {
					if (channelScaleFactor[i] == 1) {
						// EEG
						channel34Scale[i - 2] = channelScale[i];
					} else {
						// EMG
						channel34Scale[i] = channelScale[i];
					} 
					channelName[i] = (String) channelTypeCombos[i - 2].getSelectedItem();
				} 
			} else {
				channelEnabled[i] =  false;
			}
			channelScaleCombos[i].setEnabled(channelEnabled[i]);
			if (i >= 2) {
				channelTypeCombos[i - 2].setEnabled(channelEnabled[i]);
			} 
		}
		// secondsPerScreen changes here, but samplesPerScreen and the pixel scales are recomputed
		// only by configureGraphPanel, which every caller runs next.
		secondsPerScreen = Integer.parseInt((String) horzScaleCombo.getSelectedItem());
	
	}
	
	
	/**
	 * Save current state, close the screen and perform completion behavior per
	 * {@link #viewTreatment(Path, Driver.DriverResultHandler)}.
	 */
	private void close() {
	
		// Timers are stopped first so neither fires configureGraphPanel or updateGraph against the
		// buffers released below.
		if (resizeTimer.isRunning()) {
			resizeTimer.stop();
		}
		if (scrollTimer != null && scrollTimer.isRunning()) {
			scrollTimer.stop();
		}
		// Must run before gFile is cleared, because it writes gFile to disk.
		saveChangedData();
		gFile = null;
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
		samples = null;
		GUIUtils.saveBoundsToPref(frame, "review_window_bounds");
		// Saved in the formats that initializeChannelControls reads back on the next construction.
		GPD.prefs.setProperty("review_channels_enabled", channelEnabled[0] + ", " + channelEnabled[1] + ", " + 
				channelEnabled[2] + ", " + channelEnabled[3]);
		GPD.prefs.setProperty("review_channel12_scales", channelScale[0] + ", " + channelScale[1]);
		GPD.prefs.setProperty("review_channel34_scales", StringUtils.join(channel34Scale, ','));
		GPD.prefs.setProperty("review_channel_scale_factor", StringUtils.join(channelScaleFactor, ','));		
		GPD.prefs.setProperty("review_horizontal_scale", Integer.toString(secondsPerScreen));
					
		if (treatmentInfoDialog != null) {
			GUIUtils.saveBoundsToPref(treatmentInfoDialog.dialog, "review_screen_treatment_info_bounds");
		}

		// Hiding the frame makes isRunning report false before the handler is told the view is
		// complete.
		frame.setVisible(false);
		// Return value hard coded... 
		resultHandler.onDriverComplete(0);
	
	}


	/**
	 * Writes the GPDT file back only when markers were inserted or deleted; MON and DAT views
	 * never save. A write failure is logged and shown in an error dialog after the wait dialog
	 * closes.
	 */
	private void saveChangedData() {
		// Only GPDT files are written back.
		if (dataFormat == 1 && dataChanged) {
			GUIUtils.showWaitDialog("Saving", "Saving changes to treatment data file...");
			boolean error = false;
			try {
				GPDTFile.writeGPDTFile(dataFilePath, gFile);
			} catch (IOException e) {
				Utils.logger.log(Level.WARNING, "ReviewScreen close()", e);
				error = true;
			}
			GUIUtils.hideWaitDialog();
			if (error) {
				JOptionPane.showMessageDialog(frame, "Error saving treatment data (see logs)", "Error Saving", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	
	/**
	 * Scrolls in response to the bound keys: the arrows move by the scroll bar's unit increment,
	 * Page Up and Page Down by its block increment, and Home and End to the ends. Each setValue
	 * fires stateChanged, which does the redraw. End passes the maximum and relies on the model
	 * forcing value plus extent within the maximum, which leaves the last screen shown.
	 */
	@Override
	public void keyboardActionPerformed(int tag, Object data) {
		
		switch (tag) {
		case KeyEvent.VK_LEFT:
			int incr = graphScrollBar.getUnitIncrement(-1);
			scrollModel.setValue(scrollModel.getValue() - incr);
			break;
		case KeyEvent.VK_RIGHT:
			incr = graphScrollBar.getUnitIncrement(+1);
			scrollModel.setValue(scrollModel.getValue() + incr);
			break;
		case KeyEvent.VK_PAGE_UP:
			incr = graphScrollBar.getBlockIncrement(-1);
			scrollModel.setValue(scrollModel.getValue() - incr);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			incr = graphScrollBar.getBlockIncrement(+1);
			scrollModel.setValue(scrollModel.getValue() + incr);
			break;
		case KeyEvent.VK_HOME:
			scrollModel.setValue(graphScrollBar.getMinimum());
			break;
		case KeyEvent.VK_END:
			scrollModel.setValue(graphScrollBar.getMaximum());
			break;
		}
		
	}
	
	
	/**
	 * Dispatches on the event source: close controls, the resize timer, the scroll timer, then the
	 * channel and scale controls, the dialogs and the marker menu items. Handlers that change the
	 * view end with configureGraphPanel, and marker edits end with updateGraph(true).
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();
		if (source == closeButton || source == closeMenuItem) {
			close();
		} else if (source == resizeTimer) {
			configureGraphPanel();
		} else if (scrollTimer != null && source == scrollTimer) {
			updateGraph(true);
		} else {
			int idx;
			// The two type combos for channels 3 and 4 always hold the same choice: idx ^ 1 maps 0
			// to 1 and 1 to 0, and the suppression flag stops the resulting event on the other
			// combo from running this branch again. Choosing EEG (index 0) sets factor 1 and EMG
			// sets factor 10, and the scale combos are refilled with the stored scales for that
			// mode before the view is rebuilt.
			if ((idx = ArrayUtils.indexOf(channelTypeCombos, source)) != -1) {
				// EMG or EEG mode selected
				if (suppressChannelActionEvents) return;
				suppressChannelActionEvents = true;
				int selectedIndex = channelTypeCombos[idx].getSelectedIndex();
				// sync other control (we have two of them)
				channelTypeCombos[idx ^ 1].setSelectedIndex(selectedIndex);
				// Set scale factor and populate channels 3 & 4 scale combos appropriately for this mode.
				channelScaleFactor[2] = channelScaleFactor[3] = (selectedIndex == 0) ? 1 : 10;
				populateChannelScaleCombos(2);
				populateChannelScaleCombos(3);
				suppressChannelActionEvents = false;
				channelControlsChanged();
				configureGraphPanel();
			} else if (ArrayUtils.indexOf(channelEnabledCheckBoxes, source) != -1 || 
					ArrayUtils.indexOf(channelScaleCombos, source) != -1 || source == horzScaleCombo) {
				if (suppressChannelActionEvents) return;
				channelControlsChanged();
				configureGraphPanel();
			} else if (source == channelDefaultButton) {
				// Resets channels 1 and 2 to the default EEG scale and puts channels 3 and 4 in
				// EMG mode with the default EMG scale. Channel events are suppressed while the
				// combos change, so the view is rebuilt only once, at the end.
				suppressChannelActionEvents = true;
				channelScaleCombos[0].setSelectedItem(PreferencesDialog.DEFAULT_EEG_SCALE);
				channelScaleCombos[1].setSelectedItem(PreferencesDialog.DEFAULT_EEG_SCALE);
				for(int j = 2; j < 4; j++) {
					if (channelScaleFactor[j] == 1) {
						channelTypeCombos[j - 2].setSelectedIndex(1);
						channelScaleFactor[j] = 10;
						populateChannelScaleCombos(j);
					}
				}
				channelScaleCombos[2].setSelectedItem(PreferencesDialog.DEFAULT_EMG_ECG_SCALE);
				channelScaleCombos[3].setSelectedItem(PreferencesDialog.DEFAULT_EMG_ECG_SCALE);
				suppressChannelActionEvents = false;
				
				channelControlsChanged();
				configureGraphPanel();
			} else if (source == treatmentInfoButton || source == treatmentInfoMenuItem) {
				// The dialog is created once, with this screen as its save listener, and reused;
				// it shows the current treatment's info text only if a treatment is current.
				if (treatmentInfoDialog == null) {
					treatmentInfoDialog = new TreatmentInfoDialog(frame, this);
					GUIUtils.setBoundsFromPrefs(treatmentInfoDialog.dialog, "review_screen_treatment_info_bounds");
				}
				Treatment t = GPD.treatmentWindow.getCurrentTreatment();
				if (t != null) {
					treatmentInfoDialog.showDialog(t.info, "Treatment Info", Utils.formatDateTime(t.getTreatmentTime()));
				}
			} else if (source == treatmentInfoDialog) {
				// For an event from the info dialog, its edited text is stored as the current
				// treatment's info.
				GPD.treatmentWindow.setCurrentTreatmentInfo(treatmentInfoDialog.getInfo());
				JOptionPane.showMessageDialog(frame, "Treatment Info Saved");
			} else if (source == editMarkersMenuItem) {
				if (editMarkersDialog == null) {
					editMarkersDialog = new MarkerDialogs.EditMarkersDialog(frame);
				}
				// The appearances are saved to preferences only when the dialog reports a change.
				if (editMarkersDialog.show(markersAppearance)) {
					GPD.prefs.setProperty("markers_appearance", MarkerDialogs.EditMarkersDialog.toJson(markersAppearance));
				}
			} else if (source == insertMarkerMenuItem) {
				if (insertMarkerDialog == null) {
					insertMarkerDialog = new MarkerDialogs.InsertMarkerDialog(frame);
				}
				// The new marker goes at the sample position recorded when the popup opened, with
				// the chosen colour and label; marking the data as changed makes close() save the
				// GPDT file.
				GraphPanelCommon.MarkerAppearance ma = insertMarkerDialog.show(markersAppearance); 
				if (ma != null) {
					GraphPanelCommon.Marker m = new GraphPanelCommon.Marker();
					m.position = markerPopupSamplePos;
					m.color = ma.color;
					m.label = ma.label;
					markers.add(m);
					dataChanged = true;
					updateGraph(true);
				}
			} else if (source == deleteMarkerMenuitem && selectedMarker != null) {
				markers.remove(selectedMarker);
				dataChanged = true;
				updateGraph(true);
			}
		}
		
	}


	/**
	 * Entire pane size changed, everything has to be recalculated.
	 * 
	 * Currently attached to resize timer.
	 */
	private void configureGraphPanel() {
	
		// Recomputes the whole layout from the panel size and the channel settings, and does
		// nothing while the panel has zero size. Buffer images and graphics are recreated only
		// when the size changes or none exist yet. It then draws the static parts into the buffer,
		// computes the vertical scales, sets up the scroll bar and redraws the traces into the
		// buffer, leaving the screen update to the repaint request.
		int oldW = graphPanelWidth;
		int oldH = graphPanelHeight;
		graphPanelWidth = graphPanel.getWidth();
		graphPanelHeight = graphPanel.getHeight();
		if (graphPanelWidth == 0 || graphPanelHeight == 0) {
			Utils.logger.warning("ReviewScreen() graphPanel size is 0!");
			return;
		}
		
		// Only recreate Graphics object and buffer when required.
		if (oldW != graphPanelWidth || oldH != graphPanelHeight || bufferImage == null) {
			if (bufferImage != null) {
				bufferImage.flush();
				freshBufferImage.flush();
				bufferG2D.dispose();
			}
			bufferImage = GUIUtils.createOpaqueImage(graphPanelWidth, graphPanelHeight);
			freshBufferImage = GUIUtils.createOpaqueImage(graphPanelWidth, graphPanelHeight);
			bufferG2D = bufferImage.createGraphics();
			if (panelG2D != null) {
				panelG2D.dispose();
			}
			panelG2D = (Graphics2D) graphPanel.getGraphics();
			fontRenderContext = panelG2D.getFontRenderContext(); 
			timelineCharSize = GraphPanelCommon.timelineFont.getStringBounds("M", fontRenderContext);
		}
		
		final int MARGIN_SIZE = 5;
        // Use this to determine label area's width.
		labelArea.width = (int) (GraphPanelCommon.channelScaleFont.getStringBounds("+MMMMuV", 
				fontRenderContext).getWidth() * 1.1);
		// charHeight reserves a row above the areas for segment numbers and one below for seconds,
		// each with a 5-pixel margin. A panel 400 high with charHeight 14 gives labelArea.y 19 and
		// a height of 400 - 28 - 10 = 362, which the graph area shares.
		int charHeight = (int) Math.ceil(timelineCharSize.getHeight());

		labelArea.height = graphPanelHeight - 2 * charHeight - 2 * MARGIN_SIZE;
		labelArea.x = MARGIN_SIZE;
		labelArea.y = charHeight + MARGIN_SIZE;

		// The graph area fills the width to the right of the label area, less the two margins.
		graphArea.width = graphPanelWidth - labelArea.width - 2 * MARGIN_SIZE;
		graphArea.height = labelArea.height;
		graphArea.x = labelArea.x + labelArea.width;
		graphArea.y = labelArea.y;

		// 200 samples per second.
		samplesPerScreen = secondsPerScreen * ThymatronDataSource.SAMPLE_FREQUENCY;
		// pixelsPerSample can be above or below 1; samplesPerPixel rounds its inverse and is at
		// least 1. A graph 500 pixels wide with 2000 samples per screen gives 0.25 pixels per
		// sample and 4 samples per pixel.
		pixelsPerSample = graphArea.width / (float) samplesPerScreen;
		samplesPerPixel = Math.max((int) (1 / pixelsPerSample + 0.5f), 1);
		
		bufferG2D.setColor(GraphPanelCommon.panelBgColor);
		bufferG2D.fillRect(0, 0, graphPanelWidth, graphPanelHeight);
		
		// With no channel enabled, only the background is drawn and the per-channel values stay as
		// they were.
		if (numChannelsEnabled != 0) {
			channelHeight = graphArea.height / numChannelsEnabled; 
			int zeroY = channelHeight / 2 + graphArea.y;
			for (int i = 0; i < 4; i++) {
				if (channelEnabled[i]) {
					channelZeroY[i] = zeroY;
					zeroY += channelHeight;
				}
			}
				
			// The label area and background are drawn before the snapshot into freshBufferImage,
			// which updateGraph restores first on every redraw. The grid and timelines depend on
			// the first sample, so they are drawn after the snapshot here and again by each
			// redraw.
			drawLabelArea();
			Graphics2D freshG2D = freshBufferImage.createGraphics();
			freshG2D.drawImage(bufferImage, 0, 0, null);
			freshG2D.dispose();
			drawGraphGrid();
			drawTimelines();
	        
			for (int i = 0; i < 4; i++) {
				if (channelEnabled[i]) {
					// Vertical pixels per data unit, with 8 units per µV divided by the scale
					// factor. Channel height 200, factor 1 and scale 50 give 200 / (8 * 50 * 4) =
					// 0.125, so a value of 400 units (50 µV) sits 50 pixels from the zero line, a
					// quarter of the band, on the +50µV label's grid line.
					float ADunitsPerUv = 8.0f / channelScaleFactor[i];
					// The channel scale value maps to a quarter of the channel height.
					verticalScale[i] = channelHeight / (ADunitsPerUv * channelScale[i] * 4.0f);
					// Each channel's calibration coefficient multiplies its scale; updateGraph
					// uses only this calibrated value.
					calibratedVerticalScale[i] = verticalScale[i] * calCoefs[i];
				}
			}
		}
				
		// setValues fires a change on the scroll model; the flag makes stateChanged skip it, since
		// updateGraph follows anyway.
		suppressScrollStateChange = true;
		setupScrollbar(firstSampleNo);
		suppressScrollStateChange = false;
		// Draws into the buffer only; the repaint below has GraphPanel.paint copy the buffer to
		// the screen.
		updateGraph(false);
		graphPanel.repaint();
	
	}


	/**
	 * Fills and borders the label area, then writes each enabled channel's name right-aligned 3
	 * pixels from the area's right edge at its zero line. It writes the scale as +value and -value
	 * a quarter band above and below, at the same heights as the grid's quarter lines. Adding a
	 * quarter of the text height to the baseline centres the text on those lines.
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

		for(int n = 0; n < 4; n++) {
			if (channelEnabled[n]) {
				Rectangle2D r = GraphPanelCommon.channelNameFont.getStringBounds(channelName[n], fontRenderContext); 
				g.drawString(channelName[n], (float) (labelArea.x + labelArea.width - r.getWidth() - 3),
						(float) (channelZeroY[n] + r.getHeight() / 4)); 
			}
		}

		g.setFont(GraphPanelCommon.channelScaleFont);
		for(int n = 0; n < 4; n++) {
			if (channelEnabled[n]) {
				
				String[] scales = new String[] {Utils.fmt("+%d\u00b5V", channelScale[n]), 
						Utils.fmt("-%d\u00b5V", channelScale[n]) };
				float[] pos = new float[] {channelZeroY[n] - channelHeight / 4, channelZeroY[n] + channelHeight / 4};
				for(int i = 0; i < 2; i++) {
					Rectangle2D r = GraphPanelCommon.channelScaleFont.getStringBounds(scales[i], fontRenderContext); 
					g.drawString(scales[i], (float) (labelArea.x + labelArea.width - r.getWidth() - 3),
							(float) (pos[i] + r.getHeight() / 4));
				}
			}
		} 

	}
	
	
	/**
	 * Fills the graph area and draws the grid. Vertical marks fall every 40 samples: on multiples
	 * of SAMPLE_FREQUENCY they span the full height, and elsewhere they are short notches, a
	 * twentieth of the band on each side of every zero line.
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

		// Draw one fifth of second lines.
		final int ONE_FIFTH_FREQ = 40; 
		int notchSize = channelHeight / 20;

		// Starts at the first multiple of 40 strictly after firstSampleNo: 0 gives 40, 50 gives
		// 80, and 80 gives 120. A mark exactly at the left edge is therefore left to the area
		// border.
		int sampleCntr = (firstSampleNo + ONE_FIFTH_FREQ) - (firstSampleNo % ONE_FIFTH_FREQ);
		for(int last = firstSampleNo + samplesPerScreen; sampleCntr < last; sampleCntr += ONE_FIFTH_FREQ) {
			int x = x0 + (int) ((sampleCntr - firstSampleNo) * pixelsPerSample);
			if (sampleCntr % ThymatronDataSource.SAMPLE_FREQUENCY == 0) {
				g.drawLine(x, y0, x, y1);
			} else {
				for(int j = 0; j < 4; j++) {
					if (channelEnabled[j]) {
						g.drawLine(x, channelZeroY[j] - notchSize, x, channelZeroY[j] + notchSize);
					}
				}
			}
		}

		// Each enabled channel gets a zero line and lines a quarter band above and below it.
		int quarterHeight = channelHeight / 4;

		for(int i = 0; i < 4; i++) {
			if (channelEnabled[i]) {
				g.drawLine(x0, channelZeroY[i], x1, channelZeroY[i]);
				g.drawLine(x0, channelZeroY[i] - quarterHeight, x1, channelZeroY[i] - quarterHeight);
				g.drawLine(x0, channelZeroY[i] + quarterHeight, x1, channelZeroY[i] + quarterHeight);
			}
		}

		// These separate the channels, don't draw one at bottom.
		g.setStroke(GraphPanelCommon.thickGridStroke);
		// With n channels enabled, n - 1 thick lines separate the bands.
		for(int i = 1; i < numChannelsEnabled; i++) {
			int y = y0 + channelHeight * i;
			g.drawLine(x0, y, x1, y);
		}

		g.setColor(GraphPanelCommon.areaBorderColor);
		g.setStroke(GraphPanelCommon.thickGridStroke);
		g.draw(graphArea);
		
	}


	/**
	 * Writes segment numbers above the graph and seconds below it, each label centred on its
	 * boundary and clamped so it stays inside the graph's horizontal span.
	 */
	private void drawTimelines() {

		Graphics2D g = bufferG2D;
		int x0 = graphArea.x;
		int x1 = x0 + graphArea.width;
		
		g.setColor(GraphPanelCommon.timelineColor);
		
		int y = (int)(labelArea.getY() - timelineCharSize.getHeight() / 3);
		g.setFont(GraphPanelCommon.timelineLabelFont);
		g.drawString("Segment:", labelArea.x, y);		
		g.setFont(GraphPanelCommon.timelineFont);
		// When firstSampleNo falls inside a segment, the first label is the next segment, placed
		// at the number of samples left until it starts. With segment length S and firstSampleNo
		// 2.5 S, segment 3 is drawn 0.5 S samples from the left edge.
		int segNo = firstSampleNo / ThymatronDataSource.SAMPLES_PER_SEGMENT;
		int screenSampleCntr = firstSampleNo % ThymatronDataSource.SAMPLES_PER_SEGMENT;
		if (screenSampleCntr != 0) {
			segNo++;
			screenSampleCntr = ThymatronDataSource.SAMPLES_PER_SEGMENT - screenSampleCntr;
		}
		for(; screenSampleCntr < samplesPerScreen; screenSampleCntr += ThymatronDataSource.SAMPLES_PER_SEGMENT) {
			String label = Integer.toString(segNo);
			int w = (int) (label.length() * timelineCharSize.getWidth());
			int x = x0 + (int)(screenSampleCntr * pixelsPerSample - w / 2);
			// Clamp.
			x = Utils.clamp(x, x0, x1 - w);
			g.drawString(label, x, y);
			segNo++;
		}
		
		y = (int)(labelArea.getY() + labelArea.getHeight() + timelineCharSize.getHeight());
		g.setFont(GraphPanelCommon.timelineLabelFont);
		g.drawString("Time:", labelArea.x, y);
		g.setFont(GraphPanelCommon.timelineFont);
		int sec = firstSampleNo / ThymatronDataSource.SAMPLE_FREQUENCY;
		screenSampleCntr = firstSampleNo % ThymatronDataSource.SAMPLE_FREQUENCY;
		if (screenSampleCntr != 0) {
			sec++;
			screenSampleCntr = ThymatronDataSource.SAMPLE_FREQUENCY - screenSampleCntr;
		}
		// Uses <= here, unlike the segment loop, so a second that falls exactly on the right edge
		// still gets its label.
		for(; screenSampleCntr <= samplesPerScreen; screenSampleCntr += ThymatronDataSource.SAMPLE_FREQUENCY) {
			String label = Integer.toString(sec);
			int w = (int) (label.length() * timelineCharSize.getWidth());
			int x = x0 + (int)(screenSampleCntr * pixelsPerSample - w / 2);
			// Clamp.
			x = Utils.clamp(x, x0, x1 - w);
			g.drawString(label, x, y);
			sec++;
		}
	
	}


	/**
	 * Set up and display scrollbar for newFirstSample: sets first sample we display in the graph panel.
	 * 
	 * @param newFirstSample First sample we will display on screen.
	 */
	private void setupScrollbar(int newFirstSample) {
		
		// Clamps the first sample so a full screen fits in the data, then sets value, extent,
		// minimum 0 and maximum numSamplePoints. The unit increment is SAMPLE_FREQUENCY samples,
		// or an eighth of a screen if that is smaller; a page is 7/8 of a screen, 1750 samples
		// when a screen holds 2000.
		firstSampleNo = Utils.clamp(newFirstSample, 0, numSamplePoints - samplesPerScreen);
		
		graphScrollBar.setValues(firstSampleNo, samplesPerScreen, 0, numSamplePoints);
		// Typical case: increment by one second, page by 7/8 screen.  
		graphScrollBar.setUnitIncrement(Math.min(ThymatronDataSource.SAMPLE_FREQUENCY, samplesPerScreen / 8));
		graphScrollBar.setBlockIncrement(samplesPerScreen * 7 / 8);
	
	}


	@Override
	public void componentMoved(ComponentEvent e) {
	}


	/**
	 * Acts only while the frame is showing, so size changes before it is shown start no layout;
	 * componentShown starts one for the first display.
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		if (frame.isShowing()) {
			resizeTimer.restart();
		}
	}


	@Override
	public void componentShown(ComponentEvent e) {
		resizeTimer.restart();
	}


	@Override
	public void componentHidden(ComponentEvent e) {		
		// Stops a pending layout so it does not run against a hidden panel.
		if (resizeTimer.isRunning()) {
			resizeTimer.stop();
		}
	}

	
	/**
	 * Reports running while the frame is visible; close() hides it.
	 */
	@Override
	public boolean isRunning() {

		return frame.isVisible();
	
	}
	
	
	@Override
	public void quitDriver() {
		close();
	}
	

	/**
	 * Only a changed data file is reported, since only a changed GPDT file is rewritten.
	 */
	@Override
	public List<Path> getDataFiles() {
		
		if (!dataChanged) {
			return Collections.emptyList();
		}
		return Arrays.asList(dataFilePath);
		
	}


	@Override
	public String getSummaryText() {
		return null;
	}


	/**
	 * Turns a scroll model change into a new first sample. With scrollDelay 0, every change
	 * redraws at once. Otherwise, while the value is adjusting (thumb or mouse drag), the
	 * single-shot timer is started only if idle, so at most one redraw happens per delay and it
	 * uses the newest firstSampleNo; when adjusting ends, the timer is stopped and the graph is
	 * redrawn immediately.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		
		Object source = e.getSource();
		if (source == scrollModel && !suppressScrollStateChange) {
			firstSampleNo = scrollModel.getValue();
			if (scrollDelay == 0) {
				updateGraph(true);
			} else {
				boolean timerRunning = scrollTimer.isRunning();
				if (scrollModel.getValueIsAdjusting()) {
					if (!timerRunning) {
						scrollTimer.start();
					}
				} else {
					if (timerRunning) { 
						scrollTimer.stop();
					}
					updateGraph(true);
				}
			}
		}
	
	}


	/**
	 * Redraws the buffer for the current first sample: it restores the snapshot, redraws the grid
	 * and timelines, plots traces and markers, and copies the graph columns to the panel when
	 * paintScreen is true.
	 */
	private void updateGraph(boolean paintScreen) { 

		int p = 0;
		int endSample = Math.min(firstSampleNo + samplesPerScreen, numSamplePoints);
		// pendingPixelCount accumulates pixelsPerSample, and a point is plotted once it reaches
		// one pixel; its whole part is the x step. At 0.25 pixels per sample a point is plotted
		// every fourth sample, one pixel apart; at 2.5 the steps alternate between 2 and 3 pixels.
		float pendingPixelCount = 0;
		bufferG2D.drawImage(freshBufferImage, 0, 0, null);
		drawGraphGrid();
		drawTimelines();
		bufferG2D.setStroke(GraphPanelCommon.traceStroke);
		bufferG2D.setColor(GraphPanelCommon.traceColor);
		for(int i = firstSampleNo; i < endSample; i++) {
			pendingPixelCount += pixelsPerSample;
			if (!(pendingPixelCount < 1)) {
				int pixelStep = (int) pendingPixelCount;
				pendingPixelCount -= pixelStep;
				// Each plotted point examines samples i - samplesPerPixel + 1 up to i +
				// samplesPerPixel - 1, clipped to the data; with 4 samples per pixel that is seven
				// samples around i. Indexes are multiplied by 4 for the interleaved layout, and
				// the inner loop steps by 4 from the channel offset.
				int multisampleStartIdx = (Math.max(i - samplesPerPixel + 1, 0)) * 4;
				int multisampleEndIdx = Math.min(i + samplesPerPixel, numSamplePoints) * 4;
				for (int j = 0; j < 4; j++) {
					if (channelEnabled[j]) {
						// The first point of each screen sits on the graph's left edge; later
						// points add the step to the previous x.
						pixelArrayX[j][p] = (p == 0) ? graphArea.x : pixelArrayX[j][p - 1] + pixelStep;
						// Use the sample with the largest magnitude around this pixel.
						int val = 0;
						for(int idx = multisampleStartIdx + j; idx < multisampleEndIdx; idx += 4) {
							int sample = samples[idx];
							if (Math.abs(sample) > Math.abs(val)) {
								val = sample;
							}
						}
						// Positive values go up from the zero line, and the offset is clamped to
						// half a band so a trace never crosses into a neighbouring channel.
						pixelArrayY[j][p] = channelZeroY[j] - Utils.clamp((int)(val * calibratedVerticalScale[j]), 
								-channelHeight / 2, channelHeight / 2);
					}
				}
				p++;
				// A full batch is drawn, and its last point becomes the first of the next batch,
				// so consecutive polylines join without a gap.
				if (p == MAX_PIXEL_BATCH_SIZE) {
					for (int j = 0; j < 4; j++) {
						if (channelEnabled[j]) {
							bufferG2D.drawPolyline(pixelArrayX[j], pixelArrayY[j], p);
							// last point of previous batch is first of new batch
							pixelArrayX[j][0] = pixelArrayX[j][p - 1];
							pixelArrayY[j][0] = pixelArrayY[j][p - 1];
						}
					}
					p = 1;
				}
			}
		}
		// A leftover batch of a single point forms no line and is not drawn.
		if (p > 1) {
			for (int j = 0; j < 4; j++) {
				if (channelEnabled[j]) {
					bufferG2D.drawPolyline(pixelArrayX[j], pixelArrayY[j], p);
				}
			}
		}
		
		// Markers are drawn after the traces, so they appear on top.
		drawMarkers(endSample);
		
		if (paintScreen) {
			// Only the graph area's columns are copied, over the full panel height, which covers
			// the timelines; the label area does not change when scrolling.
			panelG2D.drawImage(bufferImage, graphArea.x, 0, graphArea.x + graphArea.width, graphPanelHeight,
					graphArea.x, 0, graphArea.x + graphArea.width, graphPanelHeight, null);
		}
	
	}


	/**
	 * Draws each marker whose sample position is on screen as a full-height line in its colour,
	 * with its label 5 pixels right of the line and 15 below the graph top.
	 */
	private void drawMarkers(int endSample) {

		bufferG2D.setStroke(GraphPanelCommon.thinGridStroke);
		bufferG2D.setFont(GraphPanelCommon.markerFont);
		for(GraphPanelCommon.Marker m : markers) {
			if (m.position >= firstSampleNo && m.position < endSample) {
				int x = (int) (graphArea.x + (m.position - firstSampleNo) * pixelsPerSample);
				bufferG2D.setColor(m.color);
				bufferG2D.drawLine(x, graphArea.y, x, graphArea.y + graphArea.height);
				bufferG2D.drawString(m.label, x + 5, graphArea.y + 15);
			}
		}
	
	}


    /**
     * Returns the first marker in list order whose position is less than 40 samples from
     * samplePos, or null.
     */
    private GraphPanelCommon.Marker getMarkerNear(int samplePos) {
		
		for(GraphPanelCommon.Marker m : markers) {
			if (Math.abs(m.position - samplePos) < 40) return m;
		}
		return null;
	
	}


	//---------------- inner classes ---------------------------------

	private class GraphPanel extends JPanel {
		
		/** Not double buffered, paint() copies from our own buffer image. */ 
		private GraphPanel() {
			// Passing false turns off JPanel double buffering; paint copies from this screen's
			// buffer instead.
			super(false);
		}
		
		@Override
		public void paint(Graphics g) {
			// Called when frame is resized, visibility is changed, etc.
			// Buffer image then has to be copied to the screen.
			Rectangle r = g.getClipBounds();
			if (bufferImage != null) {
				g.drawImage(bufferImage, r.x, r.y, r.x + r.width, r.y + r.height, 
						r.x, r.y, r.x + r.width, r.y + r.height, null);
			}
		}
		
	}


	private class ReviewWindowListener extends WindowAdapter {
		
		@Override
		public void windowClosing(WindowEvent e) {
			// Closing the window runs the same close() as the Close button.
			close();
		}
	
	}

	
	private static class TreatmentInfoDialog extends InfoAreaDialog {
				
		TreatmentInfoDialog(Window parent, ActionListener saveListener) {
			super(parent, saveListener);
		}


		void showDialog(String info, String title, String label) { 
			infoArea.setText(info);
			// Show top of text.
			infoArea.setCaretPosition(0);
			showDialog(title, label);
		}


		String getInfo() {
			return infoArea.getText();
		}
		
	}


	/**
	 * Drags in the graph panel scroll the view; a popup trigger inside the graph area of a GPDT
	 * view opens the marker menu instead.
	 */
	private class ReviewMouseListener extends MouseAdapter {
		
		/** X location where mouse was first pressed. */
		int startX;
		
		/** First sample no. when x was first pressed. */
		int startSampleNo;
		
		/** If true we are currently dragging. */
		boolean dragging;
		
		
		@Override
		public void mousePressed(MouseEvent e) {
			
			// The popup trigger is tested on both press and release because platforms raise it on
			// different events.
			if (!maybeShowPopup(e)) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					startX = e.getX();
					startSampleNo = firstSampleNo;
					dragging = true;
				}
			}

		}

		
		@Override
		public void mouseDragged(MouseEvent e) {
			
			if (dragging) {
				int x = e.getX();
				int diff = startX - x;
				// Dragging left gives a positive difference and moves later in the data: at 0.25
				// pixels per sample, 100 pixels to the left moves 400 samples forward. Marking the
				// value as adjusting sends redraws through the scroll timer.
				int samplesDiff = (int)(diff / pixelsPerSample);
				scrollModel.setValueIsAdjusting(true);
				scrollModel.setValue(startSampleNo + samplesDiff);
			}
		
		}


		@Override
		public void mouseReleased(MouseEvent e) {
			
			if (!maybeShowPopup(e)) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					// Ending the adjusting state lets stateChanged stop the timer and draw the
					// final position at once.
					scrollModel.setValueIsAdjusting(false);
					dragging = false;
				}
			}
		
		}
		

		private boolean maybeShowPopup(MouseEvent e) {
			
			// Markers can only be edited in GPDT files.
			if (dataFormat != 1) return false;
			
			int x = e.getX();
			int y = e.getY();

			// Converts the click's x to a sample position, finds a marker within 40 samples, and
			// enables Delete only if one exists.
			if (graphArea.contains(x, y) && e.isPopupTrigger()) {
				markerPopupSamplePos = (int) ((x - graphArea.x) / pixelsPerSample) + firstSampleNo;
				selectedMarker = getMarkerNear(markerPopupSamplePos);
				deleteMarkerMenuitem.setEnabled(selectedMarker != null);
				graphPopupMenu.show(graphPanel, x, y);
				return true;
			}
			return false;

		}
		
	}

	
}
