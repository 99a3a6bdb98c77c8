/*
 * Runs the main patient window: a sortable table of one user's patients beside an editable info
 * text area, with menu and button actions for creating, deleting, searching, exporting, importing
 * and reporting on patients. Edits in the text area set a dirty flag and restart a one-second
 * timer; when it fires, when focus leaves, or when the user moves to another view,
 * checkPatientInfoArea parses the text back into the selected Patient and queues it in
 * patientsToSave. A periodic timer and most actions flush that queue to the DAO in one batch. The
 * table model rows, patientList and selectedRow share model indices, while the row sorter maps
 * them to view rows. Export writes a ZIP holding a serialized PatientDataBundle plus file copies
 * under index-based paths, which importPatients reads back by the same indices.
 */
package com.calmevo.gpd;

import com.calmevo.gpd.gui.ButtonBar;
import com.illcode.hl7.HL7Encoder;
import com.illcode.hl7.Message;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.Font;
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
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;

/**
 * init must run after construction and before the window is used, since it sets user, currentUser
 * and the column fields that populatePatientsTable reads; it can run again after logout, which
 * removes the combo listener that init adds.
 */
final class PatientList implements ActionListener, ListSelectionListener, DocumentListener, FocusListener, TemplateHelper.TemplateHelperListener
{

	private JFrame patientListFrame;
	private JMenuBar menuBar;
	private JMenuItem exportMenuItem;
	private JMenuItem importMenuItem;
	private JMenuItem transferMenuItem;
	private JMenuItem exportCSVMenuItem;
	private JMenuItem exportAllMenuItem;
	private JMenuItem exportAllEDFMenuItem;
	private JMenuItem patientSummaryMenuItem;
	private JMenuItem logoutMenuItem;
	private JMenuItem exitMenuItem;
	private JMenuItem preferencesMenuItem;
	private JMenuItem newPatientMenuItem;
	private JMenuItem deletePatientMenuItem;
	private JMenuItem filesMenuItem;
	private JMenuItem openPatientByIdMenuItem;
	private JMenuItem viewTreatmentsMenuItem;
	private JMenuItem collectTreatmentMenuItem;
	private JMenuItem emptyTreatmentMenuItem;
	private JMenuItem configureColumnsMenuItem;
	private JCheckBoxMenuItem showOnlyUnfinalizedCheckBoxMenuItem;
	private JSplitPane splitPane;
	private JTable patientTable;
	private JTextArea patientInfoArea;
	private JTextField searchField;
	private JButton searchButton;
	private JButton logOutButton;
	private JPanel buttonPanel;
	private JPanel switchUserPanel;
	private JComboBox<String> switchUserCombo;


	private DefaultTableModel tableModel;
	private Comparator<String> comparator;
	private TableRowSorter<DefaultTableModel> sorter;
	private JFileChooser fileChooser;
	private GpdDAO dao;
	/**
	 * user owns new and imported patients; currentUser is the account whose patients the table
	 * shows, which the switch-user combo can change to another account.
	 */
	private User user;
	private User currentUser;
	/**
	 * Patients shown in the table, in table-model row order, so index i here is model row i;
	 * populatePatientsTable rebuilds it and the add and delete actions keep it in step with
	 * tableModel.
	 */
	private List<Patient> patientList;
	private Patient currentPatient;
	/**
	 * Model index of the selected row, -1 when nothing is selected; it indexes both patientList
	 * and tableModel.
	 */
	private int selectedRow;
	/**
	 * View index of the selection as reported by the table, -1 when none; the search starts just
	 * after it.
	 */
	private int selectedViewRow;
	private boolean showOnlyUnfinalized;
	private boolean allowUserSwitch;
	/**
	 * Patients with unsaved info edits, each queued at most once; cleared only after a successful
	 * batch save.
	 */
	private List<Patient> patientsToSave;
	/**
	 * Set by any document edit, including those caused by setText, and cleared by
	 * checkPatientInfoArea.
	 */
	private boolean infoChanged;
	private Timer infoTimer;    // fires one second after the last keystroke in the patient area
	private Timer saveTimer;    // periodically saves modified patients
	private ChoosePatientsDialog patientChooser;
	private ChooseTreatmentsDialog treatmentChooser;
	private TableColumnsDialog tableColumnsDialog;
	private DateRangeDialog dateRangeDialog;
	private FileDialog fileDialog;
	private PatientSummaryTemplatesDialog patientSummaryTemplatesDialog;
	/**
	 * Scratch map reused by getTableRowValues and the column dialog to hold one patient's parsed
	 * fields at a time.
	 */
	private Map<String,String> fieldMap;
	/**
	 * Upper-case field name shown in each table column, where an empty string leaves that column
	 * blank; its length is fixed by the form's column count.
	 */
	private String[] columnFields;
	private TemplateHelper templateHelper;
	/**
	 * Field defaults parsed from the patient template file, shared with templateHelper; init and
	 * the preferences action refill this same map.
	 */
	private Map<String,String> templateMap;
	/**
	 * Holds PATIENT COUNTER and PATIENT NAME of the selected patient, given to the template helper
	 * as its parent fields.
	 */
	private Map<String,String> currentPatientMap;

	// for handling gui-config buttons
	private Map<String,JMenuItem> actionMenuItemMap;
	/**
	 * Optional button row from the gui configuration, null when none is configured; each button's
	 * action text is looked up in actionMenuItemMap.
	 */
	private ButtonBar buttonBar;

