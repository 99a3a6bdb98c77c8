/*
 * Lets the user pick and order the treatment fields used elsewhere, and keeps named selections as
 * GPD.prefs entries. selectTreatmentFields fills the left list from getAvailableFields and seeds
 * the right list from the caller or from the saved "default" configuration. It then shows the
 * dialog and returns the right list's contents only if the OK handler set okPressed.
 * Configurations are stored under keys built by sanitizeConfigName as colon-joined field names.
 * saveConfig, loadConfig and the nested ConfigurationsDialog all work on the same
 * selectedFieldModel, so a load replaces whatever is currently selected.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringUtils;

class ChooseTreatmentFields implements ActionListener {
	private JDialog chooseDialog;
	private JList<String> availableFieldList;
	private JList<String> selectedFieldList;
	private DefaultListModel<String> availableFieldModel;
	private DefaultListModel<String> selectedFieldModel;
	private JButton addFieldButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton removeButton;
	
	private JButton configurationsButton;
	private JButton makeDefaultButton;
	private JButton loadDefaultButton;
	
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Set true only by the OK handler and reset to false before each display, so an earlier OK
	 * cannot carry over into a later call.
	 */
	boolean okPressed;
	
	/**
	 * Created on the first press of the Configurations button and reused afterwards.
	 */
	private ConfigurationsDialog configsDialog;
	
	/**
	 * Form loading errors are logged, not thrown.
	 */
	ChooseTreatmentFields() {
		try {
			FormModel formModel = FormLoader.load("com/calmevo/gpd/ChooseTreatmentFields.jfd");
			FormCreator creator = new FormCreator(formModel);
			
			chooseDialog = creator.createDialog(null);
			availableFieldList = creator.getList("availableFieldList");
			selectedFieldList = creator.getList("selectedFieldList");
			
			addFieldButton = creator.getButton("addFieldButton");
			moveUpButton = creator.getButton("moveUpButton");
			moveDownButton = creator.getButton("moveDownButton");
			removeButton = creator.getButton("removeButton");
			configurationsButton = creator.getButton("configurationsButton");
			makeDefaultButton = creator.getButton("makeDefaultButton");
			loadDefaultButton = creator.getButton("loadDefaultButton");
			okButton = creator.getButton("okButton");
			cancelButton = creator.getButton("cancelButton");
			
			// One listener serves all nine buttons; actionPerformed picks its branch by comparing
			// the event source.
			JButton[] buttons = {
				addFieldButton,
				moveUpButton,
				moveDownButton,
				removeButton,
				configurationsButton,
				makeDefaultButton,
				loadDefaultButton,
				okButton,
				cancelButton,
			};
			
			for (JButton b : buttons) {
				b.addActionListener(this);
			}
			
			availableFieldModel = new DefaultListModel<>();
			availableFieldList.setModel(availableFieldModel);
			selectedFieldModel = new DefaultListModel<>();
			selectedFieldList.setModel(selectedFieldModel);
			
		} catch (Exception ex) {
			Utils.logger.log(Level.WARNING, "ChooseTreatmentFields() constructor", ex);
		}
	}
	
	List<String> selectTreatmentFields(List<Treatment> treatments, List<String> initialSelectedFields) {
		availableFieldModel.clear();
		boolean showAllFields = Utils.parseBoolean(GPD.prefs.getProperty("show_all_treatment_fields"));
		// With show_all_treatment_fields true, a field seen in a single treatment is offered;
		// otherwise it must appear in at least two treatments.
		int minOccurrences = showAllFields ? 1 : 2;
		for (String s : getAvailableFields(treatments, minOccurrences)) {
			availableFieldModel.addElement(s);
		}
		// A null initial list means the saved default configuration is used, filtered to the
		// fields now offered.
		if (initialSelectedFields == null) {
			loadConfig("default");
		} else {
			selectedFieldModel.clear();
			for (String s : initialSelectedFields) {
				selectedFieldModel.addElement(s);
			}
		}
		okPressed = false;
		chooseDialog.setVisible(true);
		
		// Cancelling or closing without OK returns this immutable empty list.
		List<String> selectedFields = Collections.emptyList();
		
		if (okPressed) {
			selectedFields = new ArrayList<>(selectedFieldModel.size());
			for (int i = 0; i < selectedFieldModel.size(); i++) {
				selectedFields.add(selectedFieldModel.get(i));
			}
		}
		
		availableFieldModel.clear();
		selectedFieldModel.clear();
		
		return selectedFields;
	}
	
	/**
	 * Parses treatment fields from a collection of treatments, and returns a list of fields
	 * that should be available for selection when generating reports and standard strings.
	 * A field is considered available if it occurs in at least {@code minCount}
	 * of the treatments.
	 */
	static List<String> getAvailableFields(List<Treatment> treatments, int minCount) {
		// For each treatment, every key in fields after parsing adds one to that name's count, and
		// names reaching minCount are kept. For example, with minCount 2 and three treatments of
		// which only two yield DOSE, DOSE has count 2 and is offered.
		Map<String, Integer> countMap = new HashMap<>(20);
		Map<String, String> fields = new HashMap<> (20);
		for (Treatment t : treatments) {
			Text.parseFields(t.info, fields);
			for (String name : fields.keySet()) {
				if (countMap.containsKey(name)) {
					countMap.put(name, countMap.get(name) + 1);
				} else {
					countMap.put(name, 1);
				}
			}
		}
		List<String> availableFields = new ArrayList<>(countMap.size() + 1); // +1 for adding TREATMENT DATE
		for (String name : countMap.keySet()) {
			if (countMap.get(name) >= minCount) {
				availableFields.add(name);
			}
		}
		
		// Both counters are offered whether or not any treatment records them.
		if (!availableFields.contains("TREATMENT COUNTER")) {
			availableFields.add("TREATMENT COUNTER");
		}
		if (!availableFields.contains("PATIENT COUNTER")) {
			availableFields.add("PATIENT COUNTER");
		}
		
		// After the alphabetical sort, TREATMENT DATE is moved to index 0, or added there if no
		// treatment had it, so it always leads the list.
		Collections.sort(availableFields);
		availableFields.remove("TREATMENT DATE");
		availableFields.add(0, "TREATMENT DATE");
		return availableFields;
	}
	
	/**
	 * Reads the colon-joined list stored for the name, falling back to "TREATMENT DATE" when no
	 * entry exists. Only names present in the available list are kept, so saved fields not found
	 * in the current treatments are dropped without notice.
	 */
	private void loadConfig(String configName) {
		configName = sanitizeConfigName(configName);
		String defaults = GPD.prefs.getProperty(configName, "TREATMENT DATE");
		String[] fields = StringUtils.split(defaults, ':');
		selectedFieldModel.clear();
		for (String s : fields) {
			if (availableFieldModel.contains(s)) {
				selectedFieldModel.addElement(s);
			}
		}
	}
	
	/**
	 * Saves the selected fields so they can be restored by loadConfig
	 */
	private void saveConfig(String configName) {
		// Stored as one colon-joined string, e.g. a selection of TREATMENT DATE then DOSE becomes
		// "TREATMENT DATE:DOSE".
		configName = sanitizeConfigName(configName);
		int n = selectedFieldModel.size();
		String[] fields = new String[n];
		for (int i = 0; i < n; i++) {
			fields[i] = selectedFieldModel.get(i);
		}
		GPD.prefs.setProperty(configName, StringUtils.join(fields, ':'));
	}
	
	static void removeConfig(String configName) {
		GPD.prefs.remove(sanitizeConfigName(configName));
	}
	
	static boolean hasConfig(String configName) {
		return GPD.prefs.containsKey(sanitizeConfigName(configName));
	}
	
	/**
	 * Trims the name, lowercases it and turns tabs and spaces into underscores under the
	 * "fieldConfigs." prefix: " My Config" becomes "fieldConfigs.my_config".
	 */
	static String sanitizeConfigName(String configName) {
		return "fieldConfigs." + StringUtils.replaceChars(configName.trim().toLowerCase(), "\t ", "__");
	}
	
	/**
	 * Turns a key back into display form: "fieldConfigs.my_config" becomes "MY CONFIG", with every
	 * underscore read as a space.
	 */
	static String unsanitizeConfigName(String configName) {
		return StringUtils.replaceOnce(configName, "fieldConfigs.", "").replace('_',  ' ').toUpperCase();
	}
	
	/**
	 * Round-tripping through both forms gives the upper-case name shown in lists, e.g. "My Config"
	 * gives "MY CONFIG", so differently typed names compare equal.
	 */
	static String getDisplayName(String name) {
		return unsanitizeConfigName(sanitizeConfigName(name));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == addFieldButton) {
			for (int idx : availableFieldList.getSelectedIndices()) {
				selectedFieldModel.addElement(availableFieldModel.get(idx));
			}
		} else if (source == removeButton) {
			// Rows are removed from the highest index down to the lowest, so each removal leaves
			// the indices still to be removed unchanged.
			int minIdx = selectedFieldList.getMinSelectionIndex();
			if (minIdx != -1) {
				int maxIdx = selectedFieldList.getMaxSelectionIndex();
				for (int i = maxIdx; i >= minIdx; i--) {
					selectedFieldModel.remove(i);
				}
			}
		} else if (source == okButton) {
			okPressed = true;
			chooseDialog.setVisible(false);
		} else if (source == cancelButton) {
			chooseDialog.setVisible(false);
		} else if (source == moveUpButton) {
			int minIdx = selectedFieldList.getMinSelectionIndex();
			int maxIdx = selectedFieldList.getMaxSelectionIndex();
			// Skipped when nothing is selected (-1) or the block already starts at the top. Each
			// row from min to max moves one place up, e.g. selecting rows 2..3 of A,B,C,D gives
			// A,C,D,B, and the selection follows to 1..2.
			if (minIdx > 0) {
				for (int i = minIdx; i <= maxIdx; i++) {
					String s = selectedFieldModel.remove(i);
					selectedFieldModel.add(i-1, s);
				}
				selectedFieldList.setSelectionInterval(minIdx-1, maxIdx-1);
			}
		} else if (source == moveDownButton) {
			int minIdx = selectedFieldList.getMinSelectionIndex();
			int maxIdx = selectedFieldList.getMaxSelectionIndex();
			// Mirror of move up: rows are shifted starting from the bottom of the block. Selecting
			// rows 0..1 of A,B,C gives A,C,B after the first step and C,A,B after the second, with
			// the selection moving to 1..2.
			if (minIdx != -1 && maxIdx < selectedFieldModel.size() - 1) {
				for (int i = maxIdx; i >= minIdx; i--) {
					String s = selectedFieldModel.remove(i);
					selectedFieldModel.add(i+1, s);
				}
				selectedFieldList.setSelectionInterval(minIdx+1, maxIdx+1);
			}
		} else if (source == configurationsButton) {
			if (configsDialog == null) {
				configsDialog = new ConfigurationsDialog();
			}
			configsDialog.showDlg();
		} else if (source == makeDefaultButton) {
			// Overwrites any saved default with the current selection.
			saveConfig("default");
			JOptionPane.showMessageDialog(chooseDialog, "Default configuration saved.");
		} else if (source == loadDefaultButton) {
			if (hasConfig("default")) {
				loadConfig("default");
				JOptionPane.showMessageDialog(chooseDialog, "Default configuration loaded.");
			} else {
				JOptionPane.showMessageDialog(chooseDialog, "No default configuration has yet been saved.", "Default Config", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Lists every saved configuration by display name, sorted, with the default configuration
	 * moved to the front when present.
	 */
	static List<String> getFieldConfigurations() {
		List<String> configs = new ArrayList<>();
		for (Object prop : GPD.prefs.keySet()) {
			String s = (String)prop;
			if (s.startsWith("fieldConfigs.")) {
				configs.add(getDisplayName(s.substring("fieldConfigs.".length())));
			}
		}
		Collections.sort(configs);
		String defaultName = getDisplayName("default");
		if (configs.contains(defaultName)) {
			configs.remove(defaultName);
			configs.add(0, defaultName);
		}
		return configs;
	}
	
	/**
	 * Child dialog of chooseDialog for saving, loading and removing named configurations; it works
	 * on the outer selected list through the outer saveConfig and loadConfig.
	 */
	private class ConfigurationsDialog implements ActionListener, ListSelectionListener {
		private JDialog dialog;
		private JList<String> configsList;
		private DefaultListModel<String> listModel;
		private JTextField configField;
		private JButton saveButton;
		private JButton loadButton;
		private JButton removeButton;
		private JButton closeButton;
		
		ConfigurationsDialog() {
			try {
				FormModel formModel = FormLoader.load("com/calmevo/gpd/ConfigurationsDialog.jfd");
				FormCreator creator = new FormCreator(formModel);
				dialog = creator.createDialog(chooseDialog);
				configsList = creator.getList("configsList");
				configField = creator.getTextField("configField");
				saveButton = creator.getButton("saveButton");
				loadButton = creator.getButton("loadButton");
				removeButton = creator.getButton("removeButton");
				closeButton = creator.getButton("closeButton");
				
				JButton[] buttons = {
					saveButton,
					loadButton,
					removeButton,
					closeButton,
				};
				
				for (JButton b : buttons) {
					b.addActionListener(this);
				}
				
				listModel = new DefaultListModel<>();
				configsList.setModel(listModel);
				
				configsList.addListSelectionListener(this);
				
			} catch (Exception ex) {
				Utils.logger.log(Level.WARNING, "ChooseTreatmentFields() constructor", ex);
			}
		}
		
		void showDlg() {
			listModel.clear();
			for (String name : getFieldConfigurations()) {
				listModel.addElement(name);
			}
			dialog.setVisible(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == closeButton) {
				dialog.setVisible(false);
			} else if (source == saveButton) {
				String name = configField.getText();
				// After saving, the display form of the name is added to the list if not already
				// there, then selected and written back into the text field, so the field shows
				// the stored spelling.
				if (checkValidName(name)) {
					saveConfig(name);
					String displayName = getDisplayName(name);
					if (!listModel.contains(displayName)) {
						listModel.addElement(displayName);
					}
					configsList.setSelectedValue(displayName, true);
					configField.setText(displayName);
					JOptionPane.showMessageDialog(dialog, "Current selected field configuration saved.");
				}
			} else if (source == loadButton) {
				String name = configField.getText();
				if (checkValidName(name)) {
					if (hasConfig(name)) {
						// Loading replaces the outer selected list and closes this dialog,
						// returning to the chooser.
						loadConfig(name);
						dialog.setVisible(false);
					} else {
						JOptionPane.showMessageDialog(dialog, "A configuration with that name does not exist", "Load Config", JOptionPane.ERROR_MESSAGE);
					}
				}
			} else if (source == removeButton) {
				String name = configField.getText();
				if (checkValidName(name)) {
					if (hasConfig(name)) {
						removeConfig(name);
						String displayName = ChooseTreatmentFields.getDisplayName(name);
						listModel.removeElement(displayName);
					} else {
						JOptionPane.showMessageDialog(dialog, "A configuration with that name does not exist", "Load Config", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		
		private boolean checkValidName(String name) {
			// Only letters, digits and spaces pass, and an empty name is rejected.
			if (name.length() == 0 || !StringUtils.isAlphanumericSpace(name)) {
				JOptionPane.showMessageDialog(dialog, "A configuration name cannot be blank,\n"
						+ "and cannot contain punctuation characters.", "Config Name", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Ignores intermediate events while a selection is still changing; clearing the
			// selection empties the text field.
			if (e.getValueIsAdjusting()) {
				return;
			}
			String s = configsList.getSelectedValue();
			if (s == null) {
				s = "";
			}
			configField.setText(s);
		}
		
	}
}
