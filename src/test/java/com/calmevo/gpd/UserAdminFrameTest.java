/*
 * Tests the user administration window by driving it as a user would: each test starts from its
 * own temporary home folder with a "nurse" user, opens the window on the event thread and finds it
 * by its title. Clicks are queued rather than waited for, because they may open modal dialogs; the
 * test thread then waits for each dialog by its title and answers it. Each outcome is checked in
 * the window's list and again through GPD.dao.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// User administration (and its transfer dialog), opened as the login window opens it
class UserAdminFrameTest {
    /**
     * A new folder for each test, passed to TestGPD.setUp before any user is created.
     */
    @TempDir Path home;
    private JFrame admin;
    private User nurse;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(home);
        nurse = GPD.createUser("nurse", "pw", GPD.dao);
        TestGPD.onEDT(() -> GPD.showManageUsersWindow(true));
        admin = LoginFrameTest.frame("GPD User Administration");
        assertNotNull(admin);
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    @SuppressWarnings("unchecked")
    private JList<String> users() {
        return TestGPD.find(admin, "userList", JList.class);
    }

    // Selects a user and clicks a button, later: the job may open a modal dialog
    private void click(String user, String button) throws Exception {
        // The selection is made and waited for on the event thread; a null user selects nothing.
        TestGPD.onEDT(() -> users().setSelectedValue(user, false));
        // Only queued, because doClick can block inside a modal dialog that this thread must then
        // answer.
        SwingUtilities.invokeLater(() -> TestGPD.find(admin, button, JButton.class).doClick());
    }

    // Answers JOptionPane.showInputDialog
    private static void input(String text) throws Exception {
        // "Input" is JOptionPane's default title for showInputDialog.
        JDialog d = TestGPD.awaitDialog("Input");
        TestGPD.onEDT(() -> {
            TestGPD.find(d, "OptionPane.textField", JTextField.class).setText(text);
            TestGPD.button(d, "OK").doClick();
        });
    }

    private static List<String> patientNames(String user) {
        // Sorted, so the assertions don't depend on the order in which the DAO returns patients.
        return GPD.dao.getPatients(GPD.dao.getUser(user)).stream().map(p -> p.name).sorted().collect(Collectors.toList());
    }

    @Test
    void createUserLowerCasedAndNotTwice() throws Exception {
        click(null, "newUserButton");
        input("Doctor");
        TestGPD.answer("Message", "OK");
        // "Doctor" was typed, but the list holds and selects it lowercased.
        TestGPD.onEDT(() -> assertEquals("doctor", users().getSelectedValue()));
        // A new user's stored hash is the MD5 of the empty string, unlike the salted hashes that
        // password changes store.
        assertEquals(Utils.hashStringMD5(""), GPD.dao.getUser("doctor").passwordHash);
        assertEquals(List.of(GPD.ANONYMOUS_PATIENT_NAME), patientNames("doctor"));

        // "doctor" matches the existing "doctor" after lowercasing, so the name is refused as
        // already taken.
        click(null, "newUserButton");
        input("doctor");
        TestGPD.answer("User Exists", "OK");
    }

    @Test
    void deleteUserWithAllData() throws Exception {
        Patient p = new Patient(nurse);
        p.name = "Bob";
        GPD.dao.savePatient(p);
        Treatment t = new Treatment(p);
        t.setTreatmentTime(new LocalDateTime(2026, 3, 4, 10, 30));
        GPD.dao.saveTreatment(t);

        click("nurse", "deleteUserButton");
        TestGPD.answer("Confirm Delete", "Yes");
        // Only "guest" is left, so the nurse's list entry is gone along with her patients and
        // treatments.
        TestGPD.onEDT(() -> assertEquals(List.of("guest"), List.of(((DefaultListModel<String>) users().getModel()).toArray())));
        assertNull(GPD.dao.getUser("nurse"));
        assertNull(GPD.dao.getPatient(p.patientId));
        assertNull(GPD.dao.getTreatment(t.treatmentId));
    }

    @Test
    void guestCannotBeDeletedOrAltered() throws Exception {
        click("guest", "deleteUserButton");
        TestGPD.answer("Message", "OK");
        click("guest", "changeUserPasswordButton");
        TestGPD.answer("Message", "OK");
        // Both refusals leave guest's empty password hash unchanged.
        assertEquals("", GPD.dao.getUser("guest").passwordHash);
    }

    @Test
    void changeUserPassword() throws Exception {
        click("nurse", "changeUserPasswordButton");
        input("new");
        TestGPD.answer("Message", "OK");
        String hash = GPD.dao.getUser("nurse").passwordHash;
        // The new password must match and a different one must not, so a hash that accepts
        // anything fails.
        assertTrue(Utils.checkPassword("new", hash) && !Utils.checkPassword("old", hash));
        assertNotEquals(Utils.hashStringMD5("new"), hash, "a salted hash, not MD5");
    }

    @Test
    void transferAllPatientsToAnotherUser() throws Exception {
        GPD.createUser("doctor", "", GPD.dao);
        Patient p = new Patient(nurse);
        p.name = "Bob";
        GPD.dao.savePatient(p);
        // The treatment is attached to the nurse's anonymous patient rather than Bob, so the
        // transfer has to move it as well.
        Treatment t = new Treatment(GPD.dao.getPatients(nurse).stream().filter(q -> q.name.equals(GPD.ANONYMOUS_PATIENT_NAME)).findFirst().get());
        t.setTreatmentTime(new LocalDateTime(2026, 3, 4, 10, 30));
        GPD.dao.saveTreatment(t);
        // Opened again after "doctor" is created, so the window's list can show that user.
        TestGPD.onEDT(() -> GPD.showManageUsersWindow(true));

        click("nurse", "transferPatientsButton");
        JDialog d = TestGPD.awaitDialog("Transfer Patients");
        // The selection and the proceed click are queued together, because proceed opens a
        // confirmation dialog.
        SwingUtilities.invokeLater(() -> {
            TestGPD.find(d, "userList", JList.class).setSelectedValue("doctor", false);
            TestGPD.find(d, "proceedButton", JButton.class).doClick();
        });
        TestGPD.answer("Confirm", "OK");
        TestGPD.answer("Message", "OK");
        TestGPD.onEDT(() -> assertFalse(d.isVisible()));

        assertEquals(List.of(GPD.ANONYMOUS_PATIENT_NAME), patientNames("nurse")); // its treatments moved to "Anonymous (nurse)"
        // Doctor keeps its own anonymous patient and gains Bob plus "Anonymous (nurse)", while
        // nurse is left with only an anonymous patient.
        assertEquals(List.of(GPD.ANONYMOUS_PATIENT_NAME, "Anonymous (nurse)", "Bob"), patientNames("doctor"));
        // The treatment t now belongs to "Anonymous (nurse)", not to either user's plain anonymous
        // patient.
        assertEquals("Anonymous (nurse)", GPD.dao.getPatient(GPD.dao.getTreatment(t.treatmentId).parentPatientId).name);
    }

    @Test
    void setAndClearAdminPassword() throws Exception {
        TestGPD.onEDT(() -> TestGPD.find(admin, "adminPasswordField", JTextField.class).setText("secret"));
        click(null, "changeAdminPasswordButton");
        TestGPD.answer("Confirm", "Yes");
        TestGPD.answer("Message", "OK");
        assertTrue(Utils.checkPassword("secret", GPD.dao.getAdminPasswordHash()));
        assertNotEquals(Utils.hashStringMD5("secret"), GPD.dao.getAdminPasswordHash(), "a salted hash, not MD5");

        // An empty field followed by the same confirmation clears the stored admin hash to "".
        TestGPD.onEDT(() -> TestGPD.find(admin, "adminPasswordField", JTextField.class).setText(""));
        click(null, "changeAdminPasswordButton");
        TestGPD.answer("Confirm", "Yes");
        TestGPD.answer("Message", "OK");
        assertEquals("", GPD.dao.getAdminPasswordHash());
    }

    @Test
    void closeReturnsToLogin() throws Exception {
        // Closing the window hides it and brings back the login frame.
        click(null, "closeButton");
        TestGPD.onEDT(() -> {
            assertFalse(admin.isVisible());
            assertNotNull(LoginFrameTest.frame("GPD Login"));
        });
    }
}
