/*
 * Tests the login window by opening it with GPD.showLoginWindow on the event thread, then driving
 * its user combo box, password field and buttons. setUp creates a fresh home and a user "nurse"
 * with a password. Results are checked by finding showing frames by title and by reading GPD
 * fields and preferences, because logging in only opens other windows. Button clicks are queued
 * with invokeLater, since a refused password opens a modal message that TestGPD.answer dismisses.
 * The boot-error test swaps GPD.dao and traps System.exit, and puts both back in a finally block.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The login window, opened as GPD opens it at start, on logout and on closing user administration
class LoginFrameTest {
    /**
     * Home folder for TestGPD.setUp.
     */
    @TempDir Path home;
    /**
     * Set by open(); the helpers below read it, so every test calls open() first.
     */
    private JFrame login;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(home);
        GPD.createUser("nurse", "pw", GPD.dao);
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    // The showing frame of that title
    static JFrame frame(String title) {
        // Checks every window the JVM knows of; a hidden frame with the same title doesn't count,
        // so a null result means no such window is showing.
        for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle()))
                return (JFrame) w;
        return null;
    }

    private void open() throws Exception {
        // onEDT returns only after showLoginWindow has run, so the frame can be looked up at once.
        TestGPD.onEDT(GPD::showLoginWindow);
        login = frame("GPD Login");
        assertNotNull(login);
    }

    /**
     * JComboBox.class is a raw type, so the cast to JComboBox<String> is unchecked.
     */
    @SuppressWarnings("unchecked")
    private JComboBox<String> users() {
        return TestGPD.find(login, "userComboBox", JComboBox.class);
    }

    private void enter(String user, String password) throws Exception {
        // Both fields are set in one event-thread task, so no other event runs between them.
        TestGPD.onEDT(() -> {
            users().setSelectedItem(user);
            TestGPD.find(login, "passwordField", JPasswordField.class).setText(password);
        });
    }

    private void click(String name) throws Exception {
        // Not onEDT: the click may open a modal dialog, and waiting on it would block until
        // someone answers.
        SwingUtilities.invokeLater(() -> TestGPD.find(login, name, JButton.class).doClick());
    }

    @Test
    void logInAsUserThenBackAfterLogoutWithTheUserRememberedAndNewUsersListed() throws Exception {
        open();
        enter("nurse", "pw");
        click("loginButton");
        // Runs after the login's own events on the event thread, so the new frame and the hidden
        // login window can be seen.
        TestGPD.onEDT(() -> {
            assertNotNull(frame("USER: nurse - Patient List"));
            assertFalse(login.isVisible());
        });
        assertEquals("nurse", GPD.prefs.getProperty("lastuser"));

        GPD.createUser("doctor", "", GPD.dao);
        // Opening again must rebuild the list, so the user created after the first opening shows
        // up in the count of 3.
        open(); // as PatientList's logout does
        TestGPD.onEDT(() -> {
            assertEquals("nurse", users().getSelectedItem());
            assertEquals(3, users().getItemCount());
            // The password is not kept across openings, while the selected user is.
            assertEquals("", new String(TestGPD.find(login, "passwordField", JPasswordField.class).getPassword()));
        });
    }

    @Test
    void wrongPasswordRefused() throws Exception {
        open();
        enter("nurse", "wrong");
        click("loginButton");
        TestGPD.answer("Login", "OK");
        TestGPD.onEDT(() -> {
            assertTrue(login.isVisible());
            assertNull(GPD.patientWindow);
        });
        assertNull(GPD.prefs.getProperty("lastuser"));

        // A user whose password was stored as an unsalted MD5 hash can still log in.
        GPD.dao.saveUser(new User("nurse", Utils.hashStringMD5("old"))); // as stored before salted hashes
        enter("nurse", "old");
        click("loginButton");
        TestGPD.onEDT(() -> assertNotNull(frame("USER: nurse - Patient List")));
    }

    @Test
    void logInAsGuest() throws Exception {
        open();
        click("guestButton");
        TestGPD.onEDT(() -> assertNotNull(frame("USER: guest - Patient List")));
    }

    @Test
    void userAdminOnlyWithTheAdminPassword() throws Exception {
        GPD.dao.setAdminPassword("secret");
        open();
        enter("nurse", "pw");
        click("adminButton");
        TestGPD.answer("User Admin", "OK");
        // The user's own password is not the admin password, so no admin window opens.
        TestGPD.onEDT(() -> assertNull(GPD.adminWindow));

        // Admin access checks only the password field against the admin password, whichever user
        // is selected.
        enter("nurse", "secret");
        click("adminButton");
        TestGPD.onEDT(() -> {
            assertNotNull(frame("GPD User Administration"));
            assertFalse(login.isVisible());
        });
    }

    @Test
    void bootErrorShownWithOnlyExitWhichShutsDown() throws Exception {
        // The open DAO is kept so the finally block can restore it, because the following tests
        // need it.
        GpdDAO opened = GPD.dao;
        GPD.dao = null;
        GPD.bootupError = "ERROR OPENING DATABASE:\n\nlocked";
        // trapExit makes System.exit throw SecurityException and records the status in
        // TestGPD.exitStatus.
        TestGPD.trapExit();
        try {
            open();
            TestGPD.onEDT(() -> {
                JTextArea error = TestGPD.find(login, "errorArea", JTextArea.class);
                assertTrue(error.isShowing());
                assertEquals(GPD.bootupError, error.getText());
                for (String name : new String[] {"loginButton", "guestButton", "adminButton"})
                    assertFalse(TestGPD.find(login, name, JButton.class).isEnabled(), name);
            });
            assertThrows(SecurityException.class, () -> TestGPD.onEDT(() -> TestGPD.find(login, "exitButton", JButton.class).doClick()));
            assertEquals(1, TestGPD.exitStatus);
            // Cleared so the next assertion proves the window-closing path exits too, and is not
            // reading the value left from the first exit.
            TestGPD.exitStatus = null;
            assertThrows(SecurityException.class, () -> TestGPD.onEDT(() -> login.dispatchEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSING))));
            assertEquals(1, TestGPD.exitStatus);
        } finally {
            TestGPD.allowExit();
            GPD.dao = opened;
            GPD.bootupError = null;
        }
    }
}
