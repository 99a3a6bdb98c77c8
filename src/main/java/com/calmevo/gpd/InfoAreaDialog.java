/*
 * Wraps a dialog built from a form file. The dialog has a name label, a text area and Save and
 * Cancel buttons, and the class reports which button was used. The one-argument constructor makes
 * an application-modal dialog: showDialog blocks until a button hides it, then returns whether
 * Save was pressed. The two-argument constructor makes a modeless dialog that stays open on Save
 * and passes the press to a listener. The instance itself listens to both buttons.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class InfoAreaDialog implements ActionListener {

  protected JDialog dialog;
  protected JButton saveButton, cancelButton;
  protected JLabel nameLabel;
  protected JTextArea infoArea;
  protected boolean savePressed;
  protected boolean modal;
  protected ActionListener saveListener;

  public InfoAreaDialog(Window parent) {
    initComponents(parent);
    // Modality is set only after initComponents, because it needs the dialog that initComponents
    // creates.
    dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    modal = true;
  }

  public InfoAreaDialog(Window parent, ActionListener saveListener) {
    initComponents(parent);
    // Modeless, so showDialog returns right after showing, with savePressed still false; a Save
    // press reaches the caller only through saveListener.
    dialog.setModalityType(Dialog.ModalityType.MODELESS);
    modal = false;
    this.saveListener = saveListener;
  }

  private void initComponents(Window parent) {
    try {
      FormModel form = FormLoader.load("com/calmevo/gpd/InfoAreaDialog.jfd");
      FormCreator creator = new FormCreator(form);
      dialog = creator.createDialog(parent);
      // map fields
      nameLabel = creator.getLabel("nameLabel");
      saveButton = creator.getButton("saveButton");
      cancelButton = creator.getButton("cancelButton");
      infoArea = creator.getTextArea("infoArea");
      // listeners
      saveButton.addActionListener(this);
      this.cancelButton.addActionListener(this);
    } catch (Exception e) {
      Utils.logger.log(Level.WARNING, "InfoAreaDialog()", e);
    }
  }

  public boolean showDialog(String title, String labelText) {
    GUIUtils.setInfoAreaFont(infoArea);
    nameLabel.setText(labelText);
    dialog.setTitle(title);
    // Reset before showing so that a Save from an earlier showing is not reported again.
    savePressed = false;
    dialog.setVisible(true);

    return savePressed;
  }

  public void setLabelText(String text) {
    nameLabel.setText(text);
  }

  public void setTitle(String title) {
    dialog.setTitle(title);
  }

  public void hideDialog() {
    dialog.setVisible(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == saveButton) {
      // With a listener the dialog stays visible, so the caller must close it with hideDialog when
      // done.
      savePressed = true;
      if (saveListener != null) {
        // don't close dialog if there is a save listener
        saveListener.actionPerformed(new ActionEvent(this,
                ActionEvent.ACTION_PERFORMED, "Save"));
      } else {
        dialog.setVisible(false);
      }
    } else if (source == cancelButton) {
      // Hiding a modal dialog lets the blocked setVisible call in showDialog return, which then
      // reports false.
      savePressed = false;
      dialog.setVisible(false);
    }
  }

}
