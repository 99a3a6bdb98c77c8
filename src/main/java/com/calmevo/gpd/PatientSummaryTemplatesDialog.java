/*
 * One reusable dialog lists the *.ftl files of a single folder sorted by name, and lets the user
 * create, edit and delete them and set the output extension kept in the
 * summary_report_output_extension preference. show fills the list and the field, then blocks while
 * the dialog is visible. The button handler changes files, reloads the list, and on OK sets
 * okPressed and hides the dialog. After that, show saves the extension and, in choose mode,
 * returns the selected names.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

// Chooser and manager of the FreeMarker summary report templates (*.ftl) in the template folder.
final class PatientSummaryTemplatesDialog implements ActionListener
{
    private JDialog dialog;
    private JList<String> templateList;
    private DefaultListModel<String> listModel;
    private JTextField extensionField;
    private JButton newButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton okButton;
    private JButton cancelButton;
    private Path templateDir;
    private boolean chooseMode;
    private boolean okPressed;

    PatientSummaryTemplatesDialog(Path templateDir)
    {
        this.templateDir = templateDir;
        try {
            FormModel formModel = FormLoader.load("com/calmevo/gpd/PatientSummaryTemplatesDialog.jfd");
            FormCreator creator = new FormCreator(formModel);
            // Created without an owner window.
            dialog = creator.createDialog(null);
            @SuppressWarnings("unchecked")
            JList<String> list = creator.getList("templateList");
            templateList = list;
            extensionField = creator.getTextField("extensionField");
            newButton = creator.getButton("newButton");
            editButton = creator.getButton("editButton");
            deleteButton = creator.getButton("deleteButton");
            okButton = creator.getButton("okButton");
            cancelButton = creator.getButton("cancelButton");
            dialog.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());
            for (JButton button : Arrays.asList(newButton, editButton, deleteButton, okButton, cancelButton))
                button.addActionListener(this);
            // A model built here replaces whatever model the form gave the list.
            listModel = new DefaultListModel<>();
            templateList.setModel(listModel);
        }
        catch (Exception ex) {
            Utils.logger.log(Level.WARNING, "PatientSummaryTemplatesDialog()", ex);
        }
    }

    // With chooseMode, returns the chosen template names (relative to the template folder), null on cancel.
    // Otherwise the templates are only managed, and null is returned.
    List<String> show(boolean chooseMode)
    {
        this.chooseMode = chooseMode;
        dialog.setTitle(chooseMode ? "Choose Summary Report Templates" : "Summary Report Templates");
        // "txt" is used when the preference is missing.
        extensionField.setText(GPD.prefs.getProperty("summary_report_output_extension", "txt"));
        loadTemplateNames();
        // Reset on every showing because the dialog object is reused.
        okPressed = false;
        dialog.setVisible(true);
        // On cancel the preference is left unchanged, even if the field was edited.
        if (!okPressed)
            return null;
        GPD.prefs.setProperty("summary_report_output_extension", getOutputExtension());
        // Can hold several names; in choose mode OK only goes through with at least one selected.
        return chooseMode ? templateList.getSelectedValuesList() : null;
    }

    // Without the dot
    String getOutputExtension()
    {
        return extensionField.getText().trim();
    }

    private void loadTemplateNames()
    {
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(templateDir, "*.ftl")) {
            for (Path p : dir)
                names.add(p.getFileName().toString());
        }
        catch (IOException ex) {
            Utils.logger.log(Level.WARNING, "PatientSummaryTemplatesDialog#loadTemplateNames()", ex);
        }
        // Directory order is unspecified, so names are sorted by case-sensitive String order, e.g.
        // "B.ftl" before "a.ftl".
        Collections.sort(names);
        listModel.clear();
        for (String name : names)
            listModel.addElement(name);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // The first selected name, read once before any branch changes the list.
        String selected = templateList.getSelectedValue();
        if (source == newButton) {
            String name = JOptionPane.showInputDialog(dialog, "New template name:");
            if (StringUtils.isBlank(name))
                return;
            name = name.trim();
            // "weekly" becomes "weekly.ftl", while "Weekly.FTL" is kept as typed.
            if (!StringUtils.endsWithIgnoreCase(name, ".ftl"))
                name += ".ftl";
            Path p = templateDir.resolve(name);
            try {
                // An existing file is not overwritten; it is simply opened for editing.
                if (!Files.exists(p))
                    Files.createFile(p);
            }
            catch (IOException ex) {
                JOptionPane.showMessageDialog(dialog, "Error creating template:\n" + ex.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            GUIUtils.editTextFile(p, StandardCharsets.UTF_8, false);
            // Reloaded after editing so a newly created file appears in the list and can be
            // selected.
            loadTemplateNames();
            templateList.setSelectedValue(name, true);
        }
        else if (source == editButton && selected != null) {
            GUIUtils.editTextFile(templateDir.resolve(selected), StandardCharsets.UTF_8, false);
        }
        else if (source == deleteButton && selected != null) {
            if (JOptionPane.showConfirmDialog(dialog, Utils.fmt("Delete template %s ?", selected), "Confirm",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    // No error if the file is already gone; the list is reloaded either way.
                    Files.deleteIfExists(templateDir.resolve(selected));
                }
                catch (IOException ex) {
                    JOptionPane.showMessageDialog(dialog, "Error deleting template:\n" + ex.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
                loadTemplateNames();
            }
        }
        else if (source == okButton) {
            // Choose mode needs a selection; in manage mode OK just closes the dialog, and show
            // then saves the extension.
            if (chooseMode && selected == null) {
                JOptionPane.showMessageDialog(dialog, "No template selected");
                return;
            }
            okPressed = true;
            dialog.setVisible(false);
        }
        else if (source == cancelButton) {
            dialog.setVisible(false);
        }
    }
}
