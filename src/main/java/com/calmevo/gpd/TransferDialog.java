/*
 * Builds a Swing dialog from a form definition and uses it to move every patient owned by one user
 * to another user picked from a list. init must run before the dialog is shown: it records the
 * source username, sets the label text and fills the list with every other username in sorted
 * order. On Proceed, actionPerformed asks for confirmation, then, inside one DAO batch, reassigns
 * each ordinary patient and moves the treatments of any patient named "--ANONYMOUS--" into a newly
 * created patient for the target user. Cancel and a successful transfer both hide the dialog and
 * bring back the user management window.
 */
package com.calmevo.gpd;

import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

class TransferDialog implements ActionListener {
    private JDialog transferDialog;
    private JLabel userLabel;
    private JList<String> userList;
    private DefaultListModel<String> userListModel;
    private JButton proceedButton;
    private JButton cancelButton;
    private GpdDAO dao;
    private String fromUsername;

    /**
     * Any exception while loading the form or looking up its components is only logged, so fields
     * not reached before the failure stay null.
     */
    TransferDialog(Window owner, GpdDAO dao) {
        try {
            FormModel formModel = FormLoader.load("com/calmevo/gpd/TransferDialog.jfd");
            FormCreator creator = new FormCreator(formModel);
            transferDialog = creator.createDialog(owner);
            userLabel = creator.getLabel("userLabel");
            userList = creator.getList("userList");
            proceedButton = creator.getButton("proceedButton");
            cancelButton = creator.getButton("cancelButton");

            userListModel = new DefaultListModel<>();
            userList.setModel(userListModel);

            proceedButton.addActionListener(this);
            cancelButton.addActionListener(this);
            // Hiding instead of disposing keeps this one instance reusable, so it can be shown
            // again after another init call.
            transferDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.dao = dao;
        }
        catch (Exception ex) {
            Utils.logger.log(Level.WARNING, "TransferDialog()", ex);
        }
    }

    void setVisible(boolean v) {
        transferDialog.setVisible(v);
        if (v) transferDialog.toFront();
    }

    /**
     * Sets the source user that populateUserList leaves out and that the Proceed handler transfers
     * from, so it must run before the dialog is used.
     */
    void init(String username) {
        fromUsername = username;
        userLabel.setText(Utils.fmt("Transfer Patients from %s to:", username));
        populateUserList();
        // With no selection, Proceed only reports "No user selected" until a target is picked.
        userList.clearSelection();
    }

    private void populateUserList() {
        userListModel.clear();
        // The DAO's usernames are copied into a new list before sorting, so the sort does not
        // reorder the list the DAO returned.
        List<String> usernames = new ArrayList<>(dao.getUsernames());
        Collections.sort(usernames);
        for (String name : usernames) {
            if (!name.equals(fromUsername)) {
                userListModel.addElement(name);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == cancelButton) {
            transferDialog.setVisible(false);
            GPD.showManageUsersWindow(false);
        }
        else if (source == proceedButton) {
            String toUsername = userList.getSelectedValue();
            if (toUsername == null) {
                JOptionPane.showMessageDialog(transferDialog, "No user selected");
                return;
            }

            int res = JOptionPane.showConfirmDialog(transferDialog, Utils.fmt(
                "Transfer all patients from %s to %s?", fromUsername, toUsername),
                "Confirm", JOptionPane.OK_CANCEL_OPTION);
            if (res != JOptionPane.OK_OPTION) {
                return;
            }

            User u1 = dao.getUser(fromUsername);
            User u2 = dao.getUser(toUsername);
            try {
                // The saves and treatment moves up to endBatchOperation run as one batch; an
                // IOException from any of them stops the loop and shows an error, leaving the
                // dialog open.
                dao.beginBatchOperation();

                List<Patient> patients = dao.getPatients(u1);
                for (Patient p1 : patients) {
                    // The match is exact, so only a patient named exactly "--ANONYMOUS--" gets the
                    // new-patient treatment.
                    if (p1.name.equals("--ANONYMOUS--")) {
                        // Don't overwrite previous anonymous patients for the target user.
                        // Instead, create a new anonymous patient containing all treatments
                        // transferred from the source user. NOTE that in this case the new,
                        // target user's anonymous patient will have a unique name indicating
                        // that it was transferred from the source user.
                        Patient p2 = new Patient(u2);
                        // Example: moving from user "lab1" creates a target patient named
                        // "Anonymous (lab1)" with info "Transferred from user "lab1"".
                        p2.name = Utils.fmt("Anonymous (%s)", fromUsername);
                        p2.info = Utils.fmt("Transferred from user \"%s\"", fromUsername);
                        dao.savePatient(p2);
                        dao.transferTreatments(p1, p2);
                    }
                    else {
                        // Ordinary patients move in place: only the owner username changes before
                        // saving, so the patient keeps its own record and treatments.
                        p1.username = toUsername;
                        dao.savePatient(p1);
                    }
                }
                dao.endBatchOperation();
                JOptionPane.showMessageDialog(transferDialog, "Patients transferred.");
                transferDialog.setVisible(false);
                GPD.showManageUsersWindow(false);
            }
            catch (IOException e1) {
                JOptionPane.showMessageDialog(transferDialog, "Database error: couldn't transfer patients", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
