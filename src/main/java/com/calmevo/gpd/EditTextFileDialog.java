/*
 * Shows a text editor dialog built from a JFormDesigner form and decides from two flags whether
 * the edited text is kept. The document listener sets modified on the first insert or removal.
 * shouldSave is set only by the save button (or Ctrl+S) after a change, or by answering Yes to the
 * close prompt. editFile and editText reset the state, show the dialog, and read shouldSave once
 * setVisible(true) returns. They then write the file or return the text, and store the window
 * bounds in preferences.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

class EditTextFileDialog implements ActionListener, DocumentListener {
    private JDialog dialog;
    private JButton undoButton;
    private JButton saveButton;
    private JTextArea textArea;

    /**
     * This text is restored by undo and returned by editText when nothing is saved.
     */
    private String originalText;

    private boolean modified;

    private boolean shouldSave;

    private String filename;

    private static final KeyStroke SAVE_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK);

    /**
     * Any exception while loading or wiring the form is logged instead of thrown.
     */
    EditTextFileDialog() {
        try {
            FormModel formModel = FormLoader.load("com/calmevo/gpd/EditTextFileDialog.jfd");
            FormCreator formCreator = new FormCreator(formModel);
            this.dialog = formCreator.createDialog(null);
            this.textArea = formCreator.getTextArea("textArea");
            this.undoButton = formCreator.getButton("undoButton");
            this.saveButton = formCreator.getButton("saveButton");
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Cancel, or closing the prompt, matches neither case, so the dialog stays
                    // open with the edits intact.
                    if (modified) {
                        int choice = JOptionPane.showConfirmDialog(dialog, "Save Changes?",
                                "Text has been modified. Save changes?", JOptionPane.YES_NO_CANCEL_OPTION);
                        switch (choice) {
                            case JOptionPane.YES_OPTION:
                                shouldSave = true;
                                dialog.setVisible(false);
                                break;
                            case JOptionPane.NO_OPTION:
                                dialog.setVisible(false);
                                break;
                        }
                    } else {
                        dialog.setVisible(false);
                    }
                }
            });
            dialog.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());
            this.textArea.getDocument().addDocumentListener(this);
            this.undoButton.addActionListener(this);
            this.saveButton.addActionListener(this);
            // WHEN_IN_FOCUSED_WINDOW makes Ctrl+S work wherever focus is inside the dialog.
            // doClick sends it through actionPerformed, the same path as a mouse click.
            saveButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(SAVE_KEYSTROKE, "save");
            saveButton.getActionMap().put("save", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    saveButton.doClick();
                }
            });
        } catch (Exception ex) {
            Utils.logger.log(Level.WARNING, "EditTextFileDialog()", ex);
        }
    }

    void editFile(Path path, Charset charset, boolean nativeLineSeparators) {
        filename = path.getFileName().toString();
        try {
            // CRLF pairs are turned into "\n" so the text area and the save step deal with a
            // single line-break form.
            originalText = StringUtils.replace(new String(Files.readAllBytes(path), charset), "\r\n", "\n");
            revertDialog();
            textArea.requestFocusInWindow();

            // Cleared before each showing so a save from an earlier session cannot carry over.
            shouldSave = false;

            GUIUtils.setBoundsFromPrefs(dialog, "text_editor_window_bounds");
            dialog.setVisible(true);
            if (shouldSave) {
                String text = textArea.getText();
                // "\n" is turned back into the platform separator, for example "\r\n" on Windows.
                // Otherwise the file keeps bare "\n" line breaks.
                if (nativeLineSeparators) {
                    text = StringUtils.replace(text, "\n", System.getProperty("line.separator"));
                }
                // The file is overwritten in the charset it was read with.
                Files.write(path, text.getBytes(charset));
            }
            GUIUtils.saveBoundsToPref(dialog, "text_editor_window_bounds");

        } catch (IOException e) {
            Utils.logger.log(Level.WARNING, "editFile()", e);
            GUIUtils.showErrorMessage(dialog, "IO Error", "IO Error when editing "+filename);
        }
    }

    /**
     * Returns the edited text only if the user saved; otherwise it returns the unchanged input.
     */
    String editText(String text, String windowTitle) {
        filename = windowTitle;
        originalText = text;

        revertDialog();
        textArea.requestFocusInWindow();
        shouldSave = false;
        GUIUtils.setBoundsFromPrefs(dialog, "text_editor_window_bounds");
        dialog.setVisible(true);
        GUIUtils.saveBoundsToPref(dialog, "text_editor_window_bounds");
        if (shouldSave) {
            return textArea.getText();
        } else {
            return originalText;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == undoButton) {
            int choice = JOptionPane.showConfirmDialog(dialog,"Undo?","Undo all changes?",JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                revertDialog();
            }
        } else if (source == saveButton) {
            // Saving with no changes just closes the dialog, so editFile does not rewrite an
            // untouched file.
            if (modified) {
                shouldSave = true;
            }
            dialog.setVisible(false);
        }
    }

    private void revertDialog() {
        // setText fires document events that call changeMade. Resetting modified, the undo button
        // and the title afterwards undoes that, so this order must be kept.
        textArea.setText(originalText);
        textArea.setCaretPosition(0);
        modified = false;
        undoButton.setEnabled(false);
        dialog.setTitle("Edit: " + filename);
    }

    public void insertUpdate(DocumentEvent e) {
        changeMade();
    }


    public void removeUpdate(DocumentEvent e) {
        changeMade();
    }

    /**
     * Only the first change after a revert appends " (modified)" to the title, which stops the
     * suffix from repeating.
     */
    private void changeMade() {
        if (!modified) {
            dialog.setTitle(dialog.getTitle()+" (modified)");
            undoButton.setEnabled(true);
            modified = true;
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // plain text components do not fire these events
    }
}
