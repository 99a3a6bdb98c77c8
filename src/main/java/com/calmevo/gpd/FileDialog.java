/*
 * Shows and edits the attached files of one patient or one treatment in a Swing dialog built from
 * a form file. A show overload picks the owner, clears the other one and points files at that
 * owner's list. init then has the database file manager write each file's contents to its local
 * path, and drops any entry whose path still does not exist. The buttons work on that same list,
 * keeping files and the list model index-aligned, using the index tracked from selection events.
 * The modified flag records changes, and closing through Done or the window's close control saves
 * the owner through the DAO only when it is set.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FileDialog implements ListSelectionListener, ActionListener
{
    private JDialog filesDialog;
    private JLabel headerLabel;
    private JList<String> filesList;
    private DefaultListModel<String> filesListModel;
    private JButton uploadButton;
    private JButton doneButton;
    private JButton deleteButton;
    private JButton showButton;
    private JButton openButton;
    private JFileChooser chooser;
    /**
     * The owner's own list object, not a copy, so uploads and deletions change it in place and
     * checkSaveData persists those changes by saving the owner.
     */
    private List<GpdFile> files;
    /**
     * Last settled selection index, or -1 when nothing is selected; open, delete and show use it
     * as an index into both files and filesListModel, which works only because the two stay in the
     * same order.
     */
    private int selectedRow;
    /**
     * After either show call only one of patient and treatment is non-null, and every private
     * helper below branches on whichever is set.
     */
    private Patient patient;
    private Treatment treatment;
    /**
     * Set by any upload, deletion or pruned entry since the last show, and reset by init.
     */
    private boolean modified;
    private GpdDAO dao;

    /**
     * Any failure while loading or building the form is only logged, leaving the fields not yet
     * assigned null.
     */
    FileDialog(Window owner, GpdDAO dao)
    {
        try {
            var formModel = FormLoader.load("com/calmevo/gpd/FileDialog.jfd");
            var creator = new FormCreator(formModel);
            filesDialog = creator.createDialog(null);
            headerLabel = creator.getLabel("headerLabel");
            filesList = creator.getList("filesList");
            openButton = creator.getButton("openButton");
            deleteButton = creator.getButton("deleteButton");
            showButton = creator.getButton("showButton");
            uploadButton = creator.getButton("uploadButton");
            doneButton = creator.getButton("doneButton");
            filesDialog.setIconImage(GUIUtils.getGpdIcon(0, 0).getImage());
            // A null directory makes the chooser start in the user's default directory.
            chooser = new JFileChooser((String)null);
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            List<JButton> buttons = Arrays.asList(openButton, deleteButton, showButton, uploadButton, doneButton);
            for (JButton button : buttons)
                button.addActionListener(this);
            filesListModel = new DefaultListModel<String>();
            filesList.setModel(filesListModel);
            filesList.addListSelectionListener(this);
            // Hiding keeps the dialog for reuse by later show calls; saving is done by the window
            // listener added next.
            filesDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            filesDialog.addWindowListener(new WindowListener());
            this.dao = dao;
        }
        catch (Exception ex) {
            Utils.logger.log(Level.WARNING, "FileDialog()", ex);
        }
    }

    void setVisible(boolean visible) {
        filesDialog.setVisible(visible);
    }

    /**
     * Switches to a patient's files; treatment is cleared so the helpers take the patient branch.
     */
    void show(Patient newPatient)
    {
        patient = newPatient;
        treatment = null;
        files = newPatient.files;
        headerLabel.setText(Utils.fmt("FILES: %s", patient.name));
        init();
        this.setVisible(true);
    }

    void show(Treatment newTreatment)
    {
        treatment = newTreatment;
        patient = null;
        files = newTreatment.files;
        headerLabel.setText(Utils.fmt("FILES: Treatment %s", Utils.formatDateTime(newTreatment.getTreatmentTime())));
        init();
        this.setVisible(true);
    }

    /**
     * Rebuilds the list model from files in order, removing stale entries through the iterator so
     * files and the model keep matching indexes. Each file is first retrieved from the database to
     * its local path; if the path still does not exist afterwards, the entry is removed and
     * modified is set so the shortened list is saved on close.
     */
    private void init()
    {
        filesList.clearSelection();
        setButtonsEnabled(false);
        modified = false;
        filesListModel.clear();
        ListIterator<GpdFile> iter = files.listIterator(0);
        while (iter.hasNext()) {
            GpdFile f = iter.next();
            boolean exists = true;
            try {
                Path p = getFilePath(f);
                this.retrieveFile(f, p);
                exists = Files.exists(p);
            }
            catch (IOException e) {
                // not known to be gone: the file stays listed
                Utils.logger.log(Level.WARNING, "FileDialog#init", e);
            }
            if (exists) {
                filesListModel.addElement(f.getFilename());
            }
            else {
                iter.remove();
                modified = true;
            }
        }
    }

    private void setButtonsEnabled(boolean enabled)
    {
        openButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        showButton.setEnabled(enabled);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while the selection is still being dragged, acting only once
        // it settles.
        if (e.getValueIsAdjusting()) {
            return;
        }
        selectedRow = filesList.getSelectedIndex();
        // getSelectedIndex gives -1 with no selection, so the per-file buttons are then disabled.
        setButtonsEnabled(selectedRow != -1);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == uploadButton) {
            // Each chosen file is copied into the owner's files directory under its own name,
            // overwriting a same-named file, and then stored in the database.
            int result = chooser.showOpenDialog(filesDialog);
            if (result == JFileChooser.APPROVE_OPTION) {
                try {
                    File[] selected = chooser.getSelectedFiles();
                    for (File f : selected) {
                        GpdFile gFile = new GpdFile(f.getName());
                        Path p = getFilePath(gFile);
                        Files.copy(f.toPath(), p, StandardCopyOption.REPLACE_EXISTING);
                        storeFile(gFile, p);
                        modified = true;
                        // A same-named entry was already overwritten on disk, so it is only
                        // reselected, not added twice: uploading report.pdf twice leaves one
                        // entry.
                        int idx = filesListModel.indexOf(gFile.getFilename());
                        if (idx == -1) {
                            // Add to DB model
                            files.add(gFile);
                            // Add to GUI model
                            filesListModel.addElement(gFile.getFilename());
                            idx = filesListModel.size() - 1;
                        }
                        // Selecting fires valueChanged, which enables the buttons; with several
                        // uploads each selection replaces the last, so the final file ends
                        // selected.
                        filesList.setSelectedIndex(idx);
                    }
                }
                catch (IOException ex) {
                    JOptionPane.showMessageDialog(filesDialog, 
                            "Error uploading selected file(s):\n" + ex.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (source == openButton) {
            try {
                // selectedRow indexes files directly, relying on its alignment with the list
                // model.
                OS.openPath(getFilePath(files.get(selectedRow)));
            }
            catch (IOException ex) {
                JOptionPane.showMessageDialog(filesDialog, 
                        "Error opening selected file:\n" + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        else if (source == deleteButton) {
            try {
                GpdFile f = files.get(selectedRow);
                Path p = getFilePath(f);
                if (JOptionPane.showConfirmDialog(filesDialog, Utils.fmt("Delete file: %s ?", p.getFileName()), "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // Removes the local copy, then the database contents, then the entries at the
                    // same index in both lists, and clears the selection so no stale row stays
                    // selected.
                    Files.deleteIfExists(p);
                    this.deleteFile(f);
                    files.remove(selectedRow);
                    filesListModel.remove(selectedRow);
                    filesList.clearSelection();
                    modified = true;
                }
            }
            catch (IOException ex) {
                JOptionPane.showMessageDialog(filesDialog, 
                        "Error deleting selected file:\n" + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        else if (source == showButton) {
            try {
                // Opens the directory that holds the file rather than the file itself.
                OS.openPath(getFilePath(files.get(selectedRow)).getParent());
            }
            catch (IOException ex) {
                JOptionPane.showMessageDialog(filesDialog, 
                        "Error showing selected file:\n" + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (source == doneButton) {
            close();
        }
    }

    /**
     * Sends the window's close control through close so it saves the same way the Done button
     * does.
     */
    private class WindowListener extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            close();
        }
    }

    private void close()
    {
        // Saving runs before hiding, so a change is persisted even when the dialog is closed from
        // the title bar.
        checkSaveData();
        this.setVisible(false);
    }

    /**
     * getPathForFile also creates the owner's files directory; null is returned only when neither
     * owner is set.
     */
    private Path getFilePath(GpdFile gFile) throws IOException
    {
        if (patient != null)
            return GPD.fileMan.getPathForFile(patient, gFile);
        else if (treatment != null)
            return GPD.fileMan.getPathForFile(treatment, gFile);
        else
            return null;
    }

    /**
     * The store and delete helpers below dispatch the same way, to the patient or treatment method
     * of the database file manager.
     */
    private void retrieveFile(GpdFile f, Path path) throws IOException
    {
        if (patient != null)
            GPD.dbFileMan.retrievePatientFileContents(patient, f, path);
        else if (treatment != null)
            GPD.dbFileMan.retrieveTreatmentFileContents(treatment, f, path);
    }

    private void storeFile(GpdFile f, Path path) throws IOException
    {
        if (patient != null)
            GPD.dbFileMan.storePatientFileContents(patient, f, path);
        else if (treatment != null)
            GPD.dbFileMan.storeTreatmentFileContents(treatment, f, path);
    }

    private void deleteFile(GpdFile f)
    {
        if (patient != null)
            GPD.dbFileMan.deletePatientFileContents(patient, f);
        else if (treatment != null)
            GPD.dbFileMan.deleteTreatmentFileContents(treatment, f);
    }

    private void checkSaveData()
    {
        // A failed save is only reported, and the dialog still hides, with modified left set until
        // the next show resets it.
        if (modified) {
            try {
                if (patient != null)
                    dao.savePatient(patient);
                else if (treatment != null)
                    dao.saveTreatment(treatment);
            }
            catch (IOException e) {
                JOptionPane.showMessageDialog(null, "Error saving file information", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
