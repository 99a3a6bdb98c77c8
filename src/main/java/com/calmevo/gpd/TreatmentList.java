/*
 * Runs the window that lists one patient's treatments newest first, shows the selected treatment's
 * info text for editing, and sends menu items, toolbar buttons, timers and the search field
 * through one actionPerformed. Edits reach the database in two stages: a one-second idle timer
 * copies the info text into the selected Treatment and queues it in treatmentsToSave, and a slower
 * autosave timer writes that queue as a batch. Collecting and viewing run through an external
 * driver: the list window is hidden, a wait frame is shown, and the DriverResultHandler callbacks
 * show the hidden windows again and store the resulting data files. After a collection, marker
 * timestamps, template insertion, summary reports, PDF, printing and HL7 export run in a fixed
 * order, with a 250 ms GUI timer deferring steps that must wait for the window or the template
 * helper. The constructor builds a reusable window, and init must load a patient before it is
 * shown.
 */
package com.calmevo.gpd;

import com.calmevo.gpd.gui.ButtonBar;
import com.calmevo.thymatron.GPDTFile;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.joda.time.LocalDateTime;

/**
 * Registers itself as the listener for its own controls, its three timers, the driver and the
 * template helper, so almost all behaviour enters through the interface methods below.
 */
final class TreatmentList implements ActionListener, ListSelectionListener, DocumentListener, FocusListener,
		Driver.DriverResultHandler, TemplateHelper.TemplateHelperListener {

	/**
	 * The Swing components are looked up by name in the constructor from the form file
	 * TreatmentList.jfd.
	 */
	private JFrame  treatmentListFrame;
	private JLabel  patientNameLabel;
	private JTextArea  infoArea;
	private JList<String>  treatmentList;
	private DefaultListModel<String>  listModel;
	private JSplitPane  splitPane;
	private JPanel  buttonPanel;
	private JTextField  searchField;
	private JButton  searchButton, returnButton;
	private JMenuBar  menuBar;
	private JMenuItem  importMenuItem, exportCSVMenuItem, exportCSVGraphMenuItem;
	private JMenuItem  exportPDFMenuItem, exportAllPDFMenuItem;
	private JMenuItem  exportEDFMenuItem, exportAllEDFMenuItem;
	private JMenuItem  printChartMenuItem;
	private JMenuItem  printReportMenuItem, summaryReportsMenuItem;
	private JMenuItem  closeMenuItem, editPatientInfoItem;
	private JMenuItem  tableMenuItem, defaultTableMenuItem;
	private JMenuItem printableTableMenuItem;
	private JMenuItem  graphMenuItem;
	private JMenuItem  emptyTreatmentMenuItem;
	private JMenuItem  collectIntoMenuItem, importIntoMenuItem;
	private JMenuItem  deleteDataFileMenuItem, saveDataFilesMenuItem;
	private JMenuItem  insertMarkerTimestampsMenuItem;
	private JMenuItem  hl7SaveTreatmentMenuItem, hl7SendTreatmentMenuItem;
	private JMenuItem  preferencesMenuItem;
	private JMenuItem  collectTreatmentMenuItem, viewGraphMenuItem;
	private JMenuItem  deleteTreatmentMenuItem, changeDateMenuItem, filesMenuItem, compareMenuItem;
	private JMenuItem  finalizeMenuItem, unfinalizeMenuItem;

	/**
	 * Wait frame shown while a collection or viewer runs; its window close does nothing, which
	 * leaves cancelDriverButton as the way to stop the driver from this frame.
	 */
	private JFrame  driverFrame;
	private JButton  cancelDriverButton;
	private JLabel  waitMsgLabel;
	private JFileChooser  importFileChooser, exportFileChooser;
	/**
	 * Non-null while a driver run is in progress: collect and view refuse to start while it is
	 * set, and onDriverComplete and onDriverFailed clear it.
	 */
	private Driver.DriverWatchdog watchdog;
	/**
	 * Holds one of the three constants below; it selects the completion step in onDriverComplete
	 * and the wording of the busy message.
	 */
	private int driverMode;
	private static final int  DRIVER_COLLECT = 1, DRIVER_VIEW = 2, DRIVER_COLLECT_INTO = 3;

	private Patient patient;
	/**
	 * Kept sorted newest first by populateTreatmentList, so a row index in the JList is also an
	 * index into this list; selectedRow, the search and the compare combos depend on that.
	 */
	private List<Treatment> treatments;
	private Treatment  currentTreatment;
	/**
	 * Row of the selected treatment, or -1 when nothing is selected.
	 */
	private int selectedRow;
	/**
	 * Treatments whose in-memory state is newer than the database; callers check contains before
	 * adding, so each treatment appears once, and the list is cleared only after a successful
	 * batch save.
	 */
	private List<Treatment> treatmentsToSave;
	/**
	 * Set by every insert or remove in the info area, cleared by checkInfoArea.
	 */
	private boolean infoChanged;
	/**
	 * Fires one second after the last edit to copy the info text into the current treatment.
	 */
	private Timer  infoTimer;
	/**
	 * Periodic autosave of treatmentsToSave; stopped while a driver runs and restarted by the
	 * driver callbacks.
	 */
	private Timer  saveTimer;
	/**
	 * Polls every 250 ms for the deferred tasks flagged in guiTimerTaskSet and stops itself once
	 * no flag is left.
	 */
	private Timer  guiTimer;
	private BitSet guiTimerTaskSet; // GUI Tasks bit flags:
	/**
	 * Bit indices into guiTimerTaskSet; when both bits are set, guiTimerTick handles the template
	 * insertion first because it checks that bit in an if/else chain.
	 */
	private static final int  GUI_TASK_INSERT_TEMPLATE = 0;
	private static final int  GUI_TASK_COLLECT_INTO = 1;
	private boolean  autoSavePrintAfterTemplate; // auto save/print when template finished/canceled

	/**
	 * Set when an empty treatment is created with template insertion; once the template finishes,
	 * a collect-into is queued on the GUI timer.
	 */
	private boolean  collectIntoAfterTemplate;
	/**
	 * Windows hidden while a driver runs, pushed at the front; the first entry becomes the parent
	 * for messages, and every entry is popped and shown again when the driver ends.
	 */
	private Deque<Component> driverHiddenComponents;

	private CompareDialog compareDialog;
	private DateTimeDialog dateTimeDialog;
	private ChooseTreatmentFields  chooseFieldsDialog;
	private TreatmentsChart  treatmentsChart;
	private TreatmentsGraph  treatmentsGraph;
	private ChooseTreatmentsDialog  treatmentChooser;
	private PatientInfoDialog  patientInfoDialog;
	private FileDialog  fileDialog;
	private PatientSummaryTemplatesDialog  summaryTemplatesDialog;

	private GpdDAO dao;
	/**
	 * Patient fields parsed by processPatientInfo; passed with currentTreatmentMap to the template
	 * helper as its parent field maps.
	 */
	private Map<String, String> patientFieldMap;

	private TemplateHelper  templateHelper;
	/**
	 * Fields parsed from the treatment template file; a LinkedHashMap keeps them in the order
	 * parseFields inserts them.
	 */
	private Map<String, String> templateMap;
	/**
	 * Refilled on every selection with the counter, date, patient and position keys of the
	 * selected treatment.
	 */
	private Map<String, String> currentTreatmentMap;

	private Treatment  viewedTreatment; // the treatment for which a data file is being viewed
	private String  viewedTreatmentDatakey; // key of the data file currently being viewed

	private Map<String, JMenuItem>  actionMenuItemMap; // maps actions to menu items
	private ButtonBar  buttonBar;

	/**
	 * Builds both windows from form files, wires listeners and timers, and restores the saved
	 * geometry; the whole body sits in one try, so a failure is only logged and leaves every field
	 * assigned after it null. No patient is loaded here; init does that.
	 */
	TreatmentList(GpdDAO dao) {
		try {
			FormModel  formModel = FormLoader.load("com/calmevo/gpd/TreatmentList.jfd");
			FormCreator  creator = new FormCreator(formModel);
			treatmentListFrame = (JFrame)creator.createWindow(null);
			patientNameLabel = creator.getLabel("patientNameLabel");
			infoArea = creator.getTextArea("infoArea");
			treatmentList = creator.getList("treatmentList");
			splitPane = creator.getSplitPane("splitPane");
			buttonPanel = creator.getPanel("buttonPanel");
			searchField = creator.getTextField("searchField");
			searchButton = creator.getButton("searchButton");
			returnButton = creator.getButton("returnButton");
			menuBar = creator.getMenuBar("menuBar");
			emptyTreatmentMenuItem = creator.getMenuItem("emptyTreatmentMenuItem");
			collectIntoMenuItem = creator.getMenuItem("collectIntoMenuItem");
			importIntoMenuItem = creator.getMenuItem("importIntoMenuItem");
			deleteDataFileMenuItem = creator.getMenuItem("deleteDataFileMenuItem");
			saveDataFilesMenuItem = creator.getMenuItem("saveDataFilesMenuItem");
			insertMarkerTimestampsMenuItem = creator.getMenuItem("insertMarkerTimestampsMenuItem");
			collectTreatmentMenuItem = creator.getMenuItem("collectTreatmentMenuItem");
			viewGraphMenuItem = creator.getMenuItem("viewGraphMenuItem");
			deleteTreatmentMenuItem = creator.getMenuItem("deleteTreatmentMenuItem");
			changeDateMenuItem = creator.getMenuItem("changeDateMenuItem");
			filesMenuItem = creator.getMenuItem("filesMenuItem");
			compareMenuItem = creator.getMenuItem("compareMenuItem");
			finalizeMenuItem = creator.getMenuItem("finalizeMenuItem");
			unfinalizeMenuItem = creator.getMenuItem("unfinalizeMenuItem");
			hl7SaveTreatmentMenuItem = creator.getMenuItem("hl7SaveTreatmentMenuItem");
			hl7SendTreatmentMenuItem = creator.getMenuItem("hl7SendTreatmentMenuItem");
			preferencesMenuItem = creator.getMenuItem("preferencesMenuItem");
			importMenuItem = creator.getMenuItem("importMenuItem");
			exportCSVMenuItem = creator.getMenuItem("exportCSVMenuItem");
			exportCSVGraphMenuItem = creator.getMenuItem("exportCSVGraphMenuItem");
			exportPDFMenuItem = creator.getMenuItem("exportPDFMenuItem");
			exportAllPDFMenuItem = creator.getMenuItem("exportAllPDFMenuItem");
			exportEDFMenuItem = creator.getMenuItem("exportEDFMenuItem");
			exportAllEDFMenuItem = creator.getMenuItem("exportAllEDFMenuItem");
			printChartMenuItem = creator.getMenuItem("printChartMenuItem");
			printReportMenuItem = creator.getMenuItem("printReportMenuItem");
			summaryReportsMenuItem = creator.getMenuItem("summaryReportsMenuItem");
			closeMenuItem = creator.getMenuItem("closeMenuItem");
			editPatientInfoItem = creator.getMenuItem("editPatientInfoItem");
			tableMenuItem = creator.getMenuItem("tableMenuItem");
			defaultTableMenuItem = creator.getMenuItem("defaultTableMenuItem");
			printableTableMenuItem = creator.getMenuItem("printableTableMenuItem");
			graphMenuItem = creator.getMenuItem("graphMenuItem");

			// attach event listeners
			for (JButton b : new JButton[] {searchButton, returnButton}) b.addActionListener(this);
			// Pressing Enter in the search field runs the same search as the search button.
			searchField.addActionListener(this);
			// Binds Ctrl+F to focus the search field, Escape to focus the list, and Enter on the
			// list to the view-graph menu item.
			GUIUtils.attachFocusAccelerator(searchField, "ctrl F", "focusSearch");
			GUIUtils.attachFocusAccelerator(treatmentList, "ESCAPE", "focusTreatmentList");
			GUIUtils.addMenuEquivalentAccelerator(treatmentList, viewGraphMenuItem, 0,
					"ENTER", "viewGraph");
			// Every item in this array gets this class as listener and becomes reachable from
			// toolbar buttons through actionMenuItemMap.
			JMenuItem[] menuItems = new JMenuItem[] {tableMenuItem, defaultTableMenuItem, printableTableMenuItem, editPatientInfoItem, 
					graphMenuItem, importMenuItem, exportCSVMenuItem, exportCSVGraphMenuItem, closeMenuItem, emptyTreatmentMenuItem,
					collectIntoMenuItem, importIntoMenuItem, deleteDataFileMenuItem, saveDataFilesMenuItem,
					insertMarkerTimestampsMenuItem, exportPDFMenuItem, exportAllPDFMenuItem, printChartMenuItem, printReportMenuItem,
					summaryReportsMenuItem, exportEDFMenuItem, exportAllEDFMenuItem, hl7SaveTreatmentMenuItem, hl7SendTreatmentMenuItem, preferencesMenuItem,
					collectTreatmentMenuItem, viewGraphMenuItem, deleteTreatmentMenuItem,
					changeDateMenuItem, filesMenuItem, compareMenuItem, finalizeMenuItem, unfinalizeMenuItem};
			for (JMenuItem item : menuItems) item.addActionListener(this);
			// With restricted preference access the item is both hidden and disabled.
			if (Utils.parseBoolean(GPD.config.getProperty("restrict-preference-access"))) {
				preferencesMenuItem.setVisible(false); preferencesMenuItem.setEnabled(false);
			}

			// map action names to menu items -- NOTE: action names in the gui-config XML file for the treatment-list
			//	MUST correspond to the text (uppercase, without "...") of one of the menu items listed in the above array.
			actionMenuItemMap = new HashMap<String, JMenuItem>(menuItems.length*4/3+4);
			for (JMenuItem item : menuItems)
				actionMenuItemMap.put(item.getText().replace("...", "").toUpperCase(), item);

			// add GUI config buttons
			buttonBar = GPD.guiLoader.loadButtonBar("treatment-list");
			// When no button bar is configured nothing is added, and the button lookup at the end
			// of actionPerformed finds no index.
			if (buttonBar != null) {
				buttonPanel.add(buttonBar.getButtonPanel());
				for (JButton b : buttonBar.getButtons()) b.addActionListener(this);
			}

			// set up dynamic GUI elements
			splitPane.setResizeWeight(0.3);
			listModel = new DefaultListModel<String>();
			treatmentList.setModel(listModel);
			treatmentList.addListSelectionListener(this);
			treatmentList.addMouseListener(new TreatmentsMouseListener());
			// Document events drive the idle timer, and losing focus commits edits at once through
			// checkInfoArea.
			infoArea.getDocument().addDocumentListener(this);
			infoArea.addFocusListener(this);
			GUIUtils.attachDisplayFieldsAction(infoArea);

			// The helper works on the info area and resolves fields from templateMap plus the two
			// parent maps; these map objects stay the same for the window's life and are refilled
			// in place.
			templateHelper = GUIUtils.attachTemplateHelper(infoArea, this);
			templateMap = new LinkedHashMap<String, String>();
			templateHelper.setTemplate(templateMap);
			patientFieldMap = new HashMap<String, String>();
			currentTreatmentMap = new HashMap<String, String>();
			templateHelper.setParentFieldMaps(currentTreatmentMap, patientFieldMap);
			menuBar.add(templateHelper.createTemplateMenu("Template"));
			GUIUtils.addHelpMenu(menuBar, true);

			// Closing only hides the frame, so the same instance is reused for the next patient;
			// the window listener runs close() to save and return to the patient window.
			treatmentListFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			treatmentListFrame.addWindowListener(new TreatmentsWindowListener());
			treatmentListFrame.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());

			// set up driver "Please Wait" UI
			formModel = FormLoader.load("com/calmevo/gpd/CollectFrame.jfd");
			creator = new FormCreator(formModel);
			driverFrame = (JFrame)creator.createWindow(null);
			cancelDriverButton = creator.getButton("cancelDriverButton");
			waitMsgLabel = creator.getLabel("waitMsgLabel");
			driverFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			driverFrame.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());
			cancelDriverButton.addActionListener(this);

			JRootPane  rootPane = treatmentListFrame.getRootPane();
			// Binds the debug keystroke anywhere in the focused window to debugTriggered.
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(GUIUtils.DEBUG_KEYSTROKE, "DEBUG");
			rootPane.getActionMap().put("DEBUG", new AbstractAction() {
				public void actionPerformed(ActionEvent e) { debugTriggered(); }
			});

			// load timer controlling autosave check interval
			infoTimer = new Timer(1000, this);
			// Configured seconds are clamped to 5..60: a missing or unparsable value gives 45, so
			// saves run every 45000 ms; a configured 90 becomes 60.
			int autosaveInterval = Utils.clamp(Utils.parseInt(
					GPD.config.getProperty("info-autosave-interval"), 45), 5, 60);
			saveTimer = new Timer(autosaveInterval*1000, this);
			guiTimer = new Timer(250, this);
			guiTimerTaskSet = new BitSet();

			// Both lists are created once here and reused across patients.
			treatmentsToSave = new LinkedList<Treatment>();
			driverHiddenComponents = new LinkedList<Component>();
			this.dao = dao;

			// set treatments window bounds from properties
			GUIUtils.setBoundsFromPrefs(treatmentListFrame, "treatment_list_bounds");
			splitPane.setDividerLocation(Utils.parseInt(GPD.prefs.getProperty("treatment_list_divider"), 185));
		}
		catch (Exception ex) { Utils.logger.log(Level.WARNING, "TreatmentList()", ex); }
	}

	/**
	 * Hidden debug commands for the selected treatment; without a selection it only reports that,
	 * and a cancelled input dialog does nothing.
	 */
	private void debugTriggered() {
		if (currentTreatment == null) {
			JOptionPane.showMessageDialog(treatmentListFrame, "No treatment selected.");
			return;
		}
		String s = JOptionPane.showInputDialog(treatmentListFrame, "Debug:");
		if (s == null) return;

		// Commands are split on whitespace; a missing word or a non-numeric count throws
		// NoSuchElementException or its subclass InputMismatchException, shown as "Invalid debug
		// command". An unknown command word does nothing.
		Scanner  sc = new Scanner(s);
		try {
			String cmd = sc.next();
			switch (cmd) {
			case "replay":
				// replay <on|off>
				//	Enable or disable use of the current treatment's first data file as a replay
				//	data source for any treatments collected.
				boolean  enable = Utils.parseBoolean(sc.next());
				// Enabling with no data files on the treatment changes nothing and shows no
				// message.
				if (enable) {
					if (!currentTreatment.treatmentData.isEmpty()) {
						String  file = currentTreatment.treatmentData.get(0); // first file
						Path  p = GPD.fileMan.getPathForTreatmentData(currentTreatment, file);
						// The file's stored contents are written to its local path first, so the
						// replay preference points at a file that exists.
						GPD.dbFileMan.retrieveTreatmentDataContents(currentTreatment, file, p);
						String  stringPath = p.toString();
						GPD.prefs.setProperty("replay_source_path", stringPath);
						GPD.prefs.setProperty("replay_loop", "true");
						JOptionPane.showMessageDialog(treatmentListFrame,
								"Replay ThymatronDataSource enabled:\n\n" + stringPath);
					}
				}
				else { // disabling:
					GPD.prefs.remove("replay_source_path");
					GPD.prefs.remove("replay_loop");
					JOptionPane.showMessageDialog(treatmentListFrame, "Replay ThymatronDataSource disabled");
				}
				break;
			case "parse":
				// execute n trials of parsing current treatment (with default fields)
				int  n = sc.nextInt();
				Map<String, String> fieldMap = new HashMap<String, String>(20);
				long ts = System.currentTimeMillis();
				for (int i = 0; i < n; i++) Text.parseTreatment(currentTreatment, fieldMap, true);
				long te = System.currentTimeMillis();
				JOptionPane.showMessageDialog(treatmentListFrame, Utils.fmt("%d parse calls took %d ms", n, te-ts));
				break;
			case "removedups":
				// removedups <true|false>
				//	Removes duplicate field definitions from the info text; the boolean option
				//	selects whether the first instance of a duplicated field is kept.
				boolean  keepFirst = sc.nextBoolean();
				infoArea.setText(Text.removeDuplicateFieldDefinitions(infoArea.getText(), keepFirst));
				break;
			}
		} catch (HeadlessException|IOException e) { e.printStackTrace(); }
		catch (NoSuchElementException e) { JOptionPane.showMessageDialog(treatmentListFrame, "Invalid debug command"); }
	}

	void setVisible(boolean v) {
		treatmentListFrame.setVisible(v);
		if (v) treatmentListFrame.toFront();
	}

	/**
	 * Goes through doClick so the same busy check and wait window as the menu command apply.
	 */
	void performCollection() { // for external classes to perform a collection directly on this window/patient
		collectTreatmentMenuItem.doClick();
	}

	void newEmptyTreatment() { // for external classes to insert a new manual treatment on this window/patient
		emptyTreatmentMenuItem.doClick();
	}

	/**
	 * Loads a patient into the reused window: reloads the treatments, clears selection and save
	 * queue, restarts autosave, and re-reads the template, summary replacements and patient
	 * fields. Anything still queued from the previous patient is dropped here, so close() has to
	 * have saved it first.
	 */
	void init(Patient p) { 
		patient = p;
		GUIUtils.setInfoAreaFont(infoArea);
		// The DAO's result is copied into a new ArrayList, so later sorting, adding and removing
		// act on this window's own list.
		treatments = new ArrayList<Treatment>(dao.getTreatments(p));
		populateTreatmentList(null);
		treatmentsToSave.clear();
		saveTimer.start();
		guiTimerTaskSet.clear();
		// Nothing is selected after populating with null, so selection-dependent controls start
		// disabled.
		setTreatmentControlsEnabled(false);
		infoChanged = false;
		watchdog = null;
		try { // (re-)parse the treatment template
			// If the template cannot be read, the failure is logged and templateMap keeps whatever
			// it held before.
			String template = new String(Files.readAllBytes(GPD.treatmentTemplatePath), StandardCharsets.UTF_8);
			Text.parseFields(TemplateHelper.ensureVariableDefaults(template, ""), templateMap);
		} catch (IOException ex) {
			Utils.logger.log(Level.WARNING, "TreatmentList init()", ex);
		}
		// load Summary Replacements if enabled, otherwise clear them:
		if (Utils.parseBoolean(GPD.prefs.getProperty("perform_summary_replacements")))
			Utils.loadSummaryReplacements(GPD.summaryReplacementsPath);
		else Utils.setSummaryReplacements(null, null);
		// Runs last so the title and label expand against the freshly loaded patient.
		processPatientInfo(p);
	}

	/**
	 * Patient fields are parsed before the title is expanded because expandString draws on
	 * patientFieldMap. With no title preference the frame reads "Treatments" and the label
	 * "Patient: <name>"; with one, the label is its expansion and the title is "TREATMENTS: " plus
	 * that label.
	 */
	void processPatientInfo(Patient p) {
		Text.parsePatient(p, patientFieldMap, true);
		String title = GPD.prefs.getProperty("treatment_window_title");
		String label = null;
		if (title == null || title.length() == 0) {
			title = "Treatments";
			label = Utils.fmt("Patient: %s", patient.name);
		}
		else {
			label = templateHelper.expandString(title);
			title = "TREATMENTS: " + label;
		}
		treatmentListFrame.setTitle(title);
		patientNameLabel.setText(label);
	}

	/**
	 * Fill the treatment list with all treatments taken by the current patient.
	 * Result is the list will be ordered top-to-bottom by date-time, newest first.
	 * @param selectedTreatmentId The ID of the treatment to select and display info for,
	 *          or null to clear the selection.
	 */
	private void populateTreatmentList(Integer selectedTreatmentId) {
		// The finalized flag is appended to each row only when this preference is on, using
		// configurable strings that default to "Y" and "N".
		boolean showFinalized = Utils.parseBoolean(GPD.prefs.getProperty("show_finalized_in_treatment_list"));
		String fts = GPD.prefs.getProperty("finalized_true_string", "Y");
		String ffs = GPD.prefs.getProperty("finalized_false_string", "N");
		// Clearing the model drops the JList selection before rows are rebuilt.
		listModel.clear();
		// This sort fixes the row order that every index into treatments depends on.
		Collections.sort(treatments, Treatment.getReverseDateTimeComparator());
		String displayVal;
		for (Treatment t : treatments) {
			displayVal = Utils.formatDateTime(t.getTreatmentTime());
			// For example a finalized treatment becomes "<date-time> Y" with the default strings.
			if (showFinalized) displayVal += (" " + (t.finalized ? fts : ffs));
			listModel.addElement(displayVal);
		}
		if (selectedTreatmentId != null) {
			// Select the given treatment from the list by linear search for ID
			//	(the treatments list is sorted by datetime, not ID)
			for (int i = 0; i < treatments.size(); i++) {
				if (treatments.get(i).treatmentId.equals(selectedTreatmentId)) {
					// Selecting the row fires valueChanged, which sets currentTreatment, the info
					// text and the template fields; if the ID is not found, no row is selected.
					treatmentList.setSelectedIndex(i);
					break;
				}
			}
		}
		else { // clear the treatment selection
			currentTreatment = null;
			selectedRow = -1;
		}
		
		// Make sure the patient's "last treatment time" matches the newest treatment
		//	(the first one in the list, which is already sorted by date-time).
		boolean  patientModified = false;
		// An emptied list resets the patient's last treatment time to Utils.NO_DATE_TIME.
		if (treatments.isEmpty()) { // has been emptied out--reset
			if (!patient.getLastTreatmentTime().equals(Utils.NO_DATE_TIME)) {
				patient.setLastTreatmentTime(Utils.NO_DATE_TIME);
				patientModified = true;
			}
		}
		else if (!patient.getLastTreatmentTime().equals(treatments.get(0).getTreatmentTime())) {
			// the newest treatment is not represented by the patient object's attribute
			patient.setLastTreatmentTime(treatments.get(0).getTreatmentTime());
			patientModified = true;
		}
		// The patient record is written only when its last treatment time actually changed; a
		// failure is reported but the in-memory value stays updated.
		if (patientModified) {
			try {
				dao.savePatient(patient);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(treatmentListFrame, "Database error: couldn't save patient", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * @return The current treatment displayed + selected (null if none)
	 */
	public Treatment getCurrentTreatment() { return currentTreatment; }

	/**
	 * Ignored when no treatment is selected; the text goes through the info area's document, so it
	 * reaches the treatment through the idle timer like typed text.
	 */
	public void setCurrentTreatmentInfo(String info) {
		if (currentTreatment != null) infoArea.setText(info);
	}

	//*************************
	// ListSelectionListener
	//*************************
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events while the user drags the selection are skipped; only the settled
		// selection is handled.
		if (e.getValueIsAdjusting()) return;
		selectedRow = treatmentList.getSelectedIndex();
		if (selectedRow == -1) {// nothing selected
			infoArea.setText("");
			currentTreatment = null;
			setTreatmentControlsEnabled(false);
		}
		else { // a treatment is being selected
			// Valid because the list rows and treatments share one order.
			currentTreatment = treatments.get(selectedRow);
			setTreatmentControlsEnabled(true);
			infoArea.setText(currentTreatment.info);
			infoArea.setCaretPosition(0);

			// Give the template helper the info of the previous treatment
			if (selectedRow < treatments.size()-1) // there is an older treatment
				templateHelper.setPreviousInfo(treatments.get(selectedRow+1).info);
			else // no older treatment, so clear template helper's field
				templateHelper.setPreviousInfo(null);
			// update "current treatment" fields in template helper field map
			String s =currentTreatment.treatmentId.toString();
			// For the template's field lookup; the position key counts from the oldest: with 5
			// treatments the newest (index 0) gets "5" and the oldest (index 4) gets "1".
			currentTreatmentMap.put("TREATMENT COUNTER", s);
			s = Utils.formatDateTime(currentTreatment.getTreatmentTime());
			currentTreatmentMap.put("TREATMENT DATE", s);
			currentTreatmentMap.put("PATIENT COUNTER", currentTreatment.parentPatientId.toString());
			currentTreatmentMap.put("PATIENT TREATMENT NO",
					Integer.toString(treatments.size()-treatments.indexOf(currentTreatment)));
		}
		// setText above fires document events that set infoChanged and start the idle timer;
		// stopping the timer here keeps a plain selection from committing on its own one second
		// later.
		stopInfoTimer();
	}

	/**
	 * Only items that act on the selected treatment are toggled; import, compare, charts and
	 * export-all stay enabled, and the info area becomes read-only without a selection.
	 */
	private void setTreatmentControlsEnabled(boolean enabled) {
		viewGraphMenuItem.setEnabled(enabled);
		deleteTreatmentMenuItem.setEnabled(enabled);
		changeDateMenuItem.setEnabled(enabled);
		filesMenuItem.setEnabled(enabled);
		collectIntoMenuItem.setEnabled(enabled);
		importIntoMenuItem.setEnabled(enabled);
		deleteDataFileMenuItem.setEnabled(enabled);
		saveDataFilesMenuItem.setEnabled(enabled);
		insertMarkerTimestampsMenuItem.setEnabled(enabled);
		exportCSVGraphMenuItem.setEnabled(enabled);
		exportPDFMenuItem.setEnabled(enabled);
		exportEDFMenuItem.setEnabled(enabled);
		printReportMenuItem.setEnabled(enabled);
		hl7SaveTreatmentMenuItem.setEnabled(enabled);
		hl7SendTreatmentMenuItem.setEnabled(enabled);
		finalizeMenuItem.setEnabled(enabled);
		unfinalizeMenuItem.setEnabled(enabled);
		infoArea.setEditable(enabled);
	}

	/**
	 * One chooser is shared by all exports; the empty selected file is set only when it is first
	 * created in directory mode, while the selection mode is changed on every call.
	 */
	private void initExportFileChooser(int mode) {
		if (exportFileChooser == null) {
			exportFileChooser = new JFileChooser();
			if (mode == JFileChooser.DIRECTORIES_ONLY) exportFileChooser.setSelectedFile(new File(""));
		}
		exportFileChooser.setFileSelectionMode(mode);
	}

	//*****************
	// ActionListener
	//*****************
	public void actionPerformed(ActionEvent e) {
		// Branches compare the event source by identity; a source matching none of them falls
		// through to the toolbar button lookup at the end.
		Object source = e.getSource();
		if (source == returnButton || source == closeMenuItem)
			close();
		else if (source == preferencesMenuItem) {
			GPD.showPrefsDialog();
			processPatientInfo(patient); // redraw title and patient name for possible template change
			try { // re-parse the treatment template
				String template = new String(Files.readAllBytes(GPD.treatmentTemplatePath), StandardCharsets.UTF_8);
				Text.parseFields(TemplateHelper.ensureVariableDefaults(template, ""), templateMap);
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "TreatmentList actionPerformed() preferencesMenuItem", ex);
			}
			populateTreatmentList((currentTreatment == null) ? null : currentTreatment.treatmentId);
		}
		else if (source == collectTreatmentMenuItem || source == collectIntoMenuItem) {
			// A collect or view already running blocks a new collection.
			if (watchdog != null) {
				showConcurrentProcessError(treatmentListFrame); // selective driver locking
				return;
			}
			// Autosave is paused for the driver run and restarted by onDriverComplete or
			// onDriverFailed.
			saveTimer.stop(); // stop the treatment info autosave operation
			boolean  collectInto = (source == collectIntoMenuItem);
			// Remembered so onDriverComplete either creates a new treatment or appends to the
			// selected one.
			driverMode = collectInto ? DRIVER_COLLECT_INTO : DRIVER_COLLECT;
			watchdog = GPD.driver.collectTreatment(
					GPD.directoryPaths.get("temp-dir"),
					Utils.parseBoolean(GPD.prefs.getProperty("autoclose")),
					this
			);
			// The list frame is pushed onto the hidden windows so the callbacks can show it again.
			driverHiddenComponents.addFirst(treatmentListFrame);
			treatmentListFrame.setVisible(false);
			driverFrame.setTitle("Collecting");
			waitMsgLabel.setText("Waiting for collection to complete...");
			driverFrame.setVisible(true); // show a waiting dialog
			driverFrame.toFront();
		}
		else if (source == viewGraphMenuItem) {
			// Pushed before viewTreatment so it is hidden and used as the message parent while the
			// viewer runs.
			driverHiddenComponents.addFirst(treatmentListFrame);
			viewTreatment(currentTreatment);
		}
		else if (source == deleteTreatmentMenuItem) {
			if (JOptionPane.showConfirmDialog(treatmentListFrame,
					"Delete selected treatment and files?", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				// Taken out of the save queue first so the autosave cannot write the deleted
				// treatment back.
				treatmentsToSave.remove(currentTreatment);
				try {
					GPD.deleteTreatment(currentTreatment, dao);
					// Removal by row relies on selectedRow indexing treatments; repopulating with
					// null then clears the selection.
					treatments.remove(selectedRow);
					populateTreatmentList(null);
				} catch (IOException ioe) {
					JOptionPane.showMessageDialog(treatmentListFrame,
							"Database error: couldn't delete treatment", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (source == changeDateMenuItem) {
			// The dialog is created once; a null result means the user cancelled and nothing
			// changes.
			if (dateTimeDialog == null) dateTimeDialog = new DateTimeDialog(treatmentListFrame);
			LocalDateTime ldt = dateTimeDialog.showDialog(currentTreatment.getTreatmentTime());
			if (ldt != null) {
				currentTreatment.setTreatmentTime(ldt);
				if (!treatmentsToSave.contains(currentTreatment)) treatmentsToSave.add(currentTreatment);
				// Repopulating re-sorts by the new date and reselects the same treatment at its
				// new row.
				populateTreatmentList(currentTreatment.treatmentId);
			}
		}
		else if (source == importMenuItem || source == importIntoMenuItem) {
			boolean  importInto = (source == importIntoMenuItem);
			// The filter compares the lowercased file name with the driver's treatment extensions;
			// directories stay visible for navigation.
			if (importFileChooser == null) {
				importFileChooser = new JFileChooser();
				importFileChooser.setFileFilter(new FileFilter() {
					public boolean accept(File f) {
						return f.isDirectory() || StringUtils.endsWithAny(f.getName().toLowerCase(),
								GPD.driver.getTreatmentExts());
					}
					public String getDescription() { return "Treatment Data"; }
				});
				importFileChooser.setMultiSelectionEnabled(true);
			}
			int retVal = importFileChooser.showOpenDialog(treatmentListFrame);
			if (retVal == JFileChooser.APPROVE_OPTION) {
				GUIUtils.showWaitDialog("Importing", "Importing treatment data...");
				File[] selectedFiles = importFileChooser.getSelectedFiles();
				try {
					// Each selected file becomes a new treatment inside one batch operation.
					if (!importInto) {
						dao.beginBatchOperation();
						Treatment  t;
						LocalDateTime  extractedDateTime;
						String  dataKey;
						Path  dpath;
						for (File f : selectedFiles) {
							t = new Treatment(patient);
							t.treatmentData.add(f.getName());
							t.info = GPD.driver.extractSummary(f.toPath());
							// Without a summary the info gets a placeholder and the file's
							// modification time becomes the treatment time; otherwise a date-time
							// found in the summary is preferred.
							if (t.info.isEmpty()) {
								t.info = "(no summary data)";
								t.setTreatmentTime(new LocalDateTime(f.lastModified()));
							}
							else { // treatment info parsed; try to extract a date-time
								extractedDateTime = Text.extractDateTime(t.info);
								if (extractedDateTime != null) // got datetime from info
									t.setTreatmentTime(extractedDateTime);
								else // setup a default datetime
									t.setTreatmentTime(new LocalDateTime(f.lastModified()));
							}
							// The treatment is saved before its data file is copied under the
							// treatment's data path.
							dao.saveTreatment(t);
							dataKey = f.getName();
							dpath = GPD.fileMan.getPathForTreatmentData(t, dataKey);
							// Files.copy without REPLACE_EXISTING throws if the target exists;
							// that IOException aborts the remaining files and is reported below.
							Files.copy(f.toPath(), dpath);
							GPD.dbFileMan.storeTreatmentDataContents(t, dataKey, dpath);
							treatments.add(t);
						}
						// The list is repopulated without a selection, so the new treatments
						// appear sorted among the old ones.
						dao.endBatchOperation();
						populateTreatmentList(null);
					}
					else { // append captured tx summary to current info & add treatment data to current treatment
						String	dataKey;
						Path	dpath;
						for (File f : selectedFiles) {
							// Each imported file adds its name, a dated header and its summary to
							// the current treatment, which is saved once after the loop.
							currentTreatment.treatmentData.add(f.getName());
							// append summary of imported file to treatment info:
							currentTreatment.info += Utils.fmt("\n\n  -- Imported on %s --\n", Utils.formatDateTime(LocalDateTime.now()));
							currentTreatment.info += GPD.driver.extractSummary(f.toPath());
							// import the data file into the database:
							dataKey = f.getName();
							dpath = GPD.fileMan.getPathForTreatmentData(currentTreatment, dataKey);
							Files.copy(f.toPath(), dpath);
							GPD.dbFileMan.storeTreatmentDataContents(currentTreatment, dataKey, dpath);
						}
						dao.saveTreatment(currentTreatment);
						// Reloading the info area fires document events; the idle timer is stopped
						// because the treatment is already saved.
						infoArea.setText(currentTreatment.info);
						stopInfoTimer();
					}
				} catch (IOException ioe) {
					Utils.logger.log(Level.WARNING, "Import Treatment", ioe);
					JOptionPane.showMessageDialog(treatmentListFrame,
							"Error importing treatment(s):\n" + ioe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				GUIUtils.hideWaitDialog();
			}
		}
		else if (source == compareMenuItem) {
			// CompareDialog.init selects row 1 in the second combo, so fewer than two treatments
			// cannot be shown.
			if (treatments.size() < 2) { // Need at least 2 treatments to make a comparison
				JOptionPane.showMessageDialog(treatmentListFrame,
						"You need 2 or more treatments to compare", "Compare", JOptionPane.PLAIN_MESSAGE);
				return;
			}
			if (compareDialog == null) compareDialog = new CompareDialog();
			compareDialog.init();
			compareDialog.setVisible(true);
		}
		else if (source == finalizeMenuItem || source == unfinalizeMenuItem) {
			boolean  finalized = (source == finalizeMenuItem);
			// No-op when nothing is selected or the treatment is already in the requested state.
			if (currentTreatment==null || currentTreatment.finalized == finalized) return;
			currentTreatment.finalized = finalized;
			populateTreatmentList(currentTreatment.treatmentId);
			if (!treatmentsToSave.contains(currentTreatment)) treatmentsToSave.add(currentTreatment);
			// The confirmation is shown only when the list itself does not display the finalized
			// flag.
			if (!Utils.parseBoolean(GPD.prefs.getProperty("show_finalized_in_treatment_list")))
				JOptionPane.showMessageDialog(treatmentListFrame,
						"Patient " + (finalized ? "finalized." : "unfinalized."));
		}
		else if (source == guiTimer) { // run any pending GUI tasks
			guiTimerTick();
		}
		else if (source == infoTimer) { // arrived here when an autosave check is due
			checkInfoArea();
		}
		else if (source == saveTimer) { // arrived here on autosave timer tick
			saveModifiedTreatments();
		}
		else if (source == filesMenuItem) {
			// The dialog is created once and reused for later treatments.
			if (currentTreatment != null) {
				if (fileDialog == null) fileDialog = new FileDialog(treatmentListFrame, dao);
				fileDialog.show(currentTreatment);
			}
		}
		else if (source == searchButton || source == searchField) { // basic forward search from next row
			// An empty search string does nothing.
			String searchStr = searchField.getText();
			if (searchStr.length() == 0) return;
			// search from the row after the selected one, wrapping around to the top
			int searchStartRow = selectedRow + 1;
			int n = treatments.size();
			Treatment  t;
			for (int i = 0; i < n; i++) {
				int row = (searchStartRow + i) % n;
				t = treatments.get(row);
				int pos = StringUtils.indexOfIgnoreCase(t.info, searchStr);
				if (pos != -1) {
					// Selecting resets the caret to 0 in valueChanged, so the caret is moved to
					// the match afterwards.
					treatmentList.setSelectedIndex(row);
					infoArea.setCaretPosition(pos);
					infoArea.requestFocusInWindow();
					return;
				}
			}
			JOptionPane.showMessageDialog(treatmentListFrame, "Search term not found", "Search", JOptionPane.INFORMATION_MESSAGE);
		}
		else if (source == cancelDriverButton) {
			// Asks the watchdog to stop the driver; the driver callbacks then restore the windows.
			if (watchdog != null) watchdog.quitDriver(); // forcibly quit the currently running driver
		}
		else if (source == editPatientInfoItem) {
			showPatientInfoDialog();
		}
		else if (source == tableMenuItem || source == graphMenuItem || source == defaultTableMenuItem || source == printableTableMenuItem) {
			// display analysis screen for all treatments, selecting which treatments, dates, and fields
			//	to include on the screen and in the report
			initializeAnalysisDialogs();
			// Placeholder screen; one of the branches below replaces it with the chart or graph.
			AnalysisScreen screen = AnalysisScreen.NullScreen.getNullScreen(); // selected dialog
			if (source == tableMenuItem || source == defaultTableMenuItem || source == printableTableMenuItem) {
				if (treatmentsChart == null) treatmentsChart = new TreatmentsChart(dao);
				screen = treatmentsChart;
			}
			else if (source == graphMenuItem) {
				if (treatmentsGraph == null) treatmentsGraph = new TreatmentsGraph(dao);
				screen = treatmentsGraph;
			}
			List<String> fieldNames = null;
			List<Treatment> selectedTreatments = null;
			String firstRunUseConfig; // the saved analysis screen config to use on first run
			// The default and printable items start from a saved field configuration named
			// "default" or "print" instead of the dialogs.
			if (source == defaultTableMenuItem) firstRunUseConfig = "default";
			else if (source == printableTableMenuItem) firstRunUseConfig = "print";
			else firstRunUseConfig = null;
			// loop-show dialogs as long as the screen asks for the selection to be repeated
			do {
				if (firstRunUseConfig != null) {
					// The configuration is stored as colon-separated field names, so "A:B:C"
					// becomes [A, B, C], and every treatment is selected.
					String  defaultFields = GPD.prefs.getProperty(
							ChooseTreatmentFields.sanitizeConfigName(firstRunUseConfig));
					if (defaultFields == null) {
						JOptionPane.showMessageDialog(treatmentListFrame,
									"To use this menu item, first run the treatment chart\n" +
									"normally, and in the Field Configuration dialog, save\n" +
									"the desired field configuration under the name \"" + firstRunUseConfig.toUpperCase() + "\"");
						return;
					}
					fieldNames = Arrays.asList(StringUtils.split(defaultFields, ':'));
					// Same list object as treatments, not a copy.
					selectedTreatments = treatments;
					firstRunUseConfig = null; // Only take the fast path once; later passes show the ChooseTreatmentsDialog
				}
				else {
					// select which treatments to include in analysis
					if (selectedTreatments == null) treatmentChooser.setInitialSelectionMode(ChooseTreatmentsDialog.SELECT_ALL);
					else {
						treatmentChooser.setInitialSelectionMode(ChooseTreatmentsDialog.SELECT_SPECIFIC);
						treatmentChooser.setSelectedTreatments(selectedTreatments);
					}
					selectedTreatments = treatmentChooser.showChooseDialog(
							treatments, "Select Treatments", "Choose treatments to include in " + screen.getScreenName());
					// Returning here skips the dataModified check below.
					if (selectedTreatments == null || selectedTreatments.isEmpty()) return; // no treatments chosen or dialog canceled
					// select which treatment fields to include in report
					fieldNames = chooseFieldsDialog.selectTreatmentFields(selectedTreatments, fieldNames);
					// An empty field list ends the action without showing the screen.
					if (fieldNames.size() == 0) return; // no fields chosen or dialog canceled
				}
			} while (screen.displayScreen(selectedTreatments, fieldNames));
			// (re-)populate treatment list if data was changed by the screen
			if (screen.dataModified()) populateTreatmentList(currentTreatment == null ? null :currentTreatment.treatmentId);
		}
		else if (source == exportCSVMenuItem) {
			initExportFileChooser(JFileChooser.FILES_ONLY);
			if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
				Path  savePath = exportFileChooser.getSelectedFile().toPath();
				String  name = savePath.getFileName().toString();
				// ".csv" is added unless the name already ends with it in any case: "out" becomes
				// "out.csv", "OUT.CSV" stays as is.
				if (!StringUtils.endsWithIgnoreCase(name, ".csv")) savePath = savePath.resolveSibling(name + ".csv");
				try (BufferedWriter bw = Utils.getTextWriter(savePath)) {
					Export.printTreatmentsAsCSV(bw, treatments, null); // no user variables in this context
					JOptionPane.showMessageDialog(treatmentListFrame, "Treatment CSV data saved as " + savePath.getFileName());
				} catch (IOException ex) {
					Utils.logger.log(Level.WARNING, "Export CSV", ex);
					JOptionPane.showMessageDialog(treatmentListFrame, "IO Error saving CSV file:\n\n"+ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (source == exportCSVGraphMenuItem) {
			exportCSVGraphAction();
		}
		else if (source == exportPDFMenuItem) {
			exportPDFAction();
		}
		else if (source == exportAllPDFMenuItem) {
			exportAllPDFAction();
		}
		else if (source == exportEDFMenuItem) {
			exportEDFAction();
		}
		else if (source == exportAllEDFMenuItem) {
			exportAllEDFAction();
		}
		else if (source == hl7SaveTreatmentMenuItem) {
			saveHL7Action();
		}
		else if (source == hl7SendTreatmentMenuItem) {
			sendHL7Action();
		}
		else if (source == printReportMenuItem) {
			printTreatmentReport(currentTreatment);
		}
		else if (source == printChartMenuItem) {
			printChart(false);
		}
		else if (source == summaryReportsMenuItem) {
			generateSummaryReportsAction();
		}
		else if (source == emptyTreatmentMenuItem) {
			try {
				Treatment  t = new Treatment(patient);
				t.setTreatmentTime();
				dao.saveTreatment(t);
				treatments.add(t);
				populateTreatmentList(t.treatmentId); // should select the new treatment
				if (Utils.parseBoolean(GPD.prefs.getProperty("insert_missing_fields"))) {
					collectIntoAfterTemplate = Utils.booleanPref("collect-into-empty-after-template-complete", false);
					guiTimerTaskSet.set(GUI_TASK_INSERT_TEMPLATE);
					guiTimer.start();
				}
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "emptyTreatmentMenuItem", ex);
				JOptionPane.showMessageDialog(treatmentListFrame, "Error creating new treatment:\n" + ex.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (source == deleteDataFileMenuItem) {
			// The user picks one data file by name; cancelling returns null and ends the action.
			int n = currentTreatment.treatmentData.size();
			if (n == 0) {
				JOptionPane.showMessageDialog(treatmentListFrame,
						"This treatment has no data files", "No Data", JOptionPane.PLAIN_MESSAGE);
				return;
			}
			String  filename;
			String[] dataFiles = new String[n];
			currentTreatment.treatmentData.toArray(dataFiles);
			filename = (String)JOptionPane.showInputDialog(treatmentListFrame,
					"Choose treatment data to delete:",
					"Choose Treatment Data", JOptionPane.QUESTION_MESSAGE,
					null, dataFiles, dataFiles[0]);
			if (filename == null) return;
			Path p;
			try {
				// The file is dropped from the list and the treatment record saved before its
				// local file and stored contents are deleted.
				currentTreatment.treatmentData.remove(filename);
				p = GPD.fileMan.getPathForTreatmentData(currentTreatment, filename);
				dao.saveTreatment(currentTreatment);
				Files.delete(p);
				GPD.dbFileMan.deleteTreatmentDataContents(currentTreatment, filename);
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "Delete Data File", ex);
				JOptionPane.showMessageDialog(treatmentListFrame, "Error deleting data file:\n" + ex.getMessage(), "Delete Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (source == saveDataFilesMenuItem) {
			// Each file's stored contents are first written to its local data path, then copied
			// into the chosen folder, overwriting same-named files there.
			if (currentTreatment.treatmentData.isEmpty()) {
				JOptionPane.showMessageDialog(treatmentListFrame, "Current treatment has no data files.");
				return;
			}
			initExportFileChooser(JFileChooser.DIRECTORIES_ONLY);
			if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
				try {
					Path savePath = exportFileChooser.getSelectedFile().toPath();
					Path dpath;
					for (String dataFile : currentTreatment.treatmentData) {
						dpath = GPD.fileMan.getPathForTreatmentData(currentTreatment, dataFile);
						GPD.dbFileMan.retrieveTreatmentDataContents(currentTreatment, dataFile, dpath);
						Files.copy(dpath, savePath.resolve(dataFile), StandardCopyOption.REPLACE_EXISTING);
					}
					if (JOptionPane.showConfirmDialog(treatmentListFrame,
							StringUtils.join(currentTreatment.treatmentData, "\n") +
							"\n\n    saved to folder\n\n" + savePath.toString() + "\n\nShow in file system browser?\n",
							"Data Files Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						OS.openPath(savePath);
					}
				} catch (IOException ex) {
					Utils.logger.log(Level.WARNING, "Save Data Files", ex);
					JOptionPane.showMessageDialog(treatmentListFrame, "IO Error saving data files:\n\n"+ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if (source == insertMarkerTimestampsMenuItem) {
			insertMarkerTimestampsAction();
		}
		else { // source could be a button -- find its associated action and perform the menu equivalent
			// Button index i lines up with entry i in the button actions and button configs.
			int idx = buttonBar == null ? -1 : buttonBar.getButtons().indexOf(source);
			if (idx != -1) {
				String action = buttonBar.getButtonActions().get(idx);
				JMenuItem menuItem = actionMenuItemMap.get(action);
				// get template variables from the button element, so that if it launches a template
				//	of its own, the variable definitions get processed
				TemplateHelper.addPendingTemplateVarsXml(buttonBar.getButtonConfigs().get(idx));
				// The action name must match a key built from the menu texts in the constructor.
				if (menuItem != null) menuItem.doClick();
				else JOptionPane.showMessageDialog(treatmentListFrame, "Invalid button action (see gui-config XML)");
			}
		}
	}

	/**
	 * Exports one chosen data file of the current treatment as CSV; the chosen name is mapped back
	 * to its position because saveTreatmentDataAsCSV takes an index.
	 */
	private void exportCSVGraphAction() {
		// choose which treatment data file to export
		int n = currentTreatment.treatmentData.size();
		if (n == 0) {
			JOptionPane.showMessageDialog(treatmentListFrame,
					"This treatment has no data files", "No Data", JOptionPane.PLAIN_MESSAGE);
			return;
		}
		String  filename;
		String[] dataFiles = new String[n];
		currentTreatment.treatmentData.toArray(dataFiles);
		filename = (String)JOptionPane.showInputDialog(treatmentListFrame,
				"Choose treatment data to export:",
				"Choose Treatment Data", JOptionPane.QUESTION_MESSAGE,
				null, dataFiles, dataFiles[0]);
		if (filename == null) return;
		// With duplicate names the first matching position is used.
		int  dataIndex = ArrayUtils.indexOf(dataFiles, filename);

		initExportFileChooser(JFileChooser.FILES_ONLY);
		if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
			Path  savePath = exportFileChooser.getSelectedFile().toPath();
			String  name = savePath.getFileName().toString();
			if (!StringUtils.endsWithIgnoreCase(name, ".csv")) savePath = savePath.resolveSibling(name + ".csv");
			try {
				// The wait dialog is hidden on both the success and the error path before any
				// message box is shown.
				GUIUtils.showWaitDialog("Exporting CSV", "Exporting CSV...");
				Export.saveTreatmentDataAsCSV(currentTreatment, dataIndex, savePath);
				GUIUtils.hideWaitDialog();
				if (JOptionPane.showConfirmDialog(treatmentListFrame,
						"Treatment Graph saved to: "+savePath.getFileName().toString()+"\n\n" +
						"Open containing folder?", "CSV Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					OS.openPath(savePath.getParent());
			} catch (IOException ex) {
				GUIUtils.hideWaitDialog();
				Utils.logger.log(Level.WARNING, "Export CSV", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"IO Error saving CSV file:\n\n"+ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Writes the selected treatment's report PDF with the configured summary and header, then adds
	 * any configured attachments to that same file.
	 */
	private void exportPDFAction() {
		initExportFileChooser(JFileChooser.FILES_ONLY);
		if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
			Path  savePath = exportFileChooser.getSelectedFile().toPath();
			String  name = savePath.getFileName().toString();
			if (!StringUtils.endsWithIgnoreCase(name, ".pdf")) savePath = savePath.resolveSibling(name + ".pdf");
			try {
				GUIUtils.showWaitDialog("Exporting PDF", "Exporting PDF...");
				Export.saveTreatmentAsPDF2(currentTreatment, getPDFTreatmentSummary(currentTreatment), getPDFHeader(), savePath);
				checkAttachPdfDataFiles(currentTreatment, savePath);
				GUIUtils.hideWaitDialog();
				if (JOptionPane.showConfirmDialog(treatmentListFrame,
						"Treatment Report saved to: "+savePath.getFileName().toString()+"\n\nOpen in PDF Viewer?",
						"PDF Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					OS.openPath(savePath);
			} catch (IOException ex) {
				GUIUtils.hideWaitDialog();
				Utils.logger.log(Level.WARNING, "Export PDF", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"IO Error saving PDF file:\n\n"+ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Writes one PDF per treatment into a chosen folder by selecting each row in turn, then
	 * restores the original selection.
	 */
	private void exportAllPDFAction() {
		initExportFileChooser(JFileChooser.DIRECTORIES_ONLY);
		if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
			String filename;
			int selectedIdx = treatmentList.getSelectedIndex();
			try {
				Path saveDir = exportFileChooser.getSelectedFile().toPath();
				WaitDialog wd = GUIUtils.showWaitDialog("Generating PDFs", "Generating PDF...");
				try {
					for (int i = 0; i < treatments.size(); i++) {
						wd.setMessage("Exporting Graph for Treatment No. " + (i+1));
						// Selecting the row sets currentTreatment and currentTreatmentMap, so
						// template-based summaries and headers expand for that treatment.
						treatmentList.setSelectedIndex(i); // selecting the row makes it the current treatment
						// Named "<patient id>-<timestamp>.pdf" and passed through
						// sanitizeFileName.
						filename = Utils.sanitizeFileName(
								Utils.getPatientId(patient) + "-" + Utils.formatTimestamp(currentTreatment.getTreatmentTime()) + ".pdf");
						String summary = getPDFTreatmentSummary(currentTreatment);
						Path pdfPath = saveDir.resolve(filename);
						Export.saveTreatmentAsPDF2(currentTreatment, summary, getPDFHeader(), pdfPath);
						checkAttachPdfDataFiles(currentTreatment, pdfPath);
					}
				}
				finally { GUIUtils.hideWaitDialog(); }
				if (JOptionPane.showConfirmDialog(treatmentListFrame,
						"Show PDFs in file system browser?",
						"PDF Files Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					OS.openPath(saveDir);
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "Save All Treatment PDFs", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"IO Error saving treatment PDFs:\n\n"+ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
			}
			// Restoring the selection fires valueChanged again and reloads the original
			// treatment's text.
			if (selectedIdx == -1) treatmentList.clearSelection();
			else treatmentList.setSelectedIndex(selectedIdx);
		}
	}

	/**
	 * Needs at least one data file; the chosen name gets ".edf" appended unless it already ends
	 * with it in any case.
	 */
	private void exportEDFAction() {
		int  numDataFiles = currentTreatment.treatmentData.size();
		if (numDataFiles == 0) {
			JOptionPane.showMessageDialog(treatmentListFrame,
					"The current treatment has no data files.", "No Data Files", JOptionPane.ERROR_MESSAGE);
			return;
		}
		initExportFileChooser(JFileChooser.FILES_ONLY);
		if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
			Path  savePath = exportFileChooser.getSelectedFile().toPath();
			String  name = savePath.getFileName().toString();
			if (!StringUtils.endsWithIgnoreCase(name, ".edf")) savePath = savePath.resolveSibling(name + ".edf");
			try {
				GUIUtils.showWaitDialog("Exporting EDF", "Exporting EDF...");
				exportTreatmentToEDF(currentTreatment, savePath);
				GUIUtils.hideWaitDialog();
				if (JOptionPane.showConfirmDialog(treatmentListFrame,
						"EDF data saved to: "+savePath.getFileName().toString()+"\n\nShow in file system browser?\n",
						"EDF Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					OS.openPath(savePath.getParent());
			} catch (IOException ex) {
				GUIUtils.hideWaitDialog();
				Utils.logger.log(Level.WARNING, "Export EDF", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"IO Error saving EDF file:\n\n"+ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Writes one EDF per data file; nothing is written without data files. One file keeps the
	 * given name, so "report.edf" stays "report.edf"; with two data files it becomes
	 * "report-1.edf" and "report-2.edf" with recording IDs "<date-time>-1" and "<date-time>-2". A
	 * name without ".edf" is used as the base, so "report" also gives "report.edf".
	 */
	private void exportTreatmentToEDF(Treatment t, Path p) throws IOException {
		int  numDataFiles = t.treatmentData.size();
		if (numDataFiles == 0) return;
		String  filename = p.getFileName().toString(), basename;
		if (!StringUtils.endsWithIgnoreCase(filename, ".edf")) {
			basename = filename; filename = filename + ".edf";
		}
		else basename = filename.substring(0, filename.length()-4);
		String patientId = Utils.getPatientId(patient), recordingId;
		Path saveDir = p.getParent();
		recordingId = Utils.formatDateTime(t.getTreatmentTime());
		// save multiple files if multiple data files
		if (numDataFiles == 1) // just save one file with given name
			EDF.saveTreatmentGraphAsEDF(t, 0, patientId, recordingId, saveDir.resolve(filename));
		else {
			for (int i = 0; i < numDataFiles; i++) {
				String suffix = "-"+(i+1);
				EDF.saveTreatmentGraphAsEDF(t, i, patientId, recordingId+suffix, saveDir.resolve(basename+suffix+".edf"));
			}
		}
	}

	/**
	 * Writes EDFs for every treatment into one folder with names from a file-name template
	 * property, then restores the selection.
	 */
	private void exportAllEDFAction() {
		initExportFileChooser(JFileChooser.DIRECTORIES_ONLY);
		if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
			String filename;
			int selectedIdx = treatmentList.getSelectedIndex();
			try {
				Path saveDir = exportFileChooser.getSelectedFile().toPath();
				WaitDialog wd = GUIUtils.showWaitDialog("Generating EDFs", "Generating EDF...");
				// The property holding the name template comes from a pending template variable
				// set by a toolbar button, else "edf-export-filename"; if that property is empty,
				// "auto_export_filename" is used instead.
				String propName = TemplateHelper.popPendingTemplateVar("EDF-EXPORT-PROPERTY");
				if (propName == null) propName = "edf-export-filename";
				if (GPD.prefs.getProperty(propName, "").isEmpty()) propName = "auto_export_filename";
				try {
					int  tcntr = 1;
					for (Treatment t : treatments) {
						wd.setMessage("Exporting EDF for Treatment No. " + tcntr++);
						// Treatments without data files produce no files.
						filename = getAutoExportBasename(patient, t, propName) + ".edf";
						exportTreatmentToEDF(t, saveDir.resolve(filename));
					}
				}
				finally { GUIUtils.hideWaitDialog(); }
				if (JOptionPane.showConfirmDialog(treatmentListFrame,
						"Show EDFs in file system browser?",
						"EDF Files Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					OS.openPath(saveDir);
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "Save All Treatment EDFs", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"IO Error saving treatment EDFs:\n\n"+ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
			}
			if (selectedIdx == -1) treatmentList.clearSelection();
			else treatmentList.setSelectedIndex(selectedIdx);
		}
	}

	/**
	 * Writes the selected treatment's HL7 message into the configured drop folder; an empty folder
	 * setting stops it with a message.
	 */
	private void saveHL7Action() {
		try {
			String dropFolder = GPD.prefs.getProperty("HL7_drop_folder");
			if (dropFolder.isEmpty()) {
				JOptionPane.showMessageDialog(treatmentListFrame,
						"Set your drop folder path in Preferences to save HL7 messages.",
						"Drop Folder Unset", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String template = new String(Files.readAllBytes(GPD.hl7MessageTemplatePath), StandardCharsets.UTF_8);
			Map<String, String> userVarMap = new TreeMap<String, String>(); // user input map
			// Cancelling a prompt ends the action before the wait dialog opens.
			if (!populateUserVarMap(template, userVarMap)) { // user canceled variable prompt input
				return;
			}
			WaitDialog  wd = GUIUtils.showWaitDialog("Generating HL7 Treatment Message", "Generating...");
			String baseFileName = Utils.sanitizeFileName(
					Utils.getPatientId(patient) + "-" + Utils.formatTimestamp(currentTreatment.getTreatmentTime()));
			Path tempPDF = null;
			// A PDF is generated into the printout folder only when the template contains any of
			// HL7.PDF_FIELD_VARS.
			if (StringUtils.containsAny(template, HL7.PDF_FIELD_VARS)) {
				wd.setMessage("Generating PDF...");
				tempPDF = GPD.directoryPaths.get("printout-dir").resolve(baseFileName + ".pdf");
				Export.saveTreatmentAsPDF2(currentTreatment, getPDFTreatmentSummary(currentTreatment), getPDFHeader(), tempPDF);
				checkAttachPdfDataFiles(currentTreatment, tempPDF);
			}
			// An optional copy of that PDF goes to the drop folder under the auto-export base
			// name.
			if (tempPDF != null && Utils.parseBoolean(GPD.prefs.getProperty("HL7_save_pdf_copy"))) {
				Path pdfPath = Paths.get(dropFolder).resolve(
						getAutoExportBasename(patient, currentTreatment, "auto_export_filename") + ".pdf");
				Files.copy(tempPDF, pdfPath, StandardCopyOption.REPLACE_EXISTING);
			}
			wd.setMessage("Generating HL7...");
			// The message is named "<patient id>-<timestamp>-HL7.txt" after sanitizing.
			Path hl7Path = Paths.get(dropFolder).resolve(baseFileName + "-HL7.txt");
			HL7.generateTreatmentMessage(template, patient, currentTreatment, userVarMap, tempPDF, hl7Path);
			// Finalizing after export is controlled by preference.
			if (Utils.parseBoolean(GPD.prefs.getProperty("finalize_after_HL7_export")))
				finalizeTreatment(currentTreatment);
			GUIUtils.hideWaitDialog();
			JOptionPane.showMessageDialog(treatmentListFrame,
					"HL7 Message saved to drop folder:\n\n  " + hl7Path.getFileName().toString());
		} catch (IOException ex) {
			GUIUtils.hideWaitDialog();
			Utils.logger.log(Level.WARNING, "TreatmentList#saveHL7Action()", ex);
			JOptionPane.showMessageDialog(treatmentListFrame,
					"Error saving HL7 treatment message:\n" + ex.getMessage(),
					"Generate HL7 Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Like saveHL7Action but the message is written to the temp folder and sent with transmitMLLP;
	 * a null error string means success, and finalizing happens only then. Any exception, not only
	 * IOException, is caught and reported.
	 */
	private void sendHL7Action() {
		try {
			String template = new String(Files.readAllBytes(GPD.hl7MessageTemplatePath), StandardCharsets.UTF_8);
			Map<String, String> userVarMap = new TreeMap<String, String>(); // user input map
			if (!populateUserVarMap(template, userVarMap)) { // user canceled variable prompt input
				return;
			}
			WaitDialog  wd = GUIUtils.showWaitDialog("Transmitting HL7 Treatment Message", "Generating HL7 data...");
			String baseFileName = Utils.sanitizeFileName(
					Utils.getPatientId(patient) + "-" + Utils.formatTimestamp(currentTreatment.getTreatmentTime()));
			Path tempPDF = null;
			if (StringUtils.containsAny(template, HL7.PDF_FIELD_VARS)) {
				wd.setMessage("Generating PDF...");
				tempPDF = GPD.directoryPaths.get("printout-dir").resolve(baseFileName + ".pdf");
				String summary = getPDFTreatmentSummary(currentTreatment);
				Export.saveTreatmentAsPDF2(currentTreatment, summary, getPDFHeader(), tempPDF);
				checkAttachPdfDataFiles(currentTreatment, tempPDF);
			}
			if (tempPDF != null && Utils.parseBoolean(GPD.prefs.getProperty("HL7_save_pdf_copy"))) {
				// Here the drop folder is optional and used only for the PDF copy.
				String  dropFolder = GPD.prefs.getProperty("HL7_drop_folder");
				if (!dropFolder.isEmpty()) {
					Path pdfPath = Paths.get(dropFolder).resolve(
							getAutoExportBasename(patient, currentTreatment, "auto_export_filename") + ".pdf");
					Files.copy(tempPDF, pdfPath, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			wd.setMessage("Generating HL7...");
			Path hl7Path = GPD.directoryPaths.get("temp-dir").resolve(baseFileName + "-HL7.txt");
			HL7.generateTreatmentMessage(template, patient, currentTreatment, userVarMap, tempPDF, hl7Path);
			wd.setMessage("Transmitting HL7 Message...");
			String error = HL7.transmitMLLP(hl7Path, wd, userVarMap);
			GUIUtils.hideWaitDialog();
			if (error == null) {
				if (Utils.parseBoolean(GPD.prefs.getProperty("finalize_after_HL7_export")))
					finalizeTreatment(currentTreatment);
				JOptionPane.showMessageDialog(treatmentListFrame, "HL7 Message successfully transmitted.");
			}
			else {
				JOptionPane.showMessageDialog(treatmentListFrame,
						"Error sending HL7 treatment message:\n\n" + error,
						"HL7 Error", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			GUIUtils.hideWaitDialog();
			Utils.logger.log(Level.WARNING, "TreatmentList#sendHL7Action()", ex);
			JOptionPane.showMessageDialog(treatmentListFrame,
					"Error sending HL7 treatment message:\n\n" + ex.getMessage(),
					"HL7 Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Appends one line per marker from the current treatment's .gpdt data files to the info area.
	 * For a marker labelled "A: b" at sample 1234 the line is "A- b Marker #1: 6.17 s", since
	 * 1234/200 = 6.17.
	 */
	private void insertMarkerTimestampsAction() {
		try {
			List<GraphPanelCommon.Marker>  markers = new ArrayList<GraphPanelCommon.Marker>();
			Path dpath;
			GPDTFile gpdtFile;
			Map<String, Integer> labelCountMap = new TreeMap<String, Integer>();
			Integer count;
			String  label, timestamp;
			final float fs = 200; // sampling frequency
			StringBuilder sb = new StringBuilder(256);
			for (String dataFile : currentTreatment.treatmentData) {
				// Only files ending in .gpdt, in any case, are read; their stored contents are
				// written to the local data path first.
				if (StringUtils.endsWithIgnoreCase(dataFile, ".gpdt")) {
					dpath = GPD.fileMan.getPathForTreatmentData(currentTreatment, dataFile);
					GPD.dbFileMan.retrieveTreatmentDataContents(currentTreatment, dataFile, dpath);
					gpdtFile = GPDTFile.readGPDTFile(dpath);

					if (!gpdtFile.markers.isEmpty()) {
						// Label counts restart for each file, so numbering is per file.
						markers.clear(); labelCountMap.clear();
						markers.addAll(gpdtFile.markers);
						Collections.sort(markers); // just in case
						for (GraphPanelCommon.Marker marker : markers) {
							// Whitespace is collapsed and colons replaced so the label cannot end
							// early at the "Marker #n:" separator.
							label = StringUtils.normalizeSpace(marker.label).replace(':', '-');
							count = labelCountMap.get(label);
							// The second marker with the same label in a file gets "#2", the third
							// "#3".
							count = (count == null) ? 1 : count+1;
							labelCountMap.put(label, count);
							timestamp = String.format("%1.2f s", marker.position/fs);
							sb.append(label).append(" Marker #").append(count).append(": ").append(timestamp).append('\n');
						}
						// Appending fires document events, so the text reaches the treatment
						// through the idle timer.
						infoArea.append(sb.toString());
						sb.setLength(0);
					}
				}
			}
		} catch (IOException ex) {
			Utils.logger.log(Level.WARNING, "TreatmentList#insertMarkerTimestampsAction()", ex);
			JOptionPane.showMessageDialog(treatmentListFrame,
					"Error inserting marker timestamps:\n\n" + ex.getMessage(),
					"IO Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Asks for summary templates, then writes the reports into the folder from the preference, or
	 * a chosen folder; a null template list or a cancelled chooser writes nothing.
	 */
	void generateSummaryReportsAction() {
		if (summaryTemplatesDialog == null)
			summaryTemplatesDialog = new PatientSummaryTemplatesDialog(GPD.templatePath);
		List<String> templateNames = summaryTemplatesDialog.show(true);
		if (templateNames == null) return;
		String outputExtension = summaryTemplatesDialog.getOutputExtension();
		Path  saveDir = null;
		String saveFolderPref = GPD.prefs.getProperty("summary-reports-save-folder", "");
		if (!saveFolderPref.isEmpty()) {
			saveDir = Paths.get(saveFolderPref);
		}
		else { // go ahead & open a file chooser
			initExportFileChooser(JFileChooser.DIRECTORIES_ONLY);
			if (exportFileChooser.showSaveDialog(treatmentListFrame) == JFileChooser.APPROVE_OPTION) {
				saveDir = exportFileChooser.getSelectedFile().toPath();
			}
		}
		if (saveDir != null) {
			try {
				Export.saveTreatmentSummaryReports(patient, treatments, currentTreatment, saveDir, templateNames, outputExtension);
				// The confirmation is skipped when "summary-reports-no-confirmation" is true.
				if (!Utils.booleanPref("summary-reports-no-confirmation", false)) {
					if (JOptionPane.showConfirmDialog(treatmentListFrame,
							"Reports saved to folder:\n\n  " + saveDir.getFileName().toString() + "\n\nOpen folder?",
							"Summary Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						OS.openPath(saveDir);
					}
				}
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "TreatmentList#generateSummaryReportsAction", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"IO Error saving treatment summary reports:\n\n" + ex.getMessage(),
						"IO Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Runs the chart path with the saved "default" field configuration.
	 */
	void showDefaultChart() {
		defaultTableMenuItem.doClick();
	}

	/**
	 * Prints the chart of all treatments with the "print" field configuration, falling back to
	 * "default"; with neither, a silent call returns without a message.
	 */
	private void printChart(boolean silent) {
		String fields = GPD.prefs.getProperty(ChooseTreatmentFields.sanitizeConfigName("print"));
		if (fields == null) fields = GPD.prefs.getProperty(ChooseTreatmentFields.sanitizeConfigName("default"));
		if (fields == null) { // couldn't find either field configuration
			if (!silent)
				JOptionPane.showMessageDialog(treatmentListFrame,
							"To print the treatment chart, you'll need to create a configuration\n" +
							"named \"print\" or \"default\", which will be used when printing.\n" +
							"To do this, select Analysis->Treatments Chart, and save an\n" +
							"appropriate configuration.",
							"No Configurations Saved", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Colon-separated names, so "A:B" gives [A, B].
		List<String> fieldNames = Arrays.asList(StringUtils.split(fields, ':'));
		// Select All Treatments for print chart
		List<Treatment> selectedTreatments = treatments;
		// Initialize dialogs and comps if not yet done:
		if (treatmentsChart == null) treatmentsChart = new TreatmentsChart(dao);
		treatmentsChart.printChart(treatments, fieldNames, silent);
	}

	/**
	 * An empty header preference falls back to the patient label text; otherwise the preference is
	 * expanded as a template.
	 */
	String getPDFHeader() {
		String s = GPD.prefs.getProperty("pdf_header_text");
		if (!s.isEmpty())
			return templateHelper.expandString(s);
		else // default to patient name string
			return getPatientNameText();
	}

	/**
	 * Uses the treatment's own info unless a custom summary template is enabled, which is expanded
	 * through the template helper instead.
	 */
	String getPDFTreatmentSummary(Treatment t) {
		String summaryText = null;
		if (Utils.parseBoolean(GPD.prefs.getProperty("pdf_use_custom_treatment_summary"))) { // use custom PDF summary per Preferences
			String naString = "N/A";
			if (Utils.parseBoolean(GPD.prefs.getProperty("pdf_align_summary_fields_to_units"))) {
				templateHelper.enableFormatUnitSubs(8);
				// Unit substitutions are formatted with width 8 and "N/A" is padded to the same
				// width, giving "     N/A" with five spaces.
				naString = StringUtils.leftPad(naString, 8);
			}
			summaryText = templateHelper.expandString(TemplateHelper.ensureVariableDefaults(
					GPD.prefs.getProperty("pdf_custom_treatment_summary"), naString));
			// Turned off again so later expansions, such as the header, are not formatted.
			templateHelper.disableFormatUnitSubs(); // clean up
		}
		else {
			summaryText = t.info;
		}
		return summaryText;
	}

	/**
	 * Adds graph data files and a one-row CSV summary to an existing PDF when the PDF library is
	 * available and either option is on; the files are built in the temp folder and deleted
	 * afterwards.
	 */
	void checkAttachPdfDataFiles(Treatment t, Path pdfPath) throws IOException {
		boolean  attachGraphData = Utils.parseBoolean(GPD.prefs.getProperty("pdf_attach_graph_data"));
		boolean  attachCsvSummary = Utils.parseBoolean(GPD.prefs.getProperty("pdf-attach-csv-summary"));
		if (!GPD.pdfLibAvailable || !(attachGraphData || attachCsvSummary)) return;

		Path  tempDir = GPD.directoryPaths.get("temp-dir");
		List<Path> tempFiles = new ArrayList<Path>(8);
		Path  tempFile; String basename;
		try {
			if (attachGraphData) {
				boolean  includeMonitoring = Utils.parseBoolean(GPD.prefs.getProperty("pdf_attach_include_monitoring_data"));
				String   format = GPD.prefs.getProperty("pdf_attach_graph_data_format");
				int n = t.treatmentData.size();
				// With no data files and no summary there is nothing to attach.
				if (n == 0 && !attachCsvSummary) return;
				List<Integer> dataIndices = new ArrayList<Integer>(n);
				for (int i = 0; i < n; i++) {
					String dataKey = t.treatmentData.get(i);
					// Files ending in .dat are always included; other data files only when
					// monitoring data is to be included.
					if (StringUtils.endsWithIgnoreCase(dataKey, ".dat")) dataIndices.add(i);
					else if (includeMonitoring) dataIndices.add(i);
				}
				for (int index : dataIndices) {
					String  dataKey = t.treatmentData.get(index);
					// For example "run.dat" with format "CSV" becomes "run-dat.csv" in the temp
					// folder.
					basename = dataKey.replace('.', '-');
					tempFile = tempDir.resolve(basename + '.' + format.toLowerCase());
					// The format must be exactly "EDF" or "CSV"; any other value skips the file,
					// so it is not attached.
					switch (format) {
					case "EDF":
						String patientId = Utils.getPatientId(patient);
						String recordingId = Utils.formatDateTime(t.getTreatmentTime());
						EDF.saveTreatmentGraphAsEDF(t, index, patientId, recordingId, tempFile);
						break;
					case "CSV":
						Export.saveTreatmentDataAsCSV(t, index, tempFile);
						break;
					default:
						continue;
					}
					tempFiles.add(tempFile);
				}
			}
			if (attachCsvSummary) {
				// The summary always uses the fixed name summary.csv in the temp folder.
				Path csvPath = tempDir.resolve("summary.csv");
				try (BufferedWriter bw = Utils.getTextWriter(csvPath)) {
					Export.printTreatmentsAsCSV(bw, Collections.singletonList(t), null); // no user vars stored for this context
				}
				tempFiles.add(csvPath);
			}
			// The PDF is touched only when at least one file was produced.
			if (!tempFiles.isEmpty()) PDF.attachFiles(pdfPath, tempFiles);
		} finally {
			// delete temp files
			for (Path p : tempFiles) Files.deleteIfExists(p);
		}
	}

	/**
	 * Runs at most one pending GUI task per tick.
	 */
	private void guiTimerTick() {
		if (guiTimerTaskSet.get(GUI_TASK_INSERT_TEMPLATE)) {
			// The insertion waits until the list frame is the active window; until then the bit
			// stays set and the timer keeps polling.
			if (treatmentListFrame.isActive()) {
				guiTimerTaskSet.clear(GUI_TASK_INSERT_TEMPLATE);
				// Sends a synthetic event with the command "newTreatment" to the helper's
				// insert-template action.
				templateHelper.getInsertTemplateAction().actionPerformed(new ActionEvent(infoArea, ActionEvent.ACTION_FIRST, "newTreatment"));
			}
		}
		else if (guiTimerTaskSet.get(GUI_TASK_COLLECT_INTO)) {
			guiTimerTaskSet.clear(GUI_TASK_COLLECT_INTO);
			collectIntoMenuItem.doClick(); // start collect into operation
		}
		// The timer stops once no task bit is left.
		if (guiTimerTaskSet.isEmpty()) guiTimer.stop();
	}

	/**
	 * The anonymous patient, recognized by its name string, cannot be edited.
	 */
	void showPatientInfoDialog() {
		if (patient.name.equals("--ANONYMOUS--")) {
			JOptionPane.showMessageDialog(null, "You cannot edit the info of the anonymous patient");
			return;
		}
		if (patientInfoDialog == null) patientInfoDialog = new PatientInfoDialog(null);
		// Saved only when the dialog reports confirmation.
		if (patientInfoDialog.showDialog(patient, "Patient Info", getPatientNameText()))
			savePatient();
	}

	Patient getPatient() { return patient; }

	/**
	 * Reprocesses the patient after saving so the title and label follow any change.
	 */
	void savePatient() {
		try {
			dao.savePatient(patient);
			processPatientInfo(patient); // in case the patient info was changed
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, "Database error: couldn't save patient info", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Initializes dialogs for analysis functions if not yet done.
	 */
	private void initializeAnalysisDialogs() {
		// Created on first use and reused afterwards.
		if (chooseFieldsDialog == null) chooseFieldsDialog = new ChooseTreatmentFields();
		if (treatmentChooser == null) {
			treatmentChooser = new ChooseTreatmentsDialog(treatmentListFrame);
			treatmentChooser.setSortMode(ChooseTreatmentsDialog.SORT_ASCENDING);
		}
	}

	/**
	 * With no driver mode set yet the message is empty.
	 */
	private void showConcurrentProcessError(Component parentComponent) {
		String msg = "";
		if (driverMode == DRIVER_COLLECT || driverMode == DRIVER_COLLECT_INTO)
			msg = "You need to wait for the current collection to finish.";
		else if (driverMode == DRIVER_VIEW)
			msg = "You need to close the current treatment viewer first.";
		JOptionPane.showMessageDialog(parentComponent, msg);
	}

	/**
	 * View one of the given treatment's viewable data files in the driver's viewer program,
	 * prompting the user to choose one if there are several.
	 */
	private void viewTreatment(Treatment t) {
		// The first hidden window is the message parent, which is the compare dialog when the view
		// came from there.
		Component  parentComponent = driverHiddenComponents.peekFirst();
		if (watchdog != null) {
			showConcurrentProcessError(parentComponent); // selective driver locking
			return;
		}
		List<String> viewableFiles = new LinkedList<String>();
		// Only names ending in one of the driver's viewer extensions are offered; this check is
		// case-sensitive.
		for (String file : t.treatmentData) {
			if (StringUtils.endsWithAny(file, GPD.driver.getViewTreatmentExts()))
				viewableFiles.add(file);
		}
		int n = viewableFiles.size();
		if (n == 0) {
			JOptionPane.showMessageDialog(parentComponent,
					"This treatment has no viewable data files", "No Viewable Data", JOptionPane.PLAIN_MESSAGE);
			return;
		}
		String  filename;
		// A single viewable file opens without a prompt; with several, cancelling the chooser ends
		// here.
		if (n == 1) filename = viewableFiles.get(0);
		else {
			String[] treatmentFiles = new String[n];
			treatmentFiles = viewableFiles.toArray(treatmentFiles);
			filename = (String)JOptionPane.showInputDialog(parentComponent,
					"Choose treatment file to view:",
					"Choose Treatment File", JOptionPane.QUESTION_MESSAGE,
					null, treatmentFiles, treatmentFiles[0]);
			if (filename == null) return;
		}
		// Autosave is paused until a driver callback or the error path below restarts it.
		saveTimer.stop(); // stop the autosave operation
		try {
			driverMode = DRIVER_VIEW;
			if (!driverHiddenComponents.isEmpty()) {
				for (Component c : driverHiddenComponents) c.setVisible(false);
				driverFrame.setTitle("Viewing");
				waitMsgLabel.setText("Waiting for viewer to close...");
				driverFrame.setVisible(true); // show a waiting dialog
				driverFrame.toFront();
			}
			// Remembered so onDriverComplete can store the viewed file back into the database.
			viewedTreatment = t;
			viewedTreatmentDatakey = filename;
			Path p = GPD.fileMan.getPathForTreatmentData(t, filename);
			// The stored contents are written to the local path before the viewer opens it.
			GPD.dbFileMan.retrieveTreatmentDataContents(t, filename, p);
			watchdog = GPD.driver.viewTreatment(p, this);
		} catch (IOException ioe) {
			// no viewer started: back to the list, as when a viewer ends
			driverFrame.setVisible(false);
			while (!driverHiddenComponents.isEmpty()) driverHiddenComponents.removeLast().setVisible(true);
			saveTimer.start();
			JOptionPane.showMessageDialog(parentComponent, "Error: couldn't view treatment", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	//******************************
	// DocumentListener (infoArea)
	//******************************
	public void insertUpdate(DocumentEvent e) { startInfoTimer(); infoChanged = true; }
	/**
	 * Same as insertUpdate: each text change restarts the idle countdown.
	 */
	public void removeUpdate(DocumentEvent e) { startInfoTimer(); infoChanged = true; }
	/**
	 * Attribute changes leave the text unchanged, so they are ignored.
	 */
	public void changedUpdate(DocumentEvent e) {}

	/**
	 * Restarting on every edit delays the check: edits at 0.2, 0.5 and 0.9 seconds lead to one
	 * check at 1.9 seconds.
	 */
	private void startInfoTimer() {
		if (infoTimer.isRunning()) infoTimer.restart();
		else infoTimer.start();
	}

	private void stopInfoTimer() { if (infoTimer.isRunning()) infoTimer.stop(); }

	//*****************************
	// WindowListener Inner Class
	//*****************************
	private class TreatmentsWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e) { close(); }
	}

	// mouse listener for treatments list
	private class TreatmentsMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			Object source = e.getSource();
			// A double click in the list acts like the view-graph menu item.
			if (source == treatmentList && e.getClickCount() == 2) viewGraphMenuItem.doClick(); // launch with mouse
		}
	}

	/**
	 * Cleanup and prepare to return to main patient window.
	 */
	private void close() {
		// The order matters: pending edits are committed to the queue, then the queue is written
		// before the window state is saved and any running driver is stopped.
		checkInfoArea(); // any needed saves
		if (guiTimer.isRunning()) guiTimer.stop(); // no Template Helper call pending
		saveTimer.stop(); // discontinue autosaves
		saveModifiedTreatments();
		// save treatments window bounds to properties
		GUIUtils.saveBoundsToPref(treatmentListFrame,"treatment_list_bounds");
		GPD.prefs.setProperty("treatment_list_divider", Integer.toString(splitPane.getDividerLocation()));
		if (watchdog != null) { watchdog.quitDriver(); watchdog = null; } // quit a running driver
		// The patient counts as finalized when every treatment is, which includes a patient with
		// no treatments.
		boolean patientFinalized = true;
		for (Treatment t : treatments) {
			if (!t.finalized) { patientFinalized = false; break; }
		}
		if (patient.finalized != patientFinalized) {
			patient.finalized = patientFinalized;
			try {
				dao.savePatient(patient);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(treatmentListFrame, "Database error: couldn't save patient", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		setVisible(false); // hide the treatment list
		// refresh and show the patient window:
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GPD.patientWindow.refreshCurrentPatient();
				GPD.patientWindow.setVisible(true);
			}
		});
	}

	/**
	 * Persists all modified treatments in database. Expected to be invoked on a timer
	 *    and when the treatment list is closed.
	 */
	private void saveModifiedTreatments() {
		// Writes every queued treatment in one batch; on failure the queue is kept, so the next
		// tick tries again and reports again.
		if (!treatmentsToSave.isEmpty()) {
			try {
				dao.beginBatchOperation();
				for (Treatment t : treatmentsToSave) dao.saveTreatment(t);
				dao.endBatchOperation();
				treatmentsToSave.clear();
			}
			catch (IOException e) {
				JOptionPane.showMessageDialog(treatmentListFrame, "Database error: couldn't save modified treatments", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	//************************
	// FocusListener (infoArea)
	//************************
	public void focusGained (FocusEvent e) {}
	public void focusLost (FocusEvent e) {
		// Temporary focus loss, such as a popup opening, is ignored; only a permanent loss from
		// the info area commits.
		if (e.isTemporary()) return;
		Component c = e.getComponent();
		if (c == infoArea) checkInfoArea();
	}

	/**
	 * Performs any necessary info area processing when it loses focus or when
	 *   a save is pending from autosave routines.
	 */
	private void checkInfoArea() {
		// Copies the text only when it changed and a treatment is selected; the flag and timer are
		// reset either way.
		if (infoChanged && (currentTreatment != null)) {
			currentTreatment.info = infoArea.getText();
			if (!treatmentsToSave.contains(currentTreatment)) treatmentsToSave.add(currentTreatment);
		}
		infoChanged = false;
		if (infoTimer.isRunning()) infoTimer.stop();
	}

	//*****************************
	// DriverResultHandler implementation
	//*****************************

	public void onDriverComplete(int i) {
		// The parent is read before the loop below empties the deque.
		Component c = driverHiddenComponents.peekFirst(); // customized parent frame for msg boxes
		driverFrame.setVisible(false);
		// unhide any hidden components
		while (!driverHiddenComponents.isEmpty()) {
			driverHiddenComponents.removeLast().setVisible(true);
		}
		// A nonzero code only shows the error, so no data is saved.
		if (i != 0)
			JOptionPane.showMessageDialog(c, "Driver returned an error code: "+i, "Driver Error", JOptionPane.ERROR_MESSAGE);
		else {
			switch (driverMode) {
			case DRIVER_COLLECT:
				checkSaveNewTreatment(null);
				break;
			case DRIVER_VIEW:
				if ((compareDialog != null) && (compareDialog.isVisible())) compareDialog.refreshInfoAreas();
				// if the viewer reported data files, store the viewed data file back into the database
				if (!watchdog.getDataFiles().isEmpty()) {
					try {
						Path f = GPD.fileMan.getPathForTreatmentData(viewedTreatment, viewedTreatmentDatakey);
						GPD.dbFileMan.storeTreatmentDataContents(viewedTreatment, viewedTreatmentDatakey, f);
					} catch (IOException ex) {
						Utils.logger.log(Level.WARNING, "TreatmentList#onDriverComplete", ex);
					}
				}
				break;
			case DRIVER_COLLECT_INTO:
				checkSaveNewTreatment(currentTreatment);
				break;
			}
		}
		// Clearing the watchdog lets the next collect or view start.
		watchdog = null;
		saveTimer.start();
	}

	/**
	 * Restores the hidden windows like onDriverComplete, shows the driver's message and saves
	 * nothing.
	 */
	public void onDriverFailed(String msg) {
		Component c = driverHiddenComponents.peekFirst(); // customized parent frame for msg boxes
		driverFrame.setVisible(false);
		// unhide any hidden components
		while (!driverHiddenComponents.isEmpty()) {
			driverHiddenComponents.removeLast().setVisible(true);
		}
		JOptionPane.showMessageDialog(c, "Driver returned an error:\n" + msg, "Driver Error", JOptionPane.ERROR_MESSAGE);
		watchdog = null;
		saveTimer.start();
	}

	/**
	 * Builds the report PDF in the printout folder under the auto-export base name and prints it;
	 * the wait dialog is hidden in the finally block before any error is shown.
	 */
	private void printTreatmentReport(Treatment t) {
		WaitDialog wd = GUIUtils.showWaitDialog("Generating PDF", "Generating PDF...");
		String baseFileName = getAutoExportBasename(patient, t, "auto_export_filename");
		Path tempPDF = GPD.directoryPaths.get("printout-dir").resolve(baseFileName + ".pdf");
		String summary = getPDFTreatmentSummary(t);
		Exception ex = null;
		try {
			Export.saveTreatmentAsPDF2(t, summary, getPDFHeader(), tempPDF);
			wd.setMessage("Printing report...");
			OS.printPath(tempPDF);
		} catch (IOException e) {
			ex = e;
		} finally { GUIUtils.hideWaitDialog(); }
		if (ex != null) {
			Utils.logger.log(Level.WARNING, "TreatmentList#printTreatmentReport", ex);
			JOptionPane.showMessageDialog(treatmentListFrame,
					"Error printing treatment report:\n" + ex.getMessage(),
					"Print Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Turns the files a driver run produced into treatment data: a null argument creates a new
	 * treatment at the current time, otherwise the results are appended to the given one. With no
	 * data files nothing happens and no message is shown.
	 */
	private void checkSaveNewTreatment(Treatment t) {
		List<Path> dataPaths = watchdog.getDataFiles();
		if (!dataPaths.isEmpty()) {
			try {
				boolean  newTreatment = (t == null);
				if (newTreatment) {
					t = new Treatment(patient);
					t.setTreatmentTime();
				}
				else t.info += Utils.fmt("\n\n-- Collection on %s --\n", Utils.formatDateTime(LocalDateTime.now()));
				t.info += watchdog.getSummaryText();
				// data files are stored under sanitized "patientid-filename" names
				List<String> renamedDataFiles = new ArrayList<String>(dataPaths.size());
				// For patient ID "123" and a collected "run.dat" the stored name is the sanitized
				// "123-run.dat"; index i here matches index i in dataPaths.
				for (Path path : dataPaths)
					renamedDataFiles.add(Utils.sanitizeFileName(
							Utils.getPatientId(patient) + "-" + path.getFileName().toString()));
				t.treatmentData.addAll(renamedDataFiles);

				// The treatment record is saved before the collected files are moved under its
				// data paths.
				dao.saveTreatment(t);
				String dataKey;
				Path dpath;
				for (int i = 0; i < dataPaths.size(); i++) {
					dataKey = renamedDataFiles.get(i);
					dpath = GPD.fileMan.getPathForTreatmentData(t, dataKey);
					// move the collected file into place under its sanitized name
					Files.move(dataPaths.get(i), dpath);
					GPD.dbFileMan.storeTreatmentDataContents(t, dataKey, dpath);
				}
				// Only new treatments are added; the existing one is already in the list.
				if (newTreatment) treatments.add(t);
				populateTreatmentList(t.treatmentId); // make sure current treatment is selected & displayed
				// List the timestamps for any markers
				insertMarkerTimestampsAction();
				// Check insert missing fields pref and run template helper on new treatments if necessary
				if (Utils.parseBoolean(GPD.prefs.getProperty("insert_missing_fields"))) {
					// The auto save and print steps wait until the template helper calls
					// insertMissingFieldsComplete.
					autoSavePrintAfterTemplate = true;
					guiTimerTaskSet.set(GUI_TASK_INSERT_TEMPLATE);
					guiTimer.start();
				}
				else {
					// Check various autosave and autoprint flags and perform those operations
					autoSavePrint(t);
				}
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "checkSaveNewTreatment()", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"Error saving/processing treatment: see logs for details.\n\n" +
						"   Help menu -> Open Logs Folder",
						"Save Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Runs the post-collection exports the preferences enable, in this order: summary reports,
	 * PDF, printing, PDF copy, HL7 save or send, then the chart printout.
	 */
	private void autoSavePrint(Treatment t) throws IOException {
		boolean  autoPrint = Utils.parseBoolean(GPD.prefs.getProperty("auto_print_report"));
		boolean  autoSave = Utils.parseBoolean(GPD.prefs.getProperty("auto_save_PDF"));
		boolean  autoChart = Utils.parseBoolean(GPD.prefs.getProperty("print_chart_after_collection"));
		boolean  genHL7 = Utils.parseBoolean(GPD.prefs.getProperty("HL7_generate_message"));
		boolean  saveHL7 = genHL7 && Utils.parseBoolean(GPD.prefs.getProperty("HL7_save_message"));
		// Saving and sending HL7 both require "HL7_generate_message".
		boolean  sendHL7 = genHL7 && Utils.parseBoolean(GPD.prefs.getProperty("HL7_send_MLLP"));
		// get HL7 prefs & prompt for HL7-variable inputs if necessary:
		String hl7template = null;
		Map<String, String> userVarMap = null;
		if (saveHL7 || sendHL7) {
			hl7template = new String(Files.readAllBytes(GPD.hl7MessageTemplatePath), StandardCharsets.UTF_8);
			userVarMap = new TreeMap<String, String>(); // user input map
			// Cancelling a prompt turns off both HL7 steps but lets the other steps run.
			if (!populateUserVarMap(hl7template, userVarMap)) {
				// user canceled variable prompt input; disable future HL7 operations
				sendHL7 = false; saveHL7 = false;
			}
		}
		// set up what the PDF-consuming operations need in common (fixed auto-export filename)
		boolean  genPDF = (autoPrint || autoSave || ((hl7template != null) && StringUtils.containsAny(hl7template, HL7.PDF_FIELD_VARS)));
		boolean  verbosePdfLogging = Utils.parseBoolean(GPD.prefs.getProperty("PDF_verbose_logging"));
		// prefs determining whether and how summary reports should be generated at collection time:
		String  reportOutputDir = GPD.prefs.getProperty("summary-reports-save-folder", "");
		String  reportNames = GPD.prefs.getProperty("treatment-collected-generate-reports", "");
		// Reports are generated only when both the output folder and the template names are set.
		boolean  genReports = !reportOutputDir.isEmpty() && !reportNames.isEmpty();

		if (autoPrint || autoSave || saveHL7 || sendHL7 || genReports) {
			boolean wdShown = true;
			try {
				WaitDialog wd = GUIUtils.showWaitDialog("Processing Treatment", "Processing treatment...");
				String baseFileName = getAutoExportBasename(patient, t, "auto_export_filename");
				Path tempPDF = null; String summary = null, header = null;
				if (genReports) {
					wd.setMessage("Generating Summary Reports...");
					// The names are split on commas and spaces, so "a, b,c" gives [a, b, c].
					List<String> templateNames = Arrays.asList(StringUtils.split(reportNames, ", "));
					String outputExtension = GPD.prefs.getProperty("treatment-collected-reports-extension", "txt");
					Path  saveDir = Paths.get(reportOutputDir);
					Export.saveTreatmentSummaryReports(patient, treatments, t, saveDir, templateNames, outputExtension);
				}
				if (genPDF) {
					wd.setMessage("Generating PDF...");
					tempPDF = GPD.directoryPaths.get("printout-dir").resolve(baseFileName + ".pdf");
					if (verbosePdfLogging) Utils.logger.info("autoSavePrint(): tempPDF = " + tempPDF.toString());
					summary = getPDFTreatmentSummary(t);
					header = getPDFHeader();
					Export.saveTreatmentAsPDF2(t, summary, header, tempPDF);
					checkAttachPdfDataFiles(t, tempPDF);
				}
				if (autoPrint) {
					wd.setMessage("Printing report...");
					OS.printPath(tempPDF);
				}
				if (autoSave) {
					wd.setMessage("Saving PDF...");
					Path  savePath = Paths.get(GPD.prefs.getProperty("pdf_save_dir"));
					if (verbosePdfLogging) Utils.logger.info("autoSavePrint(): savePath = " + savePath.toString());
					// The PDF keeps its auto-export name in the save folder, overwriting an
					// earlier file.
					Files.copy(tempPDF, savePath.resolve(tempPDF.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					if (Utils.parseBoolean(GPD.prefs.getProperty("auto_save_text")))
						Files.write(savePath.resolve(baseFileName + ".txt"), (header + "\n\n" + summary).getBytes(StandardCharsets.UTF_8));
					if (Utils.parseBoolean(GPD.prefs.getProperty("finalize_after_PDF_export")))
						finalizeTreatment(t);
				}
				if (saveHL7 || sendHL7) {
					wd.setMessage("Saving HL7...");
					Path hl7Path = GPD.directoryPaths.get("temp-dir").resolve(baseFileName + "-HL7.txt");
					// The message is written to the temp folder first and moved into the drop
					// folder only when saving is on and a folder is set; sending uses whichever
					// path results.
					HL7.generateTreatmentMessage(hl7template, patient, currentTreatment, userVarMap, tempPDF, hl7Path);
					String dropFolder = GPD.prefs.getProperty("HL7_drop_folder");
					boolean shouldFinalize = Utils.parseBoolean(GPD.prefs.getProperty("finalize_after_HL7_export"));
					if (saveHL7 && !dropFolder.isEmpty()) {
						Path dropPath = Paths.get(dropFolder).resolve(hl7Path.getFileName());
						Files.move(hl7Path, dropPath, StandardCopyOption.REPLACE_EXISTING);
						hl7Path = dropPath;
					}
					if (sendHL7) {
						wd.setMessage("Transmitting HL7...");
						String error = HL7.transmitMLLP(hl7Path, wd, userVarMap);
						if (error != null) {
							shouldFinalize = false; // transmission error - skip finalize-after-export
							// The wait dialog is hidden before the message box, and wdShown stops
							// the finally block from hiding it a second time.
							GUIUtils.hideWaitDialog();
							wdShown = false;
							JOptionPane.showMessageDialog(treatmentListFrame,
									"Error sending HL7 treatment message:\n\n" + error,
									"HL7 Transmit Error", JOptionPane.ERROR_MESSAGE);
						}
						else if (Utils.booleanPref("show-HL7-transmit-success-message", false)) {
							GUIUtils.hideWaitDialog();
							wdShown = false;
							JOptionPane.showMessageDialog(treatmentListFrame, "HL7 message successfully transmitted",
									"HL7 Transmission Succesful", JOptionPane.INFORMATION_MESSAGE);
						}
					}
					// Finalizing is skipped after a transmit error.
					if (shouldFinalize) finalizeTreatment(t);
				}
			} finally {
				if (wdShown) GUIUtils.hideWaitDialog();
			}
		}
		// The chart is printed silently, so a missing field configuration gives no message.
		if (autoChart) printChart(true);
	}

	/**
	 * Derives a basename for automatically-generated treatment export files (PDFs, HL7 message files)
	 * by substituting variables into a file name template property.
	 * @param p The patient object from which to obtain identification and demographic information.
	 * @param t The Treatment object to get information from.
	 * @param propName The name of the property storing the template string to be used in deriving
	 *             the basename.
	 * @return The sanitized basename, without extension.
	 */
	static String getAutoExportBasename(Patient p, Treatment t, String propName) {
		// Example: with no template property set, a patient with ID "123" gives the sanitized
		// "123-<timestamp>"; a template that expands to an empty string gives
		// "Treatment-<timestamp>".
		String  nameTemplate = GPD.prefs.getProperty(propName);
		String  val = null;
		String  timestamp = Utils.formatTimestamp(t.getTreatmentTime());

		if (nameTemplate != null && !nameTemplate.isEmpty()) {
			Map<String, String> fieldData = new HashMap<String, String>();
			Text.parsePatient(p, fieldData, false);
			Text.parseTreatment(t, fieldData, false);
			fieldData.put("TIMESTAMP", timestamp);
			// DATESTAMP is the first eight characters of the timestamp.
			fieldData.put("DATESTAMP", timestamp.substring(0,8)); // date part of the timestamp
			// Placeholders are looked up in the patient and treatment fields plus TIMESTAMP and
			// DATESTAMP.
			StrSubstitutor sub = new StrSubstitutor(new BlankDefaultStrLookup(fieldData, true));
			val = sub.replace(nameTemplate);
			if (val.isEmpty()) val = "Treatment-" + timestamp;
		}
		else { // Fallback: - just use "patientid-timestamp" w/out extension
			val = Utils.getPatientId(p) + '-' + timestamp;
		}
		return Utils.sanitizeFileName(val);
	}

	/**
	 * Does nothing for a treatment that is already finalized; otherwise it is queued for autosave
	 * and the list is redrawn with it selected.
	 */
	private void finalizeTreatment(Treatment t) {
		if (!t.finalized) {
			t.finalized = true;
			if (!treatmentsToSave.contains(t)) treatmentsToSave.add(t);
			populateTreatmentList(t.treatmentId);
		}
	}

	String getPatientNameText() { return patientNameLabel.getText(); }

	//*********************
	// TemplateHelperListener
	//*********************

	public void insertMissingFieldsComplete() {
		// The template was inserted into the info area, so the text is committed to the current
		// treatment before any PDF is made from it.
		checkInfoArea(); // sync current treatment data to newly inserted text
		// The auto save and print run after a collection takes priority over a queued
		// collect-into.
		if (autoSavePrintAfterTemplate) {
			autoSavePrintAfterTemplate = false;
			try {
				autoSavePrint(currentTreatment);
			} catch (IOException ex) {
				Utils.logger.log(Level.WARNING, "TreatmentList#insertMissingFieldsComplete()", ex);
				JOptionPane.showMessageDialog(treatmentListFrame,
						"Error automatically saving/printing treatment: see logs for details.\n\n" +
						"   Help menu -> Open Logs Folder",
						"Auto-save/print Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (collectIntoAfterTemplate) {
			// The collect-into is started by the GUI timer on a later tick rather than directly
			// here.
			collectIntoAfterTemplate = false;
			guiTimerTaskSet.set(GUI_TASK_COLLECT_INTO);
			guiTimer.start();
		}
	}

	/**
	 * Prompts user for & returns HL7 user-vars via repeated show-dialog operations.
	 * @param hl7template The HL7 template string to parse
	 * @param userVarMap A Map to receive the variable values entered by the user. SIDE EFFECT: this map will also
	 *        receive the variables set by the template's directives. This map may not be null.
	 * @return false if the user canceled a prompt, true otherwise
	 */
	private boolean populateUserVarMap(String hl7template, Map<String, String> userVarMap) {
		// The directives hold flat name/value pairs: promptVars [n1, p1, n2, p2] gives two prompts
		// with texts p1 and p2 stored under n1 and n2. An odd trailing entry is ignored by the
		// integer division.
		HL7.Directives d = HL7.getTemplateDirectives(hl7template);
		int n = d.promptVars.size()/2;
		String val;
		for (int i = 0; i < n; i++) {
			val = JOptionPane.showInputDialog(treatmentListFrame, d.promptVars.get(i*2+1));
			if (val == null) return false;
			else userVarMap.put(d.promptVars.get(i*2), val);
		}
		// Set variables are stored after the prompted ones, so a set variable with the same name
		// replaces what the user typed.
		n = d.setVars.size()/2;
		for (int i = 0; i < n; i++) {
			userVarMap.put(d.setVars.get(i*2), d.setVars.get(i*2+1));
		}
		return true;
	}

	//*************************
	// Dialog for comparing treatments
	//*************************
	private class CompareDialog implements ActionListener {
		// UI elements
		private JDialog  compareDialog;
		/**
		 * Index 0 of each list below is the left side and index 1 the right, so one handler serves
		 * both sides.
		 */
		private JLabel  patientNameLabel;
		private JComboBox<String>  dateCombo1, dateCombo2;
		private DefaultComboBoxModel<String>  comboModel1, comboModel2;
		private JTextArea  treatmentTextArea1, treatmentTextArea2;
		private JButton  viewTreatmentButton1, viewTreatmentButton2;
		private JButton  closeButton;
		// Data elements
		private List<JComboBox<String>>  combos;
		private List<DefaultComboBoxModel<String>>  comboModels;
		private List<JTextArea>  textAreas;
		private List<JButton>  viewButtons;
		private List<Treatment> selectedTreatments;

		/**
		 * Builds the dialog from its form file with the treatment list frame as parent; any
		 * failure is only logged.
		 */
		CompareDialog() {
			try {
				FormModel  model = FormLoader.load("com/calmevo/gpd/CompareTreatmentsDialog.jfd");
				FormCreator  creator = new FormCreator(model);
				compareDialog = creator.createDialog(treatmentListFrame);
				patientNameLabel = creator.getLabel("patientNameLabel");
				dateCombo1 = creator.getComboBox("dateCombo1");
				dateCombo2 = creator.getComboBox("dateCombo2");
				treatmentTextArea1 = creator.getTextArea("treatmentTextArea1");
				treatmentTextArea2 = creator.getTextArea("treatmentTextArea2");
				viewTreatmentButton1 = creator.getButton("viewTreatmentButton1");
				viewTreatmentButton2 = creator.getButton("viewTreatmentButton2");
				closeButton = creator.getButton("closeButton");
				// The cast relies on the form supplying DefaultComboBoxModel instances.
				comboModel1 = (DefaultComboBoxModel<String>)dateCombo1.getModel();
				comboModel2 = (DefaultComboBoxModel<String>)dateCombo2.getModel();
				dateCombo1.addActionListener(this);  dateCombo2.addActionListener(this);
				viewTreatmentButton1.addActionListener(this); viewTreatmentButton2.addActionListener(this);
				closeButton.addActionListener(this);
				// data init
				combos = Arrays.asList(new JComboBox[] {dateCombo1, dateCombo2});
				comboModels = Arrays.asList(new DefaultComboBoxModel[] {comboModel1, comboModel2});
				textAreas = Arrays.asList(new JTextArea[] {treatmentTextArea1, treatmentTextArea2});
				viewButtons = Arrays.asList(new JButton[] {viewTreatmentButton1, viewTreatmentButton2});
				selectedTreatments = new ArrayList<Treatment>(2);
				// window init
				compareDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
				compareDialog.addWindowListener(new CompareWindowListener());
				GUIUtils.setBoundsFromPrefs(compareDialog, "compare_dialog_bounds");
			} catch (Exception e) { Utils.logger.log(Level.WARNING, "TreatmentList CompareDialog()", e); }
		}

		void setVisible(boolean v) {
			compareDialog.setVisible(v);
		}
		boolean isVisible() { return compareDialog.isVisible(); }

		/**
		 * Fills both combos from the treatments in list order, so a combo index is also a
		 * treatments index.
		 */
		void init() {
			GUIUtils.setInfoAreaFont(treatmentTextArea1);
			GUIUtils.setInfoAreaFont(treatmentTextArea2);
			patientNameLabel.setText("PATIENT: " + patient.name);
			for (DefaultComboBoxModel<String> m : comboModels) {
				m.removeAllElements();
				// set up date combo box format -- number all treatments in list order:
				// --format (<num>).  date, padded with zeros to # digits necessary for total # treatments
				int numDigits = (int)Math.log10(treatments.size()) + 1; // number of decimal digits in the treatment count
				String fmtStr = "(%0" + numDigits + "d).  %s";
				int i = 1;
				for (Treatment t : treatments) m.addElement(Utils.fmt(fmtStr, i++, Utils.formatDateTime(t.getTreatmentTime())));
			}
			// initialize text areas
			dateCombo1.setSelectedIndex(0);
			dateCombo2.setSelectedIndex(1);
		}

		//*****************
		// ActionListener
		//*****************
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// A combo change shows that treatment's info with the caret at the top.
			if (combos.contains(source)) {
				int i = combos.indexOf(source), selectedIdx = combos.get(i).getSelectedIndex();
				if (selectedIdx != -1) {
					textAreas.get(i).setText(treatments.get(combos.get(i).getSelectedIndex()).info);
					textAreas.get(i).setCaretPosition(0);
				}
			}
			else if (viewButtons.contains(source)) {
				int i = viewButtons.indexOf(source), selectedIdx = combos.get(i).getSelectedIndex();
				if (selectedIdx != -1) {
					// Selecting it in the main list makes it the current treatment while the
					// viewer runs.
					treatmentList.setSelectedIndex(selectedIdx); // make sure this is selected
					// hide the treatment list and compare dialog while user is viewing
					driverHiddenComponents.addFirst(treatmentListFrame);
					// Pushed last so the compare dialog is first in the deque and becomes the
					// message parent.
					driverHiddenComponents.addFirst(compareDialog);
					viewTreatment(treatments.get(combos.get(i).getSelectedIndex())); // view the selected treatment
				}
			}
			else if (source == closeButton) closeCompareDialog();
		}

		/**
		 * Saves the bounds, hides the dialog and empties its combos and text areas; init fills
		 * them again on the next open.
		 */
		private void closeCompareDialog() {
			GUIUtils.saveBoundsToPref(compareDialog, "compare_dialog_bounds");
			setVisible(false);
			comboModel1.removeAllElements();
			comboModel2.removeAllElements();
			treatmentTextArea1.setText("");
			treatmentTextArea2.setText("");
		}

		/**
		 * Called after a viewer closes, so both panes show the treatments' current info.
		 */
		public void refreshInfoAreas() {
			for (int i = 0; i < 2; i++) {
				int selectedIdx = combos.get(i).getSelectedIndex();
				if (selectedIdx != -1) {
					textAreas.get(i).setText(treatments.get(combos.get(i).getSelectedIndex()).info);
					textAreas.get(i).setCaretPosition(0);
				}
			}
		}

		private class CompareWindowListener extends WindowAdapter {
			public void windowClosing(WindowEvent e) { closeCompareDialog(); }
		}
	}

	//*************************
	// Dialog for editing patient info
	//*************************
	private static class PatientInfoDialog extends InfoAreaDialog {
		/**
		 * Edits a patient's info text in the shared info-area dialog.
		 */
		PatientInfoDialog(Window parent) { super(parent); }

		/**
		 * The edited text is copied back into the patient only when the dialog returns true.
		 */
		boolean showDialog(Patient p, String title, String nameString) {
			infoArea.setText(p.info);
			if (showDialog(title, nameString)) { p.info = infoArea.getText(); return true; }
			return false;
		}
	}
}
