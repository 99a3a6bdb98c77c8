/*
 * Fills a text area with "NAME: value" field lines taken from a template map, expanding ${...}
 * references in template values through a StrSubstitutor whose lookup reads the text's current
 * fields, parent field maps, an earlier text and a timestamp. Three Swing actions drive the work:
 * append every template field the text lacks, insert one field picked in a dialog, or fill the
 * empty value on the caret's field line. Each action reparses the text into currentFieldMap,
 * merges and clears the static pending variables, reads preferences, and then calls
 * insertFieldTextAt. Template keys may carry @IF(...), @UNLESS(...) or @EVAL{...} guards, which
 * checkFieldName turns into the real field name or null. A lazily built dialog with an editable
 * combo box collects choices and typed values, and a timer opens its popup.
 */
package com.calmevo.gpd;

import bsh.EvalError;
import bsh.Interpreter;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.jdom2.Element;

class TemplateHelper implements ActionListener {

	/**
	 * Compiled on first use by enableFormatUnitSubs and shared by every instance; it matches a
	 * number, then spaces, then one non-space unit word.
	 */
	private static Pattern unitSubsPattern;
	private static Pattern variableNoDefaultPattern;

	/**
	 * Shared by all instances; each of the three actions merges it into currentFieldMap and then
	 * clears it, so a pending value applies to the next action only.
	 */
	private static Map<String,String> pendingTemplateVars = new HashMap<>();

	private JTextArea textArea;
	private Document document;
	private Map<String,String> template;
	private List<Map<String,String>> parentFieldMaps;
	private String previousInfo;
	/**
	 * Refilled from the text before each action and read by FieldLookup;
	 * insertMissingTemplateFields also adds each value it inserts, so later guards and references
	 * see it.
	 */
	private Map<String,String> currentFieldMap;
	/**
	 * Parsed from previousInfo on the first PREVIOUS. lookup and kept; setPreviousInfo resets it
	 * to null so the next lookup reparses.
	 */
	private Map<String,String> previousFieldMap;
	private StrSubstitutor sub;
	/**
	 * Reused by every insertFieldTextAt call, which clears it first.
	 */
	private StringBuilder builder;
	private boolean unitSubsEnabled;
	/**
	 * Pad width for looked-up values; stays -1 until enableFormatUnitSubs gets a length of at
	 * least 2.
	 */
	private int unitSubsLen;
	private Action insertTemplateAction;
	private Action insertFieldAction;
	private Action completeFieldAction;
	private TemplateHelperListener listener;

	// UI stuff
	private JDialog choiceDialog;
	private JLabel messageLabel;
	private JButton proceedButton;
	private JComboBox<String> choiceCombo;
	/**
	 * Written by actionPerformed when the user confirms; null means the dialog closed without a
	 * choice.
	 */
	private String selectedChoice;
	private Timer timer;

	/**
	 * Both blank-field flags are reread from preferences at the start of each action.
	 */
	private boolean promptForBlankFields;
	private boolean skipBlankValueFields;
	private Interpreter bshIntr;

	// for the current time
	private String timestamp;

	TemplateHelper(JTextArea area, TemplateHelperListener listener) {
		textArea = area;
		this.listener = listener;
		document = textArea.getDocument();
		template = Collections.emptyMap();
		currentFieldMap = new HashMap<>();
		parentFieldMaps = Collections.emptyList();
		// The lookup reads this helper's maps and fields, so a substitution sees the state set up
		// by the running action.
		StrLookup<String> lookuper = new FieldLookup();
		sub = new StrSubstitutor(lookuper);
		// With ':' as value delimiter, ${NAME:default} yields default when the lookup returns
		// null.
		sub.setValueDelimiter(':');
		builder = new StringBuilder();
		unitSubsLen = -1;
	}

