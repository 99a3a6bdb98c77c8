package com.calmevo.gpd.gui;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdom2.Element;

/**
 * A button bar has a row of buttons, each of which can be hooked up to invoke
 * an action routine when pressed. A ButtonBar has a label at its left end,
 * which may be empty. Its panel, obtained from getButtonPanel(), can be added
 * to any window or dialog. ButtonBar instances are created by GuiLoader via
 * the static create() method.
 * <p>
 * Component tree of the button bar:
 * 
 * <table border="1" cellpadding="3" summary="Button Bar Component Tree">
 * <caption>Button Bar Component Tree</caption>
 * <tr>
 * <td>buttonBarPanel (JGoodies FormLayout default, 10dlu, default:grow)</td>
 * </tr>
 * <tr>
 * <td>+--buttonBarLabel (JLabel)</td>
 * </tr>
 * <tr>
 * <td>+--buttonPanel (BoxLayout along the X axis)</td>
 * </tr>
 * <tr>
 * <td>+--buttons (JButton), separated by rigid areas or glue</td>
 * </tr>
 * </table>
 * <p>
 * Button actions are stripped of "..." and forced to upper case by GuiLoader.
 * <p>
 * Button configurations may be specified in the "config" element of the
 * "button" elements in the XML file. In here, they are just stored in a list as
 * Element instances, but these can be handed to some "action handler" in the
 * GPD application code which will know how to decode them.
 * 
 * @see GuiLoader
 * 
 */
public class ButtonBar {
	/**
	 * Holds only real buttons, because "glue" entries add no button. Index i here matches index i
	 * of buttonActions and buttonConfigs as GuiLoader builds them.
	 */
	private List<JButton> buttons; // list of button instances
	private List<String> buttonActions; // list of button actions
	private List<Element> buttonConfigs; // list of button configurations in "config" nodes
	private JPanel buttonPanel; // outermost container

	/**
	 * Save the supplied data for this button bar. For internal use only (not for
	 * general public use).
	 * 
	 * @param buttons       list of button instances
	 * @param buttonActions list of action names for each button
	 * @param buttonConfigs list of configuration Element instances for each button
	 * @param buttonPanel   the top-level panel for the button bar
	 */
	ButtonBar(List<JButton> buttons, List<String> buttonActions, List<Element> buttonConfigs, JPanel buttonPanel) {
		// The lists are kept as given. The getters return these same objects, so changes made by
		// callers show up in the bar.
		this.buttons = buttons;
		this.buttonActions = buttonActions;
		this.buttonConfigs = buttonConfigs;
		this.buttonPanel = buttonPanel;
	}

	/**
	 * Get the list of button instances for this button bar
	 * 
	 * @return the list of button instances
	 */
	public List<JButton> getButtons() {
		return buttons;
	}

	/**
	 * Get the list of actions for the buttons.
	 * 
	 * @return the list of button actions
	 */
	public List<String> getButtonActions() {
		return buttonActions;
	}

	/**
	 * Get the list of configuration Elements for each button. Any or all may be
	 * null.
	 * 
	 * @return the list of configurations (may contain nulls)
	 */
	public List<Element> getButtonConfigs() {
		return buttonConfigs;
	}

	/**
	 * Get the outermost panel of this button bar, holding the label and all the
	 * buttons (with optional glue spaces).
	 * 
	 * @return the overall button bar panel.
	 */
	public JPanel getButtonPanel() {
		return buttonPanel;
	}

	/**
	 * Create a new ButtonBar
	 * 
	 * @param labelText     the text of the label at the left end (e.g.
	 *                      "Measure:"), may be ""
	 * @param buttonTexts   list of texts to put on the buttons; "glue" entries
	 *                      insert horizontal glue instead of a button
	 * @param buttonActions list of actions (one per button)
	 * @param buttonConfigs list configurations (one per button); null if none
	 * @return a new ButtonBar instance
	 */
	public static ButtonBar create(String labelText, List<String> buttonTexts, List<String> buttonActions,
			List<Element> buttonConfigs) {
		// create buttonBarPanel...
		JPanel buttonBarPanel = new JPanel();

		// create buttonBarLabel...
		JLabel buttonBarLabel = new JLabel();

		// create buttonPanel...
		JPanel buttonPanel = new JPanel();

		// ======== buttonBarPanel ========
		buttonBarPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		// Three columns: the label, a fixed 10dlu gap, then the button panel, which takes all
		// spare width.
		buttonBarPanel.setLayout(new FormLayout("default, 10dlu, default:grow", "default"));

		// ---- buttonBarLabel ----
		buttonBarLabel.setText(labelText);
		// The label is two points larger than the default font, e.g. 12 becomes 14.
		buttonBarLabel.setFont(buttonBarLabel.getFont().deriveFont(buttonBarLabel.getFont().getSize() + 2f));
		buttonBarPanel.add(buttonBarLabel, CC.xy(1, 1));

		// ======== buttonPanel ========
		buttonPanel.setBorder(null);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		// ---- (for each button) ----
		List<JButton> buttons = new ArrayList<JButton>(buttonTexts.size());
		// i counts glue entries too, so every button after the first entry gets a 5 px gap. For
		// example, ["glue", "A"] gives glue, gap, A.
		int i = 0;
		for (String text : buttonTexts) {
			// The match is exact and case-sensitive, so "Glue" becomes a button labelled "Glue".
			if (text.equals("glue")) { // splits buttons into groups
				buttonPanel.add(Box.createHorizontalGlue());
			} else {
				if (i != 0) {
					buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
				}
				JButton b = new JButton(text);
				buttons.add(b);
				buttonPanel.add(b);
			}
			++i;
		}
		buttonBarPanel.add(buttonPanel, CC.xy(3, 1));
		// Actions and configs are copied into ArrayLists for indexed access, while the buttons
		// list is passed on as built. A null buttonConfigs list makes this copy throw.
		return new ButtonBar(buttons, new ArrayList<String>(buttonActions), new ArrayList<Element>(buttonConfigs),
				buttonBarPanel);
	}
}