	/**
	 * Builds the window from its form, wires listeners and timers and restores saved geometry; it
	 * loads no patients, which init does.
	 */
	PatientList(final GpdDAO dao)
	{
		try
		{

			// Widgets come from the form file by name; any exception is caught below and only
			// logged, so fields assigned after the failing step, dao included, stay null.
			FormModel formModel = FormLoader.load("com/calmevo/gpd/PatientList.jfd");
			FormCreator creator = new FormCreator(formModel);

			patientListFrame = (JFrame) creator.createWindow(null);
			menuBar = creator.getMenuBar("menuBar");
			exportMenuItem = creator.getMenuItem("exportMenuItem");
			importMenuItem = creator.getMenuItem("importMenuItem");
			exportCSVMenuItem = creator.getMenuItem("exportCSVMenuItem");
			exportAllMenuItem = creator.getMenuItem("exportAllMenuItem");
			exportAllEDFMenuItem = creator.getMenuItem("exportAllEDFMenuItem");
			patientSummaryMenuItem = creator.getMenuItem("patientSummaryMenuItem");
			transferMenuItem = creator.getMenuItem("transferMenuItem");
			configureColumnsMenuItem = creator.getMenuItem("configureColumnsMenuItem");
			showOnlyUnfinalizedCheckBoxMenuItem = creator.getCheckBoxMenuItem("showOnlyUnfinalizedCheckBoxMenuItem");
			logoutMenuItem = creator.getMenuItem("logoutMenuItem");
			preferencesMenuItem = creator.getMenuItem("preferencesMenuItem");
			exitMenuItem = creator.getMenuItem("exitMenuItem");
			newPatientMenuItem = creator.getMenuItem("newPatientMenuItem");
			deletePatientMenuItem = creator.getMenuItem("deletePatientMenuItem");
			viewTreatmentsMenuItem = creator.getMenuItem("viewTreatmentsMenuItem");
			collectTreatmentMenuItem = creator.getMenuItem("collectTreatmentMenuItem");
			emptyTreatmentMenuItem = creator.getMenuItem("emptyTreatmentMenuItem");
			filesMenuItem = creator.getMenuItem("filesMenuItem");
			openPatientByIdMenuItem = creator.getMenuItem("openPatientByIdMenuItem");
			splitPane = creator.getSplitPane("splitPane");
			patientTable = creator.getTable("patientTable");
			patientInfoArea = creator.getTextArea("patientInfoArea");
			searchField = creator.getTextField("searchField");
			searchButton = creator.getButton("searchButton");
			buttonPanel = creator.getPanel("buttonPanel");
			switchUserPanel = creator.getPanel("switchUserPanel");
			switchUserCombo = creator.getComboBox("switchUserCombo");
			logOutButton = creator.getButton("logOutButton");


			// Row data lives in the form's DefaultTableModel; with reordering off, view column i
			// always shows columnFields[i].
			tableModel = (DefaultTableModel)patientTable.getModel();
			patientTable.getTableHeader().setReorderingAllowed(false);
			// columnFields starts as empty strings, one per form column, until init loads the
			// saved column choice.
			columnFields = new String[patientTable.getColumnModel().getColumnCount()];
			for (int i = 0; i < columnFields.length; ++i)
				columnFields[i] = "";

			// Every column sorts with the same field-value comparator; populatePatientsTable sets
			// it again after replacing the column identifiers.
			comparator = new Utils.FieldValueComparator();
			sorter = new TableRowSorter<>(tableModel);
			patientTable.setRowSorter(sorter);

			// Selection events drive currentPatient and the info area, while document and focus
			// events on the info area drive saving of edits.
			patientTable.getSelectionModel().addListSelectionListener(this);
			patientTable.addMouseListener(new PatientMouseListener());
			patientInfoArea.getDocument().addDocumentListener(this);
			patientInfoArea.addFocusListener(this);
			GUIUtils.attachDisplayFieldsAction(patientInfoArea);

			// The template helper reads templateMap for defaults and currentPatientMap for the
			// selected patient's fields; both are held as live references, so later code refills
			// these maps rather than replacing them.
			templateHelper = GUIUtils.attachTemplateHelper(patientInfoArea, this);
			templateMap = new LinkedHashMap<>();
			templateHelper.setTemplate(templateMap);
			currentPatientMap = new HashMap<>();
			templateHelper.setParentFieldMaps(currentPatientMap);
			menuBar.add(templateHelper.createTemplateMenu("Template"));

			GUIUtils.addHelpMenu(menuBar, true);

			// Closing the frame goes through PatientWindowListener, which logs out so pending
			// edits are saved first.
			patientListFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			patientListFrame.addWindowListener(new PatientWindowListener());
			patientListFrame.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());

			JButton[] buttons = {searchButton, logOutButton};
			JMenuItem[] menuItems = {
				exitMenuItem, logoutMenuItem, exportMenuItem,
				exportCSVMenuItem, patientSummaryMenuItem, exportAllMenuItem,
				exportAllEDFMenuItem, preferencesMenuItem, importMenuItem,
				transferMenuItem, configureColumnsMenuItem,
				showOnlyUnfinalizedCheckBoxMenuItem, newPatientMenuItem,
				deletePatientMenuItem, viewTreatmentsMenuItem, collectTreatmentMenuItem,
				emptyTreatmentMenuItem, filesMenuItem, openPatientByIdMenuItem
			};
			for (JButton b : buttons)
				b.addActionListener(this);
			for (JMenuItem m : menuItems)
				m.addActionListener(this);
			// With restrict-preference-access set, the Preferences item is hidden and disabled.
			if (Utils.parseBoolean(GPD.config.getProperty("restrict-preference-access")))
			{
				preferencesMenuItem.setVisible(false);
				preferencesMenuItem.setEnabled(false);
			}
			// Maps each menu item's text, minus any "..." and upper-cased, to the item so
			// gui-config buttons can name a menu command; an item titled "Export CSV..." would be
			// keyed "EXPORT CSV". The capacity, 19*4/3+4 = 29 for the 19 items, stays above the
			// default 0.75 load-factor threshold.
			actionMenuItemMap = new HashMap<>(menuItems.length*4/3+4);
			for (JMenuItem item : menuItems)
				actionMenuItemMap.put(item.getText().replace("...", "").toUpperCase(), item);

			buttonBar = GPD.guiLoader.loadButtonBar("patient-list");
			if (buttonBar != null)
			{
				buttonPanel.add(buttonBar.getButtonPanel());
				for (JButton b : buttonBar.getButtons())
					b.addActionListener(this);
			}

			// Pressing Enter in the search field runs the same search as the Search button.
			searchField.addActionListener(this);

			GUIUtils.attachFocusAccelerator(searchField, "ctrl F", "focusSearch");
			GUIUtils.attachFocusAccelerator(patientTable, "ESCAPE", "focusPatientTable");
			GUIUtils.addMenuEquivalentAccelerator(patientTable, viewTreatmentsMenuItem,
				0, "ENTER", "viewTreatments");

			// infoTimer repeats by default, so checkPatientInfoArea stops it after each firing;
			// saveTimer uses info-autosave-interval seconds, defaulting to 45 and clamped to
			// 5..60, so 120 gives 60000 ms and 2 gives 5000 ms.
			infoTimer = new Timer(1000, this);
			int autosaveInterval = Utils.clamp(Utils.parseInt(GPD.config.getProperty("info-autosave-interval"), 45),5,60)*1000;
			saveTimer = new Timer(autosaveInterval, this);
			patientsToSave = new LinkedList<>();
			fieldMap = new HashMap<>(20);

			// Restores window bounds and divider position saved by logout, with a 350-pixel
			// divider default.
			GUIUtils.setBoundsFromPrefs(patientListFrame, "patient_list_bounds");
			splitPane.setDividerLocation(Utils.parseInt(GPD.prefs.getProperty("patient_list_divider"), 350));
			this.dao = dao;
		}
		catch (Exception ex)
		{
			Utils.logger.log(Level.WARNING, "PatientList()", ex);
		}
	}


	/**
	 * Showing also raises the frame and gives the table focus, so the table's keyboard shortcuts
	 * work at once.
	 */
	void setVisible(boolean v)
	{
		patientListFrame.setVisible(v);
		if (v)
		{
			patientListFrame.toFront();
			patientTable.requestFocusInWindow();
		}
	}


	Font getPatientInfoFont()
	{
		return patientInfoArea.getFont();
	}


	/**
	 * Prepares the window for user u: clears queued saves, reloads template defaults, sets up the
	 * switch-user combo, applies saved column choices, fills the table and starts autosave.
	 */
	public void init(User u)
	{
		user = u;
		patientsToSave.clear();
		GUIUtils.setInfoAreaFont(patientInfoArea);
		patientListFrame.setTitle(Utils.fmt("USER: %s - Patient List", u.username));
		infoChanged = false;

		try
		{
			// A template read failure is only logged and leaves templateMap with its previous
			// contents.
			String template = new String(Files.readAllBytes(GPD.patientTemplatePath),
				StandardCharsets.UTF_8);
			Text.parseFields(TemplateHelper.ensureVariableDefaults(template,""), templateMap);
		}
		catch (IOException ex)
		{
			Utils.logger.log(Level.WARNING, "PatientList init()", ex);
		}

		// Each login starts with all patients shown, not just unfinalized ones.
		showOnlyUnfinalizedCheckBoxMenuItem.setSelected(false);
		showOnlyUnfinalized = false;

		allowUserSwitch = Utils.parseBoolean(GPD.config.getProperty("allow-quick-user-patient-switching"));
		if (allowUserSwitch)
		{
			// The logged-in user's entry carries a "**" suffix, e.g. "user1" becomes "user1**".
			// The listener is added only after the items are in place, so filling the combo does
			// not trigger a switch; logout removes it so repeated logins do not stack listeners.
			switchUserCombo.removeAllItems();
			ArrayList<String> usernames = new ArrayList<>(dao.getUsernames());
			Collections.sort(usernames);
			for (String s : usernames)
			{
				if (s.equals(user.username))
					s += "**";
				switchUserCombo.addItem(s);
			}
			switchUserCombo.setSelectedItem(user.username + "**");
			switchUserCombo.addActionListener(this);
		}
		currentUser = user;

		switchUserPanel.setVisible(allowUserSwitch);

		// The saved column list is colon-separated with empty tokens kept, matching how the column
		// dialog saves it, so "PATIENT NAME::AGE" gives three columns with a blank middle one; the
		// older names NAME and LAST TREATMENT are mapped to their current forms.
		String columns = GPD.prefs.getProperty("patient_table_columns");
		String[] columnNames = StringUtils.splitPreserveAllTokens(columns,':');
		if (columnNames != null)
		{
			for (int i = 0; i < columnNames.length; ++i)
			{
				columnFields[i] = columnNames[i].toUpperCase();
				if (columnFields[i].equals("NAME"))
					columnFields[i] = "PATIENT NAME";
				else if (columnFields[i].equals("LAST TREATMENT"))
					columnFields[i] = "LAST TREATMENT DATE";
			}
		}
		populatePatientsTable();

		saveTimer.start();
	}


	/**
	 * Flushes queued edits first so none are pending when the list is replaced. Rows are added in
	 * patientList order, so model row i is patientList index i; the selection state is reset and
	 * the info area stays read-only until a row is chosen.
	 */
	private void populatePatientsTable()
	{
		saveModifiedPatients();
		tableModel.setRowCount(0);
		tableModel.setColumnIdentifiers(columnFields);
		for (int i = 0; i < columnFields.length; ++i)
			sorter.setComparator(i, comparator);

		List<Patient> lp = dao.getPatients(currentUser);
		patientList = new ArrayList<>(lp.size());
		// With showOnlyUnfinalized set, finalized patients are left out of both patientList and
		// the table.
		if (showOnlyUnfinalized)
		{
			for (Patient p : lp)
				if (!p.finalized) patientList.add(p);
		}
		else
			patientList.addAll(lp);
		for (int i = 0; i < patientList.size(); ++i)
			tableModel.addRow(getTableRowValues(i));

		currentPatient = null;
		selectedRow = -1;
		patientInfoArea.setEditable(false);
	}


	/**
	 * Rewrites every cell of one model row from the patient's current fields; row is a model
	 * index.
	 */
	private void updateTableRow(int row)
	{
		Object[] values = getTableRowValues(row);
		for (int i = 0; i < values.length; ++i)
			tableModel.setValueAt(values[i], row, i);
	}


	/**
	 * Builds one row from patientList.get(row) by parsing its fields into fieldMap; a blank column
	 * gives "" and a field the patient lacks gives "N/A", so columns {PATIENT NAME, "", AGE} for a
	 * patient without AGE give {name, "", "N/A"}.
	 */
	private Object[] getTableRowValues(int row)
	{
		Object[] values = new Object[columnFields.length];
		Patient p = patientList.get(row);
		Text.parsePatient(p, fieldMap, true);
		for (int i = 0; i < columnFields.length; ++i)
		{
			String field = columnFields[i], val;
			if (field == null || field.isEmpty())
				val = "";
			else
				val = fieldMap.get(field);
			values[i] = (val != null ? val : "N/A");
		}

		return values;
	}


	/**
	 * One chooser is created and shared by all actions, so it remembers the last folder; only its
	 * selection mode changes per call, and the current-directory hint applies only when it is
	 * first created in directory mode.
	 */
	private void initFileChooser(int mode)
	{
		if (fileChooser == null)
		{
			fileChooser = new JFileChooser();
			if (mode == JFileChooser.DIRECTORIES_ONLY)
				fileChooser.setSelectedFile(new File(""));  // set initial dir to current working dir
		}
		fileChooser.setFileSelectionMode(mode);
	}


	/**
	 * Dispatches on the event source: menu items, buttons, both timers, the search field and the
	 * switch-user combo all report here, and unmatched sources are checked against the configured
	 * button bar.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == logOutButton || source == logoutMenuItem)
			logout(false);
		else if (source == preferencesMenuItem)
		{
			// After the preferences dialog closes, template defaults and the table are reloaded so
			// both reflect whatever was saved there.
			GPD.showPrefsDialog();

			// reload patient template
			try
			{
				String template = new String(Files.readAllBytes(GPD.patientTemplatePath),
					StandardCharsets.UTF_8);
				Text.parseFields(TemplateHelper.ensureVariableDefaults(template,""), templateMap);
			}
			catch (IOException ex)
			{
				Utils.logger.log(Level.WARNING, "PatientList actionPerformed() preferencesMenuItem", ex);
			}

			populatePatientsTable();
		}
		else if (source == newPatientMenuItem)
			newPatientAction();
		else if (source == deletePatientMenuItem)
			deletePatientAction();
		else if (source == infoTimer)
			checkPatientInfoArea();
		else if (source == saveTimer)
			saveModifiedPatients();
		else if (source == exportMenuItem)
		{
			// show a dialog with a list of patients to export
			if (patientChooser == null)
				patientChooser = new ChoosePatientsDialog(patientListFrame);
			// Only the patients chosen here are exported; a cancelled or empty choice ends the
			// action before any file dialog.
			patientChooser.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			List<Patient> chosen = patientChooser.showChooseDialog(
				patientList, "Select Patients to Export",
				"Click Proceed to export selected patients, files, and treatment data");
			if (chosen == null || chosen.size() == 0)
				return;

			initFileChooser(JFileChooser.FILES_ONLY);
			if (fileChooser.showSaveDialog(patientListFrame) != JFileChooser.APPROVE_OPTION)
				return;
			Path savePath = fileChooser.getSelectedFile().toPath();
			String name = savePath.getFileName().toString();
			// A missing .zip suffix is appended, so "backup" becomes "backup.zip" in the same
			// folder.
			if (!StringUtils.endsWithIgnoreCase(name,".zip"))
				savePath = savePath.resolveSibling(name+".zip");

			exportPatients(chosen, savePath);
		}
		else if (source == importMenuItem)
		{
			if (patientChooser == null)
				patientChooser = new ChoosePatientsDialog(patientListFrame);

			// The patient chooser is created before importing because importPatients uses it to
			// pick patients from the bundle.
			initFileChooser(JFileChooser.FILES_ONLY);
			patientChooser.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			if (fileChooser.showOpenDialog(patientListFrame) != JFileChooser.APPROVE_OPTION)
				return;
			Path openPath = fileChooser.getSelectedFile().toPath();
			importPatients(openPath);
		}
		else if (source == exportCSVMenuItem || source == exportAllMenuItem)
		{
			initFileChooser(JFileChooser.FILES_ONLY);
			if (fileChooser.showSaveDialog(patientListFrame) != JFileChooser.APPROVE_OPTION)
				return;
			Path savePath = fileChooser.getSelectedFile().toPath();
			String name = savePath.getFileName().toString();
			// name itself gets the .csv suffix, so the treatments file below derives from the
			// final name: "data" and "data.csv" both give "data-treatments.csv".
			if (!StringUtils.endsWithIgnoreCase(name,".csv"))
				savePath = savePath.resolveSibling(name+=".csv");

			// Patient rows go to the chosen file; Export All also writes every listed patient's
			// treatments to the sibling file.
			try (BufferedWriter bw = Utils.getTextWriter(savePath))
			{
				printPatientsAsCSV(bw, patientList);
				final String message;
				if (source == exportAllMenuItem)
				{
					Path treatmentsPath = savePath.resolveSibling(name.substring(0,name.lastIndexOf('.'))+"-treatments.csv");
					try (BufferedWriter bw2 = Utils.getTextWriter(treatmentsPath))
					{
						List<Treatment> allTreatments = new ArrayList<>(patientList.size()*20);
						for (Patient p : patientList)
							allTreatments.addAll(dao.getTreatments(p));
						Export.printTreatmentsAsCSV(bw2, allTreatments, null);
						message = "Patient and Treatment CSV data saved to "+name+", "+treatmentsPath.getFileName();
					}
				}
				else
					message = "Patient CSV data saved to "+name;

				JOptionPane.showMessageDialog(patientListFrame, message);
			}
			catch (IOException e1)
			{
				Utils.logger.log(Level.WARNING, "Export CSV", e1);
				JOptionPane.showMessageDialog(patientListFrame, "IO Error saving CSV file:\n\n" + e1.getMessage(),
					"IO Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (source == exportAllEDFMenuItem)
			exportAllEDFAction();
		else if (source == patientSummaryMenuItem)
		{
			// save any pending patient edits first
			saveModifiedPatients();

			// choose the patient-summary report template
			if (patientSummaryTemplatesDialog == null)
				patientSummaryTemplatesDialog = new PatientSummaryTemplatesDialog(GPD.templatePath);
			List<String> templateNames = patientSummaryTemplatesDialog.show(true);
			if (templateNames == null)
				return;
			// By default the report covers every listed patient; the
			// choose-patients-for-summary-reports preference asks for a subset instead.
			List<Patient> patients = patientList;
			if (Utils.booleanPref("choose-patients-for-summary-reports", false))
			{
				if (patientChooser == null)
					patientChooser = new ChoosePatientsDialog(patientListFrame);
				patientChooser.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				patients = patientChooser.showChooseDialog(
					patientList, "Select Patients for Summary Report",
					"Click Proceed to run report for selected patients");
				if (patients == null || patients.size() == 0)
					return;
			}
			String outputExtension = patientSummaryTemplatesDialog.getOutputExtension();

			// choose the date range and the folder in which to save the reports
			if (dateRangeDialog == null)
				dateRangeDialog = new DateRangeDialog(patientListFrame);
			// The date dialog returns the start date then the end date, or null when cancelled.
			List<LocalDate> dates = dateRangeDialog.show();
			if (dates == null)
				return;
			// The shared chooser switches to folder mode here, and the chosen folder receives the
			// reports.
			initFileChooser(JFileChooser.DIRECTORIES_ONLY);
			if (fileChooser.showSaveDialog(patientListFrame) != JFileChooser.APPROVE_OPTION)
				return;
			Path saveDir = fileChooser.getSelectedFile().toPath();

			try
			{
				LocalDate startDate = dates.get(0), endDate = dates.get(1);
				Export.savePatientSummaryReports(patients, currentPatient, dao, startDate, endDate, saveDir,
					templateNames, outputExtension);
				if (!Utils.booleanPref("summary-reports-no-confirmation", false) &&
					JOptionPane.showConfirmDialog(patientListFrame, "Reports saved to folder:\n\n  "
					+ saveDir.getFileName().toString() + "\n\nOpen folder?", "Summary Saved",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					OS.openPath(saveDir);
				}
			}
			catch (IOException e1)
			{
				Utils.logger.log(Level.WARNING, "PatientList#patientSummaryMenuItem", e1);
				JOptionPane.showMessageDialog(patientListFrame, "IO Error saving patient summary reports:\n\n"
					+ e1.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (source == transferMenuItem)
		{
			// Moves chosen treatments between two patients by rewriting each treatment's parent ID
			// in one batch; the same single-selection chooser serves for source and target, and
			// picking the same patient twice stops the transfer.
			if (patientChooser == null)
				patientChooser = new ChoosePatientsDialog(patientListFrame);
			if (treatmentChooser == null)
			{
				treatmentChooser = new ChooseTreatmentsDialog(patientListFrame);
				treatmentChooser.setSortMode(ChooseTreatmentsDialog.SORT_DESCENDING);
				treatmentChooser.setInitialSelectionMode(ChooseTreatmentsDialog.SELECT_NONE);
			}

			// choose patient to transfer from
			patientChooser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			List<Patient> chosen = patientChooser.showChooseDialog(
				patientList, "Select Patient to transfer -from-",
				"Select the patient to transfer treatments -from-");
			if (chosen == null || chosen.size() == 0)
				return;

			// choose treatments to transfer
			Patient fromPatient = chosen.get(0);
			List<Treatment> chosenTreatments = treatmentChooser.showChooseDialog(
				dao.getTreatments(fromPatient),
				"Select Treatments to Transfer", "");
			if (chosenTreatments == null || chosenTreatments.size() == 0)
				return;

			// choose patient to transfer to
			chosen = patientChooser.showChooseDialog(
				patientList, "Select Patient to transfer -to-",
				"Select the patient to transfer treatments -to-");
			if (chosen == null || chosen.size() == 0)
				return;

			Patient toPatient = chosen.get(0);
			if (fromPatient.equals(toPatient))
			{
				JOptionPane.showMessageDialog(patientListFrame,
					"That's the same patient!");
				return;
			}

			// change treatment-to-patient relationship
			try
			{
				dao.beginBatchOperation();
				for (Treatment t : chosenTreatments)
				{
					t.parentPatientId = toPatient.patientId;
					dao.saveTreatment(t);
				}
				dao.endBatchOperation();
				JOptionPane.showMessageDialog(patientListFrame, "Treatments transferred.\n\n"
					+ "The Last Treatment date of the affected patients may be incorrect\n"
					+ "until you view those patients' treatments.");
			}
			catch (IOException e1)
			{
				JOptionPane.showMessageDialog(patientListFrame,
					"Database error: couldn't process treatment transfer",
					"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (source == exitMenuItem)
		{
			// The confirmation appears only when prompt_to_exit is set; otherwise Exit logs out
			// and shuts down at once.
			if (!Utils.parseBoolean(GPD.prefs.getProperty("prompt_to_exit")) ||
				JOptionPane.showConfirmDialog(patientListFrame, "Exit program?", "Exit",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				logout(true);
			}
		}
		else if (source == filesMenuItem)
		{
			if (currentPatient == null)
				JOptionPane.showMessageDialog(patientListFrame, "No patient selected");
			else
			{
				if (fileDialog == null)
					fileDialog = new FileDialog(patientListFrame, dao);
				fileDialog.show(currentPatient);
			}
		}
		else if (source == openPatientByIdMenuItem)
			openPatientByIdAction();
		else if (source == viewTreatmentsMenuItem)
		{
			if (currentPatient == null)
				JOptionPane.showMessageDialog(patientListFrame, "No patient selected");
			else
			{
				// Edits are captured and saved before leaving; autosave stops while the treatment
				// window is in use, and refreshCurrentPatient starts it again.
				checkPatientInfoArea();
				saveModifiedPatients();
				saveTimer.stop();
				setVisible(false);
				GPD.showTreatmentWindow(currentPatient);
				if (Utils.parseBoolean(GPD.prefs.getProperty("auto_show_default_chart")))
					GPD.treatmentWindow.showDefaultChart();
			}
		}
		else if (source == collectTreatmentMenuItem)
		{
			if (currentPatient == null)
				JOptionPane.showMessageDialog(patientListFrame, "No patient selected");
			else
			{
				// doClick runs the view-treatments branch synchronously; the collection command is
				// queued with invokeLater so it runs after that branch has shown the treatment
				// window.
				viewTreatmentsMenuItem.doClick();
				SwingUtilities.invokeLater(new TreatmentListRunnable(TreatmentListRunnable.PERFORM_COLLECTION));
			}
		}
		else if (source == emptyTreatmentMenuItem)
		{
			if (currentPatient == null)
				JOptionPane.showMessageDialog(patientListFrame, "No patient selected");
			else
			{
				// Same sequence as collection, but the queued command creates an empty treatment.
				viewTreatmentsMenuItem.doClick();
				SwingUtilities.invokeLater(new TreatmentListRunnable(TreatmentListRunnable.NEW_EMPTY_TREATMENT));
			}
		}
		else if (source == configureColumnsMenuItem)
		{
			// extract all possible fields
			Set<String> fieldSet = new HashSet<>(20);
			// Offers the sorted union of field names found in any listed patient; the dialog
			// returns null on cancel, which leaves the columns unchanged.
			for (Patient p : patientList)
			{
				Text.parsePatient(p, fieldMap, true);
				fieldSet.addAll(fieldMap.keySet());
			}
			if (tableColumnsDialog == null)
				tableColumnsDialog = new TableColumnsDialog(patientListFrame, columnFields.length);
			List<String> fieldList = new ArrayList<>(fieldSet);
			Collections.sort(fieldList);
			String[] fields = tableColumnsDialog.showColumnsDialog(fieldList, columnFields);
			if (fields != null)
			{
				columnFields = fields;
				// The choice is saved colon-joined, the format init splits back into columns.
				GPD.prefs.setProperty("patient_table_columns", StringUtils.join(columnFields,':'));
				populatePatientsTable();
			}
		}
		else if ((source == searchButton) || (source == searchField))
		{
			// Checks the name and info of each patient, starting at the view row after the
			// selection and wrapping; with 5 rows and view row 3 selected it tries 4, 0, 1, 2, 3,
			// and with no selection (-1) it starts at 0.
			String searchStr = searchField.getText();
			if (searchStr.length() == 0)
				return;
			int searchStartRow = selectedViewRow + 1, n = patientList.size();
			for (int i = 0; i < n; ++i)
			{
				int viewRow = (searchStartRow + i) % n;
				int modelRow = patientTable.convertRowIndexToModel(viewRow);
				Patient p = patientList.get(modelRow);
				if (StringUtils.containsIgnoreCase(p.name, searchStr) ||
					StringUtils.containsIgnoreCase(p.info, searchStr))
				{
					// Selecting the row fires valueChanged, which loads that patient's text before
					// it is searched for the caret position; Math.max keeps the caret at 0 when
					// the term is not found in that text.
					patientTable.setRowSelectionInterval(viewRow, viewRow);
					String s = patientInfoArea.getText();
					patientInfoArea.setCaretPosition(Math.max(0, StringUtils.indexOfIgnoreCase(s, searchStr)));
					patientInfoArea.requestFocusInWindow();
					return;
				}
			}
			JOptionPane.showMessageDialog(patientListFrame, "Search term not found",
				"Search", JOptionPane.INFORMATION_MESSAGE);
		}
		else if (source == showOnlyUnfinalizedCheckBoxMenuItem)
		{
			showOnlyUnfinalized = showOnlyUnfinalizedCheckBoxMenuItem.isSelected();
			populatePatientsTable();
		}
		else if (source == switchUserCombo)
		{
			// save any pending patient edits first
			saveModifiedPatients();

			// The logged-in user's entry carries "**", so it maps back to the plain username
			// before comparing; an unknown user leaves the view unchanged.
			String username = (String)switchUserCombo.getSelectedItem();
			if (username.equals(user.username+"**"))
				username = user.username;
			if (!username.equals(currentUser.username))
			{
				User u = dao.getUser(username);
				if (u != null)
				{
					currentUser = u;
					populatePatientsTable();
				}
			}
		}
		else
		{
			// check if the action was generated by a button in buttonPanel
			int idx;
			// The button bar lists are parallel: button idx has its action text and config at the
			// same idx. Pending template variables from the config are queued before the menu item
			// is clicked, so the triggered action can read them, as exportAllEDFAction does with
			// EDF-EXPORT-PROPERTY.
			if (buttonBar != null && (idx = buttonBar.getButtons().indexOf(source)) != -1)
			{
				String action = buttonBar.getButtonActions().get(idx);
				JMenuItem menuItem = actionMenuItemMap.get(action);
				TemplateHelper.addPendingTemplateVarsXml(buttonBar.getButtonConfigs().get(idx));
				if (menuItem != null)
					menuItem.doClick();
				else
				{
					JOptionPane.showMessageDialog(patientListFrame,
						"Invalid button action (see gui-config XML)");
				}
			}
		}
	}


	/**
	 * Creates a patient either from an HL7 query response or from optional name and ID prompts,
	 * saves it, appends it to the list and table and selects it; cancelling any prompt ends
	 * without creating a patient.
	 */
	private void newPatientAction()
	{
		// check pref to see whether we should query HL7
		boolean queryHL7 = false;
		Message queryResponseMessage = null;
		if (Utils.parseBoolean(GPD.prefs.getProperty("HL7_query_patient")))
		{
			Object[] options = {"HL7 Query by Patient ID", "Enter Manually"};
			int res = JOptionPane.showOptionDialog(patientListFrame,
				"How would you like to supply new patient information?",
				"Add Patient", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			queryHL7 = (res == JOptionPane.YES_OPTION);
		}

		// create and store information in a new Patient object
		final String pidField =
			StringUtils.defaultIfBlank(GPD.prefs.getProperty("patient_id_field"), "PATIENT ID");
		final Patient p;
		if (queryHL7)
		{
			// get query template and prompt for replacement variables (e.g. prompts)
			try
			{
				String queryTemplate = new String(Files.readAllBytes(GPD.hl7QueryTemplatePath),
					StandardCharsets.UTF_8);
				Map<String,String> userVarMap = new TreeMap<>();
				HL7.Directives d = HL7.getTemplateDirectives(queryTemplate);
				// Prompt directives come as name, prompt pairs; without any, only the patient ID
				// is asked for. n counts whole pairs, so 5 entries give 2 prompts and the odd last
				// entry is ignored.
				List<String> promptVars = (d.promptVars.isEmpty() ?
					Arrays.asList(pidField, "Patient ID:") : d.promptVars);
				int n = promptVars.size()/2;
				for (int i = 0; i < n; ++i)
				{
					String val = JOptionPane.showInputDialog(patientListFrame, promptVars.get(i*2+1));
					if (val == null)
						return;
					String varname = promptVars.get(i*2);
					// Only the patient ID variable is normalized with pidFixup.
					if (varname.equals(pidField))
						val = Utils.pidFixup(val);
					userVarMap.put(varname, val);
				}
				// Set directives are name, value pairs added without prompting; a pair with a name
				// already in the TreeMap replaces the earlier value.
				n = d.setVars.size()/2;
				for (int i = 0; i < n; ++i)
					userVarMap.put(d.setVars.get(i*2), d.setVars.get(i*2+1));

				String patientInfoTemplate = new String(Files.readAllBytes(GPD.hl7PatientTemplatePath),
					StandardCharsets.UTF_8);

				// execute query while showing a wait dialog
				GUIUtils.showWaitDialog("HL7 Query", "Retrieving Patient Information...");
				// A null response is reported as a network error and no patient is created.
				queryResponseMessage = HL7.issueQuery(queryTemplate, userVarMap);
				GUIUtils.hideWaitDialog();
				if (queryResponseMessage == null)
				{
					JOptionPane.showMessageDialog(patientListFrame,
						"There was an error retrieving patient info via HL7.\n"
						+ "Please see the GPD log for more information.",
						"HL7 Network Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// A null patient means the response held no patient.
				p = HL7.newPatientFromMessage(user, queryResponseMessage, patientInfoTemplate, userVarMap);
				if (p == null)
				{
					JOptionPane.showMessageDialog(patientListFrame, "No patients returned by HL7 query.");
					return;
				}
			}
			catch (IOException e)
			{
				Utils.logger.log(Level.WARNING, "PatientList#newPatientAction()", e);
				JOptionPane.showMessageDialog(patientListFrame, "There was an error reading HL7 templates:"
					+ "\n\n" + e.getMessage(), "I/O Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else    // no query---prompt for name and/or PID, if that's configured
		{
			String name = "";
			if (Utils.parseBoolean(GPD.prefs.getProperty("prompt_for_patient_name")))
			{
				name = JOptionPane.showInputDialog(patientListFrame, "Enter new patient name:");
				if (name == null)
					return;
			}

			String pid = "";
			if (Utils.parseBoolean(GPD.prefs.getProperty("prompt_for_patient_ID")))
			{
				pid = JOptionPane.showInputDialog(patientListFrame, "Enter patient ID:");
				if (pid == null)
					return;
				pid = Utils.pidFixup(pid);
				String[] errorMsg = {"Invalid patient ID entered."};
				if (!Utils.validatePid(pid,errorMsg))
				{
					JOptionPane.showMessageDialog(patientListFrame, errorMsg[0],
						"Invalid PID", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			p = new Patient(user);
			p.name = name;
			// A blank or skipped ID is recorded as "(none)", giving info such as "PATIENT ID:
			// (none)" followed by a newline.
			p.info = pidField + ": " + StringUtils.defaultIfBlank(pid,"(none)") + "\n";
		}

		// save patient to database and update view
		try
		{
			// The patient is saved before the HL7 response is attached and saved again after its
			// file list grows; a failure while attaching is only logged and keeps the patient.
			dao.savePatient(p);

			// attach the HL7 query response message as a patient file
			if (queryResponseMessage != null)
			{
				try
				{
					GpdFile f = new GpdFile("query-response.hl7");
					String hl7text = new HL7Encoder().encode(queryResponseMessage);
					Path fpath = GPD.fileMan.getPathForFile(p, f);
					Files.write(fpath, hl7text.getBytes(StandardCharsets.UTF_8));
					GPD.dbFileMan.storePatientFileContents(p, f, fpath);
					p.files.add(f);
					dao.savePatient(p);
				}
				catch (IOException e)
				{
					Utils.logger.log(Level.WARNING, "PatientList#newPatientAction", e);
				}
			}

			// The new row goes at the end of the model, and its index is converted because the
			// sorter may show it elsewhere; selecting it loads it into the info area through
			// valueChanged.
			patientList.add(p);
			tableModel.addRow(getTableRowValues(patientList.size()-1));
			int viewIdx =
				patientTable.convertRowIndexToView(tableModel.getRowCount()-1);
			patientTable.setRowSelectionInterval(viewIdx, viewIdx);
		}
		catch (IOException e1)
		{
			JOptionPane.showMessageDialog(patientListFrame, "Database error: couldn't create patient",
				"Error", JOptionPane.ERROR_MESSAGE);
		}

		// insert any defaults the user may have configured via the template/variable system
		if (Utils.parseBoolean(GPD.prefs.getProperty("insert_missing_fields")))
		{
			// With insert_missing_fields set, the template helper's insert action runs on the info
			// area, which now shows the newly selected patient.
			templateHelper.getInsertTemplateAction().actionPerformed(
				new ActionEvent(patientInfoArea,
				ActionEvent.ACTION_FIRST,"newTreatment"));
		}
	}


	/**
	 * Deletes the selected patient and its treatments after confirmation.
	 */
	private void deletePatientAction()
	{
		if (currentPatient == null)
			JOptionPane.showMessageDialog(patientListFrame, "No patient selected");
		else
		{
			int res = JOptionPane.showConfirmDialog(patientListFrame,
				Utils.fmt("Delete patient %s?\nThis includes all of the patient's treatments.",
				currentPatient.name), "Confirm Delete", JOptionPane.YES_NO_OPTION);
			if (res == JOptionPane.YES_OPTION)
			{
				// Removed from the save queue first so autosave cannot write the deleted patient
				// back.
				patientsToSave.remove(currentPatient);
				try
				{
					GPD.deletePatient(currentPatient, dao);
					// selectedRow is a model index valid for both patientList and tableModel;
					// clearing the selection then resets currentPatient through valueChanged.
					patientList.remove(selectedRow);
					tableModel.removeRow(selectedRow);
					patientTable.clearSelection();
				}
				catch (IOException e)
				{
					JOptionPane.showMessageDialog(patientListFrame, "Database error: couldn't delete patient",
						"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}


	/**
	 * Finds the first listed patient whose ID field matches the entered ID, ignoring case, selects
	 * it and opens its treatments; the input is trimmed and normalized like new IDs, and an empty
	 * result ends quietly.
	 */
	private void openPatientByIdAction()
	{
		String pid = JOptionPane.showInputDialog(patientListFrame, "Enter patient ID:");
		if (pid == null)
			return;
		pid = Utils.pidFixup(pid.trim());
		if (pid.isEmpty())
			return;
		final String pidField = StringUtils.defaultIfBlank(
			GPD.prefs.getProperty("patient_id_field"), "PATIENT ID").toUpperCase();
		Map<String,String> fieldData = new HashMap<>();
		// idx counts patientList order, which is model order, so it converts to a view row.
		int idx = 0;
		for (Patient p : patientList)
		{
			Text.parsePatient(p, fieldData, true);
			String patientPid = fieldData.get(pidField);
			if (patientPid != null && patientPid.equalsIgnoreCase(pid))
			{
				int viewIdx =
					patientTable.convertRowIndexToView(idx);
				patientTable.setRowSelectionInterval(viewIdx, viewIdx);
				viewTreatmentsMenuItem.doClick();
				return;
			}
			++idx;
		}
		JOptionPane.showMessageDialog(patientListFrame, "Patient ID not found");
	}


	/**
	 * Writes one CSV row per patient, with a column for every field found in any patient's info
	 * plus NAME, LAST TREATMENT DATE and PATIENT COUNTER, which come from the Patient object
	 * itself. Headers are sorted alphabetically, so column order depends only on which field names
	 * are present.
	 */
	private static void printPatientsAsCSV(BufferedWriter bw, List<Patient> patients)
		throws IOException
	{
		final String NAME_FIELD = "NAME";
		final String LAST_TREATMENT_FIELD = "LAST TREATMENT DATE";
		final String COUNTER_FIELD = "PATIENT COUNTER";

		// extract all possible fields from patients
		HashMap<String,String> fieldMap = new HashMap<>(20);
		Set<String> fields = new HashSet<>(20);
		fields.add(NAME_FIELD);
		fields.add(LAST_TREATMENT_FIELD);
		fields.add(COUNTER_FIELD);
		for (Patient p : patients)
		{
			Text.parseFields(p.info, fieldMap);
			fields.addAll(fieldMap.keySet());
		}
		String[] headers = new String[fields.size()];
		fields.toArray(headers);
		Arrays.sort(headers);

		// save the CSV data using Apache Commons CSV
		boolean removeUnits = Utils.parseBoolean(GPD.prefs.getProperty("remove_field_value_units"));
		// EXCEL format with a header row; missing or empty values print as "N/A", and with
		// remove_field_value_units set other values are reduced to their numeric part by
		// getNumericalFieldValue.
		CSVPrinter printer = CSVFormat.EXCEL.withHeader(headers).print(bw);
		for (Patient p : patients)
		{
			Text.parseFields(p.info, fieldMap);
			for (String field : headers)
			{
				String val = null;
				switch (field)
				{
					case NAME_FIELD:
						val = p.name;
						break;
					case LAST_TREATMENT_FIELD:
						val = Utils.formatDateTime(p.getLastTreatmentTime());
						break;
					case COUNTER_FIELD:
						val = p.patientId.toString();
						break;
					default:
						val = fieldMap.get(field);
				}
				if (val == null || val.length() == 0)
					val = "N/A";
				else if (removeUnits)
					val = Utils.getNumericalFieldValue(val);
				printer.print(val);
			}
			printer.println();
		}
	}


	/**
	 * Writes one EDF file per treatment data entry of every listed patient into a chosen folder,
	 * behind a wait dialog that the finally block always hides.
	 */
	private void exportAllEDFAction()
	{
		initFileChooser(JFileChooser.DIRECTORIES_ONLY);
		if (fileChooser.showSaveDialog(patientListFrame) != JFileChooser.APPROVE_OPTION)
			return;
		try
		{
			Path saveDir = fileChooser.getSelectedFile().toPath();

			WaitDialog wd = GUIUtils.showWaitDialog("Generating EDFs", "Generating EDFS...");
			// The file-name property comes from a pending template variable set by a gui-config
			// button, else edf-export-filename; when the chosen property is empty or unset in
			// prefs, auto_export_filename is used instead.
			String propName = TemplateHelper.popPendingTemplateVar("EDF-EXPORT-PROPERTY");
			if (propName == null)
				propName = "edf-export-filename";
			if (GPD.prefs.getProperty(propName,"").isEmpty())
				propName = "auto_export_filename";
			try
			{
				for (Patient p : patientList)
				{
					String patientId = Utils.getPatientId(p);
					wd.setMessage("Exporting EDFs for Patient "+patientId);
					List<Treatment> treatments = dao.getTreatments(p);
					for (Treatment t : treatments)
					{
						String recordingId = Utils.formatDateTime(t.getTreatmentTime());
						String basename = TreatmentList.getAutoExportBasename(p, t, propName);
						// Treatments without data are skipped; one entry gives basename.edf, while
						// several get a 1-based suffix on both file and recording ID, so three
						// give basename-1.edf through basename-3.edf.
						int numDats = t.treatmentData.size();
						if (numDats == 0)
							continue;
						else if (numDats == 1)
						{
							EDF.saveTreatmentGraphAsEDF(t, 0, patientId, recordingId,
								saveDir.resolve(basename+".edf"));
						}
						else
						{
							for (int i = 0; i < numDats; ++i)
							{
								String suffix = "-"+(i+1);
								EDF.saveTreatmentGraphAsEDF(t, i, patientId,
									recordingId+suffix,
									saveDir.resolve(basename+suffix+".edf"));
							}
						}
					}
				}
			}
			finally {GUIUtils.hideWaitDialog();}

			if (JOptionPane.showConfirmDialog(patientListFrame, "Show EDFs in file system browser?",
				"EDF Files Saved", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				OS.openPath(saveDir);
			}
		}
		catch (IOException ex)
		{
			Utils.logger.log(Level.WARNING, "Save All EDFs", ex);
			JOptionPane.showMessageDialog(patientListFrame, "IO Error saving treatment EDFs:\n\n"
				+ ex.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Keeps currentPatient, selectedRow and selectedViewRow in step with the table selection and
	 * loads the info area; events while the selection is still adjusting are ignored.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
			return;
		selectedViewRow = patientTable.getSelectedRow();
		if (selectedViewRow == -1)    // selection cleared
		{
			patientInfoArea.setText("");
			patientInfoArea.setEditable(false);
			currentPatient = null;
			selectedRow = -1;
		}
		else
		{
			selectedRow = patientTable.convertRowIndexToModel(selectedViewRow);
			currentPatient = patientList.get(selectedRow);
			// The anonymous placeholder patient is shown read-only.
			if (currentPatient.name.equals("--ANONYMOUS--"))
				patientInfoArea.setEditable(false);
			else
				patientInfoArea.setEditable(true);
			updatePatientInfoArea();
			// The caret goes to the top so the text starts from its first line.
			patientInfoArea.setCaretPosition(0);
			if (selectedRow >= 2)
				templateHelper.setPreviousInfo(patientList.get(selectedRow-1).info);
			else
				templateHelper.setPreviousInfo(null);
			// The template helper's parent map gets this patient's counter and name.
			currentPatientMap.put("PATIENT COUNTER",
				currentPatient.patientId.toString());
			currentPatientMap.put("PATIENT NAME", currentPatient.name);
		}
		// setText above fires document events that start infoTimer; stopping it here keeps a mere
		// selection change from scheduling a save check.
		stopInfoTimer();
	}


	/**
	 * Shows a "NAME: " line and a blank line before the info, the layout parsePatientInfoArea
	 * reads back; a blank name gets the line only when show_blank_patient_name is set. Name P1
	 * with info "AGE: 40" gives "NAME: P1", an empty line, then "AGE: 40".
	 */
	private void updatePatientInfoArea()
	{
		if (currentPatient.name.equals("--ANONYMOUS--"))
		{
			patientInfoArea.setText("This is the Anonymous patient, used to temporarily hold\n"
				+ "treatments if you haven't created a new patient yet.\n\n"
				+ "You cannot edit this patient's information.");
		}
		else
		{
			StringBuilder sb = new StringBuilder(
				currentPatient.name.length()+currentPatient.info.length()+100);
			if (!currentPatient.name.isEmpty() ||
				Utils.parseBoolean(GPD.prefs.getProperty("show_blank_patient_name")))
			{
				sb.append("NAME: ").append(currentPatient.name).append("\n\n");
			}
			sb.append(currentPatient.info);
			patientInfoArea.setText(sb.toString());
		}
	}


	/**
	 * Each insertion or removal marks the text changed and restarts the one-second timer, so
	 * checking waits until typing pauses.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		startInfoTimer();
		infoChanged = true;
	}

	public void removeUpdate(DocumentEvent e)
	{
		startInfoTimer();
		infoChanged = true;
	}

	/**
	 * Attribute changes do not alter the text and are ignored.
	 */
	public void changedUpdate(DocumentEvent e)
	{}


	/**
	 * restart resets the full delay, so only the last keystroke counts.
	 */
	private void startInfoTimer()
	{
		if (infoTimer.isRunning())
			infoTimer.restart();
		else
			infoTimer.start();
	}


	private void stopInfoTimer()
	{
		if (infoTimer.isRunning())
			infoTimer.stop();
	}


	/**
	 * Edits are captured first, then autosave stops before the final flush so it cannot run
	 * afterwards. Window geometry is stored for the next start, and the combo listener is removed
	 * because init adds it again. Shutdown or the login window is deferred with invokeLater so the
	 * current event finishes first.
	 */
	private void logout(boolean shutdown)
	{
		checkPatientInfoArea();
		saveTimer.stop();
		saveModifiedPatients();
		GUIUtils.saveBoundsToPref(patientListFrame, "patient_list_bounds");
		GPD.prefs.setProperty("patient_list_divider",
			Integer.toString(splitPane.getDividerLocation()));
		if (allowUserSwitch)
			switchUserCombo.removeActionListener(this);
		setVisible(false);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (shutdown)
					GPD.shutdown(true);
				else
					GPD.showLoginWindow();
			}
		});
	}


	private class PatientWindowListener extends WindowAdapter
	{
		/**
		 * Closing the window behaves like Log Out, not Exit.
		 */
		public void windowClosing(WindowEvent e)
		{
			logout(false);
		}
	}


	private class PatientMouseListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			Object source = e.getSource();
			if (source == patientTable)
			{
				// if patient double-clicked, go to the Treatment List window
				if (e.getClickCount() == 2)
					viewTreatmentsMenuItem.doClick();
			}
		}
	}


	/**
	 * Required by TemplateHelperListener; nothing follows template insertion here.
	 */
	public void insertMissingFieldsComplete()
	{}


	/**
	 * Writes every queued patient in one batch; the queue is cleared only when the whole batch
	 * succeeds, so after an error the patients stay queued for the next timer tick or action.
	 */
	private void saveModifiedPatients()
	{
		if (!patientsToSave.isEmpty())
		{
			try
			{
				dao.beginBatchOperation();
				for (Patient p : patientsToSave)
					dao.savePatient(p);
				dao.endBatchOperation();
				patientsToSave.clear();
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(patientListFrame, "Database error: couldn't save modified patients",
					"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/*
	* Saves patients with all of their treatments and all of their associated files.
	*
	* Files are stored in a ZIP file. The top-level PatientDataBundle object is stored
	* using (Java) serialization, in a file named "bundle.ser" in the root of the filesystem.
	* Patient #<n> has files in a directory named /files/patients/<n>, and
	* its treatment #<m> has files in a directory named /files/treatments/<n>/<m>,
	* and its treatment data is in /treatment-data/<n>/<m> where <n> is the patientIndex
	* of the patient and <m> is the treatmentIndex of the treatment.
	*/
	private void exportPatients(List<Patient> patients, Path path)
	{
		// build a jar: URI for the ZIP filesystem
		URI pathUri = path.toUri();
		URI zipUri = null;
		try
		{
			// deleteIfExists gives a fresh archive, and the jar: URI with create=true makes the
			// ZIP file system create it, e.g. file:/tmp/a.zip becomes jar:file:/tmp/a.zip.
			Files.deleteIfExists(path);
			zipUri = new URI("jar:"+pathUri.getScheme(), pathUri.getPath(), null);
		}
		catch (IOException | URISyntaxException e)
		{
			JOptionPane.showMessageDialog(patientListFrame,"Path to the export (ZIP) file was invalid",
				"Export Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// so we can keep copying files if one file has an error
		List<String> errorFiles = new LinkedList<>();

		// export bundle
		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		// Closing the file system at the end of the try writes the archive; an error at this level
		// abandons the export with an error message.
		try (FileSystem zipfs = FileSystems.newFileSystem(zipUri, env, null))
		{
			// write the top-level bundle tree to /bundle.ser
			OutputStream out = Files.newOutputStream(zipfs.getPath("/bundle.ser"));
			// The bundle lists patients in the order given, so index i in the paths below matches
			// the i-th patient of the bundle that importPatients reads.
			PatientDataBundle.savePatients(dao, patients, out);

			// copy over all patient files and treatment files
			int i = 0;
			Path zipDir = null;
			for (Patient p : patients)
			{
				zipDir = zipfs.getPath(Utils.fmt("/files/patients/%d", i));
				Files.createDirectories(zipDir);
				// Each file is first retrieved from the database file store to its local path; a
				// file that fails is logged and named in errorFiles, and copying continues.
				for (GpdFile f : p.files)
				{
					try
					{
						Path fpath = GPD.fileMan.getPathForFile(p, f);
						GPD.dbFileMan.retrievePatientFileContents(p, f, fpath);
						Files.copy(fpath, zipDir.resolve(f.getFilename()));
					}
					catch (IOException ex)
					{
						Utils.logger.log(Level.WARNING, "exportPatients()", ex);
						errorFiles.add(f.getFilename());
					}
				}
				int j = 0;
				// j counts treatments in getTreatments order, the same call savePatients used to
				// fill the bundle.
				for (Treatment t : dao.getTreatments(p))
				{
					zipDir = zipfs.getPath(Utils.fmt("/files/treatments/%d/%d", i, j));
					Files.createDirectories(zipDir);
					for (GpdFile f : t.files)
					{
						try
						{
							Path fpath = GPD.fileMan.getPathForFile(t, f);
							GPD.dbFileMan.retrieveTreatmentFileContents(t, f, fpath);
							Files.copy(fpath, zipDir.resolve(f.getFilename()));
						}
						catch (IOException ex)
						{
							Utils.logger.log(Level.WARNING, "exportPatients()", ex);
							errorFiles.add(f.getFilename());
						}
					}
					zipDir = zipfs.getPath(Utils.fmt("/treatment-data/%d/%d", i, j));
					Files.createDirectories(zipDir);
					for (String s : t.treatmentData)
					{
						try
						{
							Path spath = GPD.fileMan.getPathForTreatmentData(t, s);
							GPD.dbFileMan.retrieveTreatmentDataContents(t, s, spath);
							Files.copy(spath, zipDir.resolve(s));
						}
						catch (IOException ex)
						{
							Utils.logger.log(Level.WARNING, "exportPatients()", ex);
							errorFiles.add(s);
						}
					}
					++j;
				}
				++i;
			}
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(patientListFrame,
				"Error creating export file:\n" + e.getMessage(),
				"Export Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (errorFiles.isEmpty())
		{
			JOptionPane.showMessageDialog(patientListFrame,
				"Export file created successfully!");
		}
		else
		{
			JOptionPane.showMessageDialog(patientListFrame,
				"Export file created. But...we had an error copying these files:\n\n"
				+ StringUtils.join(errorFiles,'\n'), "Export Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Reads bundle.ser from the ZIP, lets the user choose patients, stores them through
	 * integrateBundle, then copies each one's files and treatment data from the index-based ZIP
	 * paths into local storage and the database. patientChooser must exist, which the import menu
	 * branch ensures. Any IOException stops the rest with a message; patients already stored stay
	 * stored, and Files.copy without options fails if the target path exists.
	 */
	private void importPatients(Path path)
	{
		try (FileSystem zipfs = FileSystems.newFileSystem(path, (ClassLoader) null))
		{
			InputStream in = Files.newInputStream(zipfs.getPath("/bundle.ser"));
			PatientDataBundle bundle = PatientDataBundle.loadPatients(in);
			List<Patient> chosen = patientChooser.showChooseDialog(bundle.patients,
				"Select Patients to Import",
				"Click Proceed to import selected patients, files, and treatment data");
			if (chosen == null || chosen.size() == 0)
				return;

			// Selected indices are positions in bundle.patients, which match the i in the ZIP
			// paths written by exportPatients.
			int[] idxs = patientChooser.getSelectedIndices();
			PatientDataBundle.integrateBundle(bundle, idxs, dao, user);

			for (int i : idxs)
			{
				Patient p = bundle.patients.get(i);
				for (GpdFile f : p.files)
				{
					Path fpath = GPD.fileMan.getPathForFile(p, f);
					Files.copy(zipfs.getPath(Utils.fmt("/files/patients/%d/%s", i, f.getFilename())),
						fpath);
					GPD.dbFileMan.storePatientFileContents(p, f, fpath);
				}
				List<Treatment> treatments = bundle.treatments.get(i);
				int j = 0;
				for (Treatment t : treatments)
				{
					for (GpdFile f : t.files)
					{
						Path fpath = GPD.fileMan.getPathForFile(t, f);
						Files.copy(
							zipfs.getPath(Utils.fmt("/files/treatments/%d/%d/%s", i, j, f.getFilename())),
							fpath);
						GPD.dbFileMan.storeTreatmentFileContents(t, f, fpath);
					}
					for (String s : t.treatmentData)
					{
						Path spath = GPD.fileMan.getPathForTreatmentData(t, s);
						Files.copy(
							zipfs.getPath(Utils.fmt("/treatment-data/%d/%d/%s", i, j, s)),
							spath);
						GPD.dbFileMan.storeTreatmentDataContents(t, s, spath);
					}
					++j;
				}
			}

			// The table is reloaded so the imported patients appear.
			populatePatientsTable();
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(patientListFrame,
				"IO Error importing patients:\n\n"+e.getMessage(), "Import Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Moves edited text into the selected patient: a null parsed name leaves the name alone, while
	 * the info is always replaced; the row is redrawn and the patient queued once. The flag and
	 * timer are reset even when nothing is saved, as for the anonymous patient.
	 */
	private void checkPatientInfoArea()
	{
		if (infoChanged && currentPatient != null && !currentPatient.name.equals("--ANONYMOUS--"))
		{
			Pair<String,String> infoPair = parsePatientInfoArea(patientInfoArea.getText());
			String name = infoPair.getLeft(), info = infoPair.getRight();
			if (name != null)
				currentPatient.name = name;
			currentPatient.info = info;
			updateTableRow(selectedRow);
			if (!patientsToSave.contains(currentPatient))
				patientsToSave.add(currentPatient);
		}
		infoChanged = false;
		stopInfoTimer();
	}


	/**
	 * Text of 6 characters or fewer, or whose first line lacks NAME:, is all info, with name null
	 * for short text and "" otherwise. Splitting into at most three parts, "NAME: P1\n\nAGE:
	 * 40\nSEX: F" gives name "P1" and info "AGE: 40\nSEX: F" with the blank line dropped, while
	 * "NAME: P1\nAGE: 40" gives info "AGE: 40\n".
	 */
	static Pair<String,String> parsePatientInfoArea(String text)
	{
		StringBuilder infoBuilder = new StringBuilder(text.length()+20);
		String name = null;
		if (text.length() > "NAME:".length()+1)
		{
			String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(text,"\n",3);
			if (StringUtils.startsWithIgnoreCase(parts[0], "NAME:"))
			{
				String s = parts[0].substring("NAME:".length()).trim();
				// A typed reserved anonymous name gets " (User)" appended, so an edited patient
				// never carries the exact name that marks the read-only placeholder.
				if (s.equals("--ANONYMOUS--")) s += " (User)";
				name = s;
				if (parts.length >= 2 && !StringUtils.isWhitespace(parts[1]))
					infoBuilder.append(parts[1]).append('\n');
				if (parts.length == 3)
					infoBuilder.append(parts[2]);
			}
			else
			{
				name = "";
				infoBuilder.append(text);
			}
		}
		else
			infoBuilder.append(text);

		return Pair.of(name, infoBuilder.toString());
	}


	/**
	 * Reloads the selected patient from the DAO, replaces it in patientList at selectedRow,
	 * redraws its row and text and restarts the autosave that viewing treatments stopped; a
	 * patient must be selected and still sit at selectedRow.
	 */
	void refreshCurrentPatient()
	{
		currentPatient = dao.getPatient(currentPatient.patientId);
		patientList.set(selectedRow, currentPatient);
		updateTableRow(selectedRow);
		updatePatientInfoArea();
		stopInfoTimer();
		saveTimer.start();
	}


	public void focusLost(FocusEvent e)
	{
		// save edits when the patient area loses focus
		if (e.isTemporary())
			return;
		Component c = e.getComponent();
		if (c == patientInfoArea)
			checkPatientInfoArea();
	}


	public void focusGained(FocusEvent e)
	{}


	/**
	 * Runs one treatment-window command later on the event thread; any other command value does
	 * nothing.
	 */
	private static class TreatmentListRunnable implements Runnable
	{
		static final int PERFORM_COLLECTION = 1;
		static final int NEW_EMPTY_TREATMENT = 2;
		final int command;

		private TreatmentListRunnable(int command)
		{
			this.command = command;
		}

		public void run()
		{
			switch (command)
			{
				case PERFORM_COLLECTION:
					GPD.treatmentWindow.performCollection();
					break;
				case NEW_EMPTY_TREATMENT:
					GPD.treatmentWindow.newEmptyTreatment();
					break;
			}
		}
	}


	/**
	 * A PatientDataBundle stores patients and their treatments as a serialization object tree.
	 * <p>
	 * This implementation stores one list of treatments for each patient in the bundle.
	 * When loaded, patient and treatment IDs are reset so they are assigned anew on import.
	 */
	static class PatientDataBundle implements Serializable
	{
		static final long serialVersionUID = 20170723L;
		static final int CURRENT_BUNDLE_VERSION = 1;

		int bundleVersion = CURRENT_BUNDLE_VERSION;
		List<Patient> patients = new ArrayList<>();
		/**
		 * treatments.get(i) holds the treatments of patients.get(i); savePatients grows both lists
		 * together.
		 */
		List<List<Treatment>> treatments = new ArrayList<>();

		private PatientDataBundle() {}

		/**
		 * Serializes the patients and their treatments into out, and closing the
		 * ObjectOutputStream also closes out.
		 */
		static void savePatients(GpdDAO dao, List<Patient> plist, OutputStream out)
			throws IOException
		{
			PatientDataBundle bundle = new PatientDataBundle();
			for (Patient p : plist)
			{
				List<Treatment> lt = dao.getTreatments(p);
				bundle.patients.add(p);
				bundle.treatments.add(lt);
			}
			ObjectOutputStream oo = new ObjectOutputStream(out);
			oo.writeObject(bundle);
			oo.close();
		}

		static PatientDataBundle loadPatients(InputStream in)
			throws IOException
		{
			ObjectInputStream oi = new ObjectInputStream(in);
			// only the classes that savePatients writes are read
			oi.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
				"com.calmevo.gpd.PatientList$PatientDataBundle;com.calmevo.gpd.Patient;com.calmevo.gpd.Treatment;"
				+ "com.calmevo.gpd.GpdFile;java.util.ArrayList;java.util.LinkedList;java.lang.Object;"
				+ "java.lang.Integer;java.lang.Number;org.joda.time.**;!*"));
			PatientDataBundle bundle = null;
			try
			{bundle = (PatientDataBundle)oi.readObject();}
			catch (ClassNotFoundException e) {throw new IOException(e);}
			oi.close();

			// retain names for user-supplied input; reset patient/treatment IDs
			for (int i = 0; i < bundle.patients.size(); ++i)
			{
				// reset ID and mark imported anonymous patients
				Patient p = bundle.patients.get(i);
				// IDs become -1, which integrateBundle takes as not yet stored; anonymous patients
				// get an " (imported)" name and fixed info so they differ from the local
				// placeholder.
				p.patientId = -1;
				if (p.name.equals("--ANONYMOUS--"))
				{
					p.name += " (imported)";
					p.info = "Imported anonymous patient";
				}

				// reset treatment IDs
				for (Treatment t : bundle.treatments.get(i))
				{
					t.parentPatientId = -1;
					t.treatmentId = -1;
				}
			}

			return bundle;
		}

		/**
		 * Stores each chosen patient under user u, then its treatments with the patient's ID as
		 * parent. Out-of-range indices and entries whose ID is no longer -1 are skipped, so only
		 * entries as loadPatients left them are saved.
		 */
		static void integrateBundle(PatientDataBundle bundle, int[] patientIndices, GpdDAO dao, User u)
			throws IOException
		{
			dao.beginBatchOperation();
			for (int i : patientIndices)
			{
				if (i < 0 || i >= bundle.patients.size())
					continue;
				Patient p = bundle.patients.get(i);
				if (p.patientId.intValue() != -1)
					continue;
				p.username = u.username;
				dao.savePatient(p);
				for (Treatment t : bundle.treatments.get(i))
				{
					if (t.treatmentId.intValue() != -1)
						continue;
					t.parentPatientId = p.patientId;
					dao.saveTreatment(t);
				}
			}
			dao.endBatchOperation();
		}
	}


	/**
	 * Lists patients by display name and returns the ones the user picks.
	 */
	private static class ChoosePatientsDialog implements ActionListener
	{

		private JDialog chooseDialog;
		private JLabel headerLabel;
		private JLabel messageLabel;
		private JList<String> patientList;
		private DefaultListModel<String> listModel;
		private JButton proceedButton;
		private JButton cancelButton;
		private boolean proceedClicked;
		private int[] selectedIndices;


		ChoosePatientsDialog(Window owner)
		{
			try
			{
				FormModel formModel = FormLoader.load("com/calmevo/gpd/ChoosePatientsDialog.jfd");
				FormCreator creator = new FormCreator(formModel);

				chooseDialog = creator.createDialog(owner);
				@SuppressWarnings("unchecked")
				JList<String> list = creator.getList("patientList");
				patientList = list;
				headerLabel = creator.getLabel("headerLabel");
				messageLabel = creator.getLabel("messageLabel");
				proceedButton = creator.getButton("proceedButton");
				cancelButton = creator.getButton("cancelButton");

				proceedButton.addActionListener(this);
				cancelButton.addActionListener(this);

				listModel = new DefaultListModel<>();
				patientList.setModel(listModel);
				chooseDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			}
			catch (Exception e)
			{Utils.logger.log(Level.WARNING, "ChoosePatientsDialog()", e);}
		}

		void setSelectionMode(int mode)
		{
			patientList.setSelectionMode(mode);
		}

		/**
		 * The code after setVisible(true) reads proceedClicked, so it relies on that call blocking
		 * until a button hides the dialog. Cancel or closing returns null, and Proceed with
		 * nothing selected returns an empty list; getSelectedIndices then gives the chosen
		 * positions in patients, or null after a cancel.
		 */
		List<Patient> showChooseDialog(List<Patient> patients, String header, String message)
		{
			headerLabel.setText(header);
			messageLabel.setText(message);
			proceedClicked = false;
			selectedIndices = null;
			listModel.clear();
			for (Patient p : patients)
				listModel.addElement(Utils.getPatientName(p));
			chooseDialog.setVisible(true);
			List<Patient> chosen = null;
			if (proceedClicked)
			{
				chosen = new LinkedList<>();
				selectedIndices = patientList.getSelectedIndices();
				for (int idx : selectedIndices)
					chosen.add(patients.get(idx));
			}
			listModel.clear();
			return chosen;
		}

		int[] getSelectedIndices() {return selectedIndices;}

		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source == cancelButton || source == proceedButton)
			{
				proceedClicked = (source == proceedButton);
				chooseDialog.setVisible(false);
			}
		}
	}


	/**
	 * Lets the user pick a field for each table column from combos named columnCombo1 to
	 * columnComboN.
	 */
	private static class TableColumnsDialog implements ActionListener
	{

		private JDialog dialog;
		private JComboBox<String>[] columnCombos;
		private JButton okButton;
		private JButton cancelButton;
		private boolean okPressed;

		private static final String EMPTY_FIELD = "(empty)";


		TableColumnsDialog(Window owner, int numColumns)
		{
			try
			{
				FormModel formModel = FormLoader.load("com/calmevo/gpd/PatientTableColumnsDialog.jfd");
				FormCreator creator = new FormCreator(formModel);

				dialog = creator.createDialog(owner);

				@SuppressWarnings("unchecked")
				JComboBox<String>[] cc = (JComboBox<String>[]) new JComboBox<?>[numColumns];
				columnCombos = cc;
				for (int i = 0; i < numColumns; ++i)
					columnCombos[i] = creator.getComboBox("columnCombo"+(i+1));

				okButton = creator.getButton("okButton");
				cancelButton = creator.getButton("cancelButton");

				okButton.addActionListener(this);
				cancelButton.addActionListener(this);
			}
			catch (Exception e)
			{Utils.logger.log(Level.WARNING, "TableColumnsDialog()", e);}
		}

		/**
		 * Each combo offers "(empty)" first, then the fields; initialVals needs an entry per
		 * combo, and an empty entry selects "(empty)". On OK the placeholder comes back as "", the
		 * blank-column value columnFields uses; Cancel returns null.
		 */
		String[] showColumnsDialog(Collection<String> fields, String[] initialVals)
		{
			for (int i = 0; i < columnCombos.length; ++i)
			{
				columnCombos[i].removeAllItems();
				columnCombos[i].addItem(EMPTY_FIELD);
				for (String s : fields)
					columnCombos[i].addItem(s);
				if (initialVals[i].isEmpty())
					columnCombos[i].setSelectedIndex(0);
				else
					columnCombos[i].setSelectedItem(initialVals[i]);
			}
			okPressed = false;
			dialog.setVisible(true);
			if (okPressed)
			{
				String[] vals = new String[columnCombos.length];
				for (int i = 0; i < columnCombos.length; ++i)
				{
					vals[i] = (String)columnCombos[i].getSelectedItem();
					if (vals[i] == EMPTY_FIELD)
						vals[i] = "";
				}
				return vals;
			}
			else
				return null;
		}

		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source == okButton || source == cancelButton)
			{
				okPressed = (source == okButton);
				dialog.setVisible(false);
			}
		}
	}

}