	/**
	 * Loads the dialog from its form resource only once; on failure the exception is logged and
	 * the UI fields stay null.
	 */
	private void ensureChoiceDialogLoaded() {
		if (choiceDialog == null) {
			try {
				FormModel formModel = FormLoader.load("com/calmevo/gpd/TemplateFieldChooser.jfd");
				FormCreator creator = new FormCreator(formModel);
				choiceDialog = creator.createDialog(null);

				messageLabel = creator.getLabel("messageLabel");
				proceedButton = creator.getButton("proceedButton");
				choiceCombo = creator.getComboBox("choiceCombo");

				choiceCombo.addActionListener(this);
				proceedButton.addActionListener(this);

				// Fires every 100 ms after a 250 ms first delay; actionPerformed uses the ticks to
				// retry opening the combo popup.
				timer = new Timer(100, this);
				timer.setInitialDelay(250);
			} catch (Exception ex) {
				Utils.logger.log(Level.WARNING, "ensureChoiceDialogLoaded()", ex);
			}
		}
	}

	/**
	 * Clears selectedChoice before showing, so callers reading it after setVisible returns see
	 * null unless actionPerformed recorded a choice; the popup timer runs only when there is more
	 * than one item.
	 */
	private void showChoiceDialog(String message, List<String> choices, String buttonText) {
		ensureChoiceDialogLoaded();
		messageLabel.setText(message);
		proceedButton.setText(buttonText);
		choiceCombo.removeAllItems();
		for (String s : choices) {
			choiceCombo.addItem(s);
		}
		choiceDialog.pack();
		selectedChoice = null;
		if (choiceCombo.getItemCount() > 1) {
			timer.start();
		}
		choiceDialog.setVisible(true);
		if (timer.isRunning()) {
			timer.stop();
		}
	}

	@SafeVarargs
	final void setParentFieldMaps(Map<String,String>... parentFieldMaps) {
		setParentFieldMaps(Arrays.asList(parentFieldMaps));
	}

	void setParentFieldMaps(List<Map<String,String>> parentFieldMaps) {
		// The list is stored as given; FieldLookup searches its maps in order after
		// currentFieldMap.
		this.parentFieldMaps = parentFieldMaps;
	}

	void setTemplate(Map<String,String> template) {
		this.template = template;
	}

	void setPreviousInfo(String previousInfo) {
		this.previousInfo = previousInfo;
		// Dropping the parsed map makes the next PREVIOUS. lookup parse the new text.
		previousFieldMap = null;
	}

	/**
	 * Reads templateVars/var elements under config; a var lacking name or value is skipped, and
	 * names are upper-cased to match field keys.
	 */
	static void addPendingTemplateVarsXml(Element config) {
		if (config == null) { return; }
		Element templateVars = config.getChild("templateVars");
		if (templateVars == null) { return; }

		for (Element var : templateVars.getChildren("var")) {
			String name = var.getAttributeValue("name");
			String value = var.getAttributeValue("value");
			if (name != null && value != null) {
				addPendingTemplateVar(name.toUpperCase(), value);
			}
		}
	}

	static void addPendingTemplateVar(String name, String value) {
		pendingTemplateVars.put(name, value);
	}

	/**
	 * Removing the entry means each pending value is returned at most once; an absent name gives
	 * null.
	 */
	static String popPendingTemplateVar(String name) {
		return pendingTemplateVars.remove(name);
	}

