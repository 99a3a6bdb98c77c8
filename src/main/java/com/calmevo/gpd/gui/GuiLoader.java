package com.calmevo.gpd.gui;

import com.calmevo.gpd.Utils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * A GuiLoader instance manages the loading of GPD user interface items from the
 * GUI specification XML file. Each kind of item is loaded from a specified
 * distinct section in that file. A GuiLoader instance is obtained by the
 * constructor specifying the path to the GUI specification XML file. Then, for
 * each kind of item (e.g. Button Bar), have the loader load the kind of item you
 * need from the corresponding section in the GUI spec file.
 * 
 */
public class GuiLoader {
	private Path guiConfigPath;
	private Element rootEl;
	/**
	 * Set on the first attempt, whatever the outcome, so a failed parse is never retried.
	 */
	private boolean parsed;

	/**
	 * Create a new GuiLoader instance specifying the path to the GUI spec file.
	 * 
	 * @param guiConfigPath path to the GUI specification XML file
	 */
	public GuiLoader(Path guiConfigPath) {
		this.guiConfigPath = guiConfigPath;
	}

	/**
	 * Ensure that the GUI specification XML file has been parsed into the rootEl
	 * of this instance.
	 * 
	 * @return true if ok, false if parse failed -- use Utils.logger to discover
	 *         what was wrong.
	 */
	private boolean ensureParsed() {
		if (parsed) {
			// Later calls repeat the first result: success only if a valid root was kept.
			return rootEl != null;
		}
		// Set before parsing, so an exception still leaves parsed true and rootEl null.
		parsed = true;
		if (guiConfigPath == null) {
			return false;
		}
		try {
			SAXBuilder sax = new SAXBuilder();
			// do not resolve external entities
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = sax.build(guiConfigPath.toFile());
			if (!doc.hasRootElement()) {
				Utils.logger
						.warning("GuiLoader#ensureParsed: document has no root element: " + guiConfigPath.getFileName().toString());
				return false;
			}
			rootEl = doc.getRootElement();
			// The root must be named exactly "GPD". Otherwise rootEl is cleared, so every later
			// call fails too.
			if (rootEl.getName().equals("GPD")) {
				return true;
			} else {
				Utils.logger.warning("GuiLoader#ensureParsed: Invalid root element: " + rootEl.getName());
				rootEl = null;
				return false;
			}
		} catch (JDOMException | IOException e) {
			Utils.logger.log(Level.WARNING, "GuiLoader#ensureParsed", e);
			return false;
		}
	}

	/**
	 * Load the button bar with the given parent name in this GUI specification.
	 * 
	 * @param parentName the name of the parent element of the button bar
	 * @return a ButtonBar instance, or null if unsuccessful
	 */
	public ButtonBar loadButtonBar(String parentName) {
		if (!ensureParsed()) {
			return null;
		}
		// Only the first direct child with this name is used.
		Element parentEl = rootEl.getChild(parentName);
		if (parentEl == null) {
			return null;
		}
		Element buttonBarEl = parentEl.getChild("button-bar");
		if (buttonBarEl == null) {
			return null;
		}
		// A missing label element or text attribute leaves the label empty.
		String label = "";
		List<String> buttonTexts = new LinkedList<String>();
		List<String> buttonActions = new LinkedList<String>();
		List<Element> buttonConfigs = new LinkedList<Element>();
		Element labelEl = buttonBarEl.getChild("label");
		if (labelEl != null) {
			label = labelEl.getAttributeValue("text", "");
		}

		for (Element buttonEl : buttonBarEl.getChildren("button")) {
			String text = buttonEl.getAttributeValue("text");
			String action = buttonEl.getAttributeValue("action");
			Element config = buttonEl.getChild("config");
			// A button element without a text attribute is ignored completely.
			if (text == null) {
				continue;
			}
			// Glue goes only into buttonTexts. This keeps actions and configs aligned with real
			// buttons only.
			if (text.equals("glue")) { // groups buttons
				buttonTexts.add(text);
			} else if (action != null) { // branded as a "real button"
				buttonTexts.add(text);
				// For example, "Save As..." becomes "SAVE AS".
				buttonActions.add(action.replace("...", "").toUpperCase());
				// config may be null when the button has no "config" child.
				buttonConfigs.add(config);
			}
		}
		return ButtonBar.create(label, buttonTexts, buttonActions, buttonConfigs);
	}
}