	Action getInsertTemplateAction() {
		// Built once and reused; it does nothing on a read-only text area and logs a
		// BadLocationException instead of passing it on.
		if (insertTemplateAction == null) {
			insertTemplateAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!textArea.isEditable()) { return; }
					try {
						insertMissingTemplateFields();
					} catch (BadLocationException badLocation) {
						Utils.logger.log(Level.WARNING, "getInsertTemplateAction()", badLocation);
					}
				}
			};
		}
		return insertTemplateAction;
	}

	Action getInsertFieldAction() {
		// Built once; same read-only guard and logging as the other two actions.
		if (insertFieldAction == null) {
			insertFieldAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!textArea.isEditable()) { return; }
					try {
						insertField();
					} catch (BadLocationException badLocation) {
						Utils.logger.log(Level.WARNING, "getInsertFieldAction()", badLocation);
					}
				}
			};
		}
		return insertFieldAction;
	}

	Action getCompleteFieldAction() {
		// Built once; same read-only guard and logging as the other two actions.
		if (completeFieldAction == null) {
			completeFieldAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!textArea.isEditable()) { return; }
					try {
						completeCurrentField();
					} catch (BadLocationException badLocation) {
						Utils.logger.log(Level.WARNING, "getCompleteFieldAction()", badLocation);
					}
				}
			};
		}
		return completeFieldAction;
	}

	String expandString(String s) {
		// Refreshes currentFieldMap from the text first, so references in s resolve against the
		// fields as they now stand.
		Text.parseFields(textArea.getText(), currentFieldMap);
		return sub.replace(s);
	}

	// Left-pad looked-up values to valueLength, keeping a trailing unit after a number
	void enableFormatUnitSubs(int valueLength) {
		// Lengths below 2 leave the current setting untouched.
		if (valueLength >= 2) {
			unitSubsEnabled = true;
			unitSubsLen = valueLength;
			if (unitSubsPattern == null) {
				// For "12.5 mg", group 1 is "12.5" and group 2 is "mg"; "5 mg daily" fails the
				// full match, so the whole value is padded instead.
				unitSubsPattern = Pattern.compile("(-?[\\d\\.]+) +(\\S+)");
			}
		}
	}

	void disableFormatUnitSubs() {
		// unitSubsLen is kept; only the padding stops.
		unitSubsEnabled = false;
	}

	/**
	 * Rebuilds currentFieldMap from scratch: PATIENT TREATMENT NO from the parent maps, then
	 * fields parsed from the text, then pending variables, and appends each template field still
	 * absent at the end of the document, in the template map's iteration order.
	 */
	private void insertMissingTemplateFields() throws BadLocationException {
		currentFieldMap.clear();
		// A later parent map with the key overwrites an earlier one.
		for (Map<String,String> m : parentFieldMaps) {
			String patientTreatmentNo = m.get("PATIENT TREATMENT NO");
			if (patientTreatmentNo != null) {
				currentFieldMap.put("PATIENT TREATMENT NO", patientTreatmentNo);
			}
		}
		Text.parseFields(textArea.getText(), currentFieldMap, false);
		// pendingTemplateVars will take precedence over patient treatment no.
		currentFieldMap.putAll(pendingTemplateVars);
		pendingTemplateVars.clear();

		// save time once for all inserted fields
		timestamp = Utils.formatTimestamp();
		promptForBlankFields = Utils.booleanPref("prompt_for_blank_fields", true);
		skipBlankValueFields = Utils.booleanPref("skip-blank-value-fields", false);
		boolean insertAllFields = Utils.booleanPref("insert-all-template-fields", false);
		boolean appendFooter = false;
		String footerVal = null;

		for (String field : template.keySet()) {
			String templateVal = template.get(field);
			try {
				// A malformed guarded name that throws is logged and skipped rather than ending
				// the whole insertion.
				field = checkFieldName(field, currentFieldMap);
			} catch (IndexOutOfBoundsException ex) {
				Utils.logger.warning("IndexOutOfBoundsException: " + field);
				continue;
			}

			// skip field names that don't pass internal check, or
			// are present currentFieldMap
			if (field == null || !insertAllFields && currentFieldMap.containsKey(field)) {
				continue;
			}

			// FOOTER is only remembered here, so it is written after every other field.
			if (field.equals("FOOTER")) {
				// ensure FOOTER lands last
				appendFooter = true;
				footerVal = templateVal;
			} else {
				// Appended at the end with its name and a leading newline; the value actually
				// written is returned, or null when it was skipped.
				String val = insertFieldTextAt(field, templateVal, document.getLength(), true, true, false);

				if (val != null) {
					// optimization: keep size of currentFieldMap in
					// sync with what have been inserted from
					// template, to avoid having to reparse the
					// document after each field insertion
					currentFieldMap.put(field, val);
				}
			}
		}

		if (appendFooter) {
			// The footer is written without its name and with a newline on both sides.
			insertFieldTextAt("FOOTER", footerVal, document.getLength(), false, true, true);
		}

		if (insertAllFields) {
			// With insert-all set, fields already in the text are appended again, so repeated
			// definitions are then removed.
			textArea.setText(Text.removeDuplicateFieldDefinitions(textArea.getText(), false));
		}

		textArea.setCaretPosition(document.getLength());
		if (listener != null) { listener.insertMissingFieldsComplete(); }
	}

	private String checkFieldName(String field, Map<String,String> currentFieldMap) {
		boolean isIf = field.startsWith("@IF");
		boolean isUnless = !isIf && field.startsWith("@UNLESS");
		boolean isEval = !isIf && !isUnless && field.startsWith("@EVAL");

		if (!(isIf || isUnless || isEval)) {
			// return field unchanged
			return field;
		}

		// either {...} or (...), either @EVAL{...} or @IF(...) or @UNLESS(...)
		char lbrace, rbrace;
		if (isEval) {
			lbrace = '{'; rbrace = '}';
		} else {
			lbrace = '('; rbrace = ')';
		}

		int LParenIdx = field.indexOf(lbrace);
		if (LParenIdx == -1) { return null; }
		int RParenIdx = field.indexOf(rbrace, LParenIdx + 1);
		// The name starts two characters after the closing bracket, so at least one character must
		// exist there or the field is dropped.
		if (RParenIdx == -1 || RParenIdx + 2 >= field.length()) { return null; }

		// isEval comparison involves an arbitrary script
		// non-isEval comparison is always the form:
		//    (FIELDNAME = FIELDVALUE)
		String checkExpr = field.substring(LParenIdx + 1, RParenIdx).trim();
		String realField = field.substring(RParenIdx + 2).trim().toUpperCase();

		if (isEval) {
			Object o = evalFieldExpr(checkExpr, currentFieldMap);
			if (o instanceof Boolean) {
				// A failed evaluation or a non-Boolean result also drops the field.
				return (Boolean) o ? realField : null;
			} else {
				return null;
			}
		}

		int equalIdx = checkExpr.indexOf('=');
		boolean exprVal;
		if (equalIdx == -1) {
			// Without '=', the guard only tests whether the field is present.
			exprVal = currentFieldMap.containsKey(checkExpr);
		} else {
			String checkField = checkExpr.substring(0, equalIdx).trim();
			String checkVal = checkExpr.substring(equalIdx + 1).trim();
			String fieldVal = currentFieldMap.get(checkField);
			// Values compare ignoring case, but the field name is looked up exactly as written.
			exprVal = (fieldVal != null) && fieldVal.equalsIgnoreCase(checkVal);
		}

		// @IF keeps the field when the test is true and @UNLESS when it is false: with SEX "m",
		// @UNLESS(SEX=F) gives false == false, so the real name is returned.
		return exprVal == isIf ? realField : null;
	}

	/**
	 * The first call loads the bundled script and then any user script named in preferences,
	 * resolved beside the preferences file; each call binds currentFieldMap and evaluates the
	 * expression, logging any error and returning null.
	 */
	private Object evalFieldExpr(String checkExpr, Map<String,String> currentFieldMap) {
		try {
			// this will compile the user script entirely,
			// so if it errors the field will not be inserted
			if (bshIntr == null) {
				bshIntr = new Interpreter();
				bshIntr.eval(Utils.getStringResource("/com/calmevo/gpd/field-expr-script.bsh"));
				// pass user-requested bsh file to interpreter
				String scriptPath = GPD.prefs.getProperty("template-eval-user-script", "");
				if (!scriptPath.isEmpty()) {
					try (Reader r = new BufferedReader(new FileReader(GPD.prefsPath.resolveSibling(scriptPath).toFile()))) {
						bshIntr.eval(r);
					}
				}
			}
			bshIntr.set("currentFieldMap", currentFieldMap);
			return bshIntr.eval(checkExpr);
		} catch (EvalError | IOException ex) {
			Utils.logger.warning("TemplateHelper#evalFieldExpr: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Offers only template fields whose guard passes and that the text lacks; the caret offset is
	 * captured before the dialog opens.
	 */
	private void insertField() throws BadLocationException {
		Text.parseFields(textArea.getText(), currentFieldMap);
		// pendingTemplateVars will take precedence over patient treatment no.
		currentFieldMap.putAll(pendingTemplateVars);
		pendingTemplateVars.clear();

		timestamp = Utils.formatTimestamp();
		promptForBlankFields = Utils.booleanPref("prompt_for_blank_fields", true);
		skipBlankValueFields = Utils.booleanPref("skip-blank-value-fields", false);

		int caretOffset = textArea.getCaretPosition();
		List<String> fields = new LinkedList<>();
		Map<String,String> valMap = new HashMap<>();

		for (String field : template.keySet()) {
			String templateVal = template.get(field);
			field = checkFieldName(field, currentFieldMap);

			// skip field names that don't pass internal check
			if (field == null) { continue; }
			// don't present fields that are present currentFieldMap
			if (currentFieldMap.containsKey(field)) { continue; }

			valMap.put(field, templateVal);
			fields.add(field);
		}
		showChoiceDialog("Select or enter field to insert", fields, "Insert");
		if (selectedChoice == null) { return; }
		// The combo is editable, so a typed name is trimmed, upper-cased and inserted only if it
		// was one of the offered fields.
		String field = selectedChoice.trim().toUpperCase();
		if (valMap.containsKey(field)) {
			if (field.equals("FOOTER")) {
				insertFieldTextAt(field, valMap.get(field), document.getLength(), false, true, true);
			} else {
				// Inserted at the saved caret offset, with its name and a trailing newline but no
				// leading one.
				insertFieldTextAt(field, valMap.get(field), caretOffset, true, false, true);
			}
		}
	}

	/**
	 * Acts only when the caret's line is a field line whose current value is empty and whose name
	 * is in the template.
	 */
	private void completeCurrentField() throws BadLocationException {
		Text.parseFields(textArea.getText(), currentFieldMap);
		// pendingTemplateVars will take precedence over patient treatment no.
		currentFieldMap.putAll(pendingTemplateVars);
		pendingTemplateVars.clear();

		timestamp = Utils.formatTimestamp();
		promptForBlankFields = Utils.booleanPref("prompt_for_blank_fields", true);
		skipBlankValueFields = Utils.booleanPref("skip-blank-value-fields", false);

		int caretOffset = textArea.getCaretPosition();
		int line = textArea.getLineOfOffset(caretOffset);
		int lineStartOffset = textArea.getLineStartOffset(line);
		int lineEndOffset = textArea.getLineEndOffset(line);
		String text = document.getText(lineStartOffset, lineEndOffset - lineStartOffset);

		if (!Text.isFieldLine(text)) { return; }

		int colonIdx = text.indexOf(':');
		// The name is everything before the first colon, upper-cased without trimming.
		String fieldName = text.substring(0, colonIdx).toUpperCase();
		String currentFieldVal = currentFieldMap.get(fieldName);
		if (currentFieldVal.length() > 0) {
			return;
		}

		if (template.containsKey(fieldName)) {
			int offset = caretOffset;
			String val = template.get(fieldName);
			// If the caret sits before the colon, the value moves past it after one added space: a
			// line "DOSE:" starting at 100 has colonIdx 4, so the space goes at 105 and the value
			// at 106.
			if (caretOffset < lineStartOffset + colonIdx + 1) {
				offset = lineStartOffset + colonIdx + 1;
				document.insertString(offset, " ", null);
				offset++;
			}
			insertFieldTextAt(fieldName, val, offset, false, false, false);
		}
	}

	/**
	 * Builds the text in builder, asking the user for a value when the template says so, and
	 * inserts it at offset; returns the value used, or null when nothing was inserted.
	 */
	private String insertFieldTextAt(String name, String val,
			int offset, boolean includeName, boolean prependNewline,
			boolean appendNewline) throws BadLocationException {

		builder.setLength(0);
		int indent = 2;
		if (prependNewline) {
			builder.append('\n');
		}
		if (includeName) {
			builder.append(name).append(": ");
			// Continuation lines align under the value: for "DOSE", "DOSE: " is 6 wide, so indent
			// is 6.
			indent = name.length() + 2;
		} else {
			if (name.equals("FOOTER")) {
				indent = 0;
			} else {
				// calculate offset of val relative to the beginning of the line
				int caretOffset = textArea.getCaretPosition();
				// Without a name, the indent is the caret's column, but never below 2.
				int caretCol = caretOffset - textArea.getLineStartOffset(textArea.getLineOfOffset(caretOffset));
				indent = Math.max(indent, caretCol);
			}
		}

		boolean isFieldPresent = currentFieldMap.containsKey(name.toUpperCase());

		// An empty template value prompts only when the preference is on; "@PROMPT@" always
		// prompts.
		if ((val.length() == 0 && promptForBlankFields)
				|| val.equals("@PROMPT@")) {
			showChoiceDialog("Enter value for field: " + name, Collections.<String>emptyList(), "Ok");
			if (selectedChoice != null) {
				val = selectedChoice;
			} else {
				val = "";
			}
		} else if (val.equals("@MULTILINE@")) {
			val = GUIUtils.editText("", name);
		} else if (val.indexOf('|') != -1) {
			List<String> choices = new LinkedList<>();
			// Each option is trimmed and expanded, and options that come out empty are left out of
			// the list.
			String[] parts = StringUtils.split(val, '|');
			for (String s : parts) {
				s = s.trim();
				try {
					// StrSubstitutor throws IllegalStateException on a reference cycle; such an
					// option becomes empty.
					s = StringUtils.defaultString(sub.replace(s));
				} catch (IllegalStateException e) {
					// in case of nested reference cycles
					s = "";
				}
				if (s.length() != 0) { choices.add(s); }
			}
			showChoiceDialog("Select or enter value for field: " + name, choices, "Ok");
			if (selectedChoice != null) {
				val = selectedChoice;
			} else {
				val = "";
			}
		} else {
			try {
				val = StringUtils.defaultString(sub.replace(val));

				// A value that expands to empty prompts only when the field is not already in the
				// text.
				if (val.length() == 0 && promptForBlankFields && !isFieldPresent) {
					showChoiceDialog("Enter value for field: " + name, Collections.<String>emptyList(), "Ok");
					if (selectedChoice != null) {
						val = selectedChoice;
					} else {
						val = "";
					}
				}
			} catch (IllegalStateException e) {
				// in case of nested reference cycles
				val = "";
			}
		}

		// StringUtils.isWhitespace is also true for an empty value, so a blank value for a field
		// already in the text is never written.
		if (skipBlankValueFields && StringUtils.isWhitespace(val) && isFieldPresent) {
			return null; // don't insert
		}

		if (val.indexOf('\n') != -1) {
			// multi-line value, prepend indentation
			String indentStr = StringUtils.repeat(' ', indent);
			// This split drops empty tokens, so blank lines inside the value are not kept.
			String[] lines = StringUtils.split(val, '\n');
			for (int i = 0; i < lines.length; ++i) {
				if (i != 0) {
					builder.append('\n').append(indentStr);
				}
				builder.append(lines[i]);
			}
		} else {
			builder.append(val);
		}

		if (appendNewline) { builder.append('\n'); }

		document.insertString(offset, builder.toString(), null);

		return val;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == choiceCombo) {
			if (e.getActionCommand().equals("comboBoxEdited")) {
				selectedChoice = (String) choiceCombo.getSelectedItem();
				choiceDialog.setVisible(false);
			}
		} else if (source == proceedButton) {
			selectedChoice = (String) choiceCombo.getEditor().getItem();
			choiceDialog.setVisible(false);
		} else if (source == timer) {
			// keep trying to show combo box popup until it works
			if (choiceCombo.isVisible()) {
				try {
					choiceCombo.showPopup();
				} catch (Exception ex) {
					Utils.logger.log(Level.INFO, "TemplateHelper choiceCombo.showPopup()", ex);
				}
				if (choiceCombo.isPopupVisible()) {
					timer.stop();
				}
			}
		}
	}

	interface TemplateHelperListener {
		void insertMissingFieldsComplete();
	}

	/**
	 * Trims and upper-cases every key; TIMESTAMP and its fixed-position slices come from the
	 * timestamp saved when the action began.
	 */
	private class FieldLookup extends StrLookup<String> {
		@Override public String lookup(String s) {
			String key = s.trim().toUpperCase();
			String val = null;

			if (key.equals("TIMESTAMP")) {
				val = timestamp;
			} else if (key.equals("YEAR")) {
				val = timestamp.substring(0, 4);
			} else if (key.equals("MONTH")) {
				val = timestamp.substring(4, 6);
			} else if (key.equals("DAY")) {
				val = timestamp.substring(6, 8);
			} else if (key.equals("TIME")) {
				val = timestamp.substring(8, 14);
			} else if (key.startsWith("PREVIOUS.")) {
				if (previousFieldMap == null) {
					if (previousInfo != null) {
						previousFieldMap = new HashMap<>();
						Text.parseFields(previousInfo, previousFieldMap);
						// "PREVIOUS.DOSE" looks up "DOSE" in the earlier text; with no
						// previousInfo the result is null.
						val = previousFieldMap.get(key.substring("PREVIOUS.".length()));
					}
				} else {
					val = previousFieldMap.get(key.substring("PREVIOUS.".length()));
				}
			} else {
				// The current text wins; otherwise the first parent map holding the key gives the
				// value.
				val = currentFieldMap.get(key);
				if (val == null) {
					for (Map<String,String> fieldMap : parentFieldMaps) {
						val = fieldMap.get(key);
						if (val != null) { break; }
					}
				}
			}

			if (unitSubsEnabled && (val != null)) {
				Matcher m = unitSubsPattern.matcher(val);
				if (m.matches()) {
					// With width 6, "12.5 mg" becomes "  12.5 mg", while "abc" becomes "   abc".
					String value = StringUtils.leftPad(m.group(1), unitSubsLen);
					String unit = m.group(2);
					val = value + " " + unit;
				} else {
					val = StringUtils.leftPad(val, unitSubsLen);
				}
			}
			return val;
		}
	}

	/**
	 * Adds a default to each ${NAME} that lacks one: "${DOSE} ${X:1}" with "?" becomes "${DOSE:?}
	 * ${X:1}".
	 */
	static String ensureVariableDefaults(String template, String defaultVal) {
		if (variableNoDefaultPattern == null) {
			variableNoDefaultPattern = Pattern.compile("\\$\\{([^:\\}]+)\\}");
		}
		Matcher m = variableNoDefaultPattern.matcher(template);
		return m.replaceAll("\\${$1:" + defaultVal + "}");
	}

	/**
	 * The three items share their actions with the accelerators from GUIUtils.
	 */
	JMenu createTemplateMenu(String menuName) {
		JMenu menu = new JMenu(menuName);
		menu.setMnemonic(KeyEvent.VK_M);
		JMenuItem item;

		item = new JMenuItem("Insert Missing Fields", KeyEvent.VK_M);
		item.setAccelerator(GUIUtils.INSERT_TEMPLATE_KEY_STROKE);
		item.addActionListener(getInsertTemplateAction());
		menu.add(item);

		item = new JMenuItem("Insert Template Field", KeyEvent.VK_T);
		item.setAccelerator(GUIUtils.INSERT_FIELD_KEY_STROKE);
		item.addActionListener(getInsertFieldAction());
		menu.add(item);

		item = new JMenuItem("Complete Current Field", KeyEvent.VK_L);
		item.setAccelerator(GUIUtils.COMPLETE_FIELD_KEY_STROKE);
		item.addActionListener(getCompleteFieldAction());
		menu.add(item);
		
		return menu;
	}

}
