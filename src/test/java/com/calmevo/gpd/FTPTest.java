package com.calmevo.gpd;

import static com.calmevo.gpd.PreferencesDialogTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Online preference storage: the FTP server of server.prefs played by Apache FtpServer on 127.0.0.1
class FTPTest {
    /**
     * Home folder handed to PreferencesDialogTest.setUp.
     */
    @TempDir
    Path home;
    /**
     * The FTP user's home; the application's gpd-prefs tree is created here, so tests read uploads
     * straight from disk.
     */
    @TempDir
    Path serverRoot;
    FtpServer server;

    @BeforeEach
    void setUp() throws Exception {
        PreferencesDialogTest.setUp(home);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the operating system choose a free port, so parallel runs don't collide; the
        // real port is only known once the server is bound.
        listener.setPort(0);
        // The listener is created here and kept in a variable, because its getPort() is read after
        // start() to learn the chosen port.
        Listener l = listener.createListener();
        factory.addListener("default", l);
        BaseUser user = new BaseUser();
        user.setName(GPD.serverConfig.getProperty("ftp-user"));
        user.setPassword(GPD.serverConfig.getProperty("ftp-password"));
        user.setHomeDirectory(serverRoot.toString());
        // Without WritePermission the user could only read, and folder creation, upload and delete
        // would all be refused.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // Only after start() does getPort() return the bound port rather than 0; the application's
        // FTP client connects using ftp-port.
        GPD.serverConfig.setProperty("ftp-port", Integer.toString(l.getPort()));
    }

    @AfterEach
    void tearDown() throws Exception {
        // Tests that already stopped the server also pass through here.
        server.stop();
        close();
    }

    @Test
    void onlineSetupMakesTheCodeFolders() throws Exception {
        ServiceUtilsTest.serviceCode("ONLINE-SETUP");
        assertEquals("Setup of online storage succeeded!", answer("Message", JOptionPane.OK_OPTION));
        for (char c : "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray())
            assertTrue(Files.isDirectory(serverRoot.resolve("gpd-prefs/" + c)), "" + c);
        // A second setup must also succeed when every folder already exists, so existing folders
        // are not treated as an error.
        ServiceUtilsTest.serviceCode("ONLINE-SETUP");
        assertEquals("Setup of online storage succeeded!", answer("Message", JOptionPane.OK_OPTION), "again, with the folders there");
        server.stop();
        ServiceUtilsTest.serviceCode("ONLINE-SETUP");
        assertEquals("Setup of online storage failed.", answer("Message", JOptionPane.OK_OPTION), "no server");
        assertNull(TestGPD.showingDialog("Setup Online Storage"), "the wait dialog is gone");
    }

    @Test
    void uploadOverwriteAndDeleteOnline() throws Exception {
        // Creates the folders directly, without the service code, passing the wait dialog that
        // setupOnlineStorage expects and hiding it afterwards.
        FTP.setupOnlineStorage(GUIUtils.showWaitDialog("Setup", ""));
        GUIUtils.hideWaitDialog();
        open();
        click("uploadMenuItem");
        JDialog d = TestGPD.awaitDialog("Save Preferences Online");
        // Queued with invokeLater because the click opens modal dialogs that would block a
        // synchronous call; answer then waits for each dialog and dismisses it.
        SwingUtilities.invokeLater(TestGPD.find(d, "uploadButton2", JButton.class)::doClick);
        answer("Save Configuration Online", JOptionPane.YES_OPTION);
        assertEquals("Preferences successfully uploaded.", answer("Message", JOptionPane.OK_OPTION));
        String code = TestGPD.find(d, "codeArea2", JTextField.class).getText();
        assertTrue(FTP.isValidOnlineCode(code), code);
        // Remote layout: gpd-prefs/<first character>/<code>.zip.
        Path remote = serverRoot.resolve("gpd-prefs/" + code.charAt(0) + "/" + code + ".zip");
        assertEquals("11", zipPrefs(remote).getProperty("chart_font_size"));

        // Uploading again while codeArea2 already holds a code asks to overwrite instead of
        // issuing a new code, so the same file gets the new value 12.
        GPD.prefs.setProperty("chart_font_size", "12");
        SwingUtilities.invokeLater(TestGPD.find(d, "uploadButton2", JButton.class)::doClick);
        answer("Overwrite Saved Configuration", JOptionPane.YES_OPTION);
        answer("Message", JOptionPane.OK_OPTION);
        assertEquals(code, TestGPD.find(d, "codeArea2", JTextField.class).getText(), "same code");
        assertEquals("12", zipPrefs(remote).getProperty("chart_font_size"));
        // Only the slot that holds a code offers Delete.
        assertTrue(TestGPD.find(d, "deleteButton2", JButton.class).isEnabled());
        assertFalse(TestGPD.find(d, "deleteButton1", JButton.class).isEnabled());
        TestGPD.onEDT(() -> TestGPD.find(d, "closeButton", JButton.class).doClick());
        // The empty task runs after the events queued by closing, so network-codes has been
        // written before it is read.
        TestGPD.onEDT(() -> { });
        assertEquals("," + code + ",", GPD.prefs.getProperty("network-codes"));

        click("uploadMenuItem");
        TestGPD.awaitDialog("Save Preferences Online");
        // The dialog object found earlier is reused when the dialog is shown again, and its code
        // field is filled in again from network-codes.
        assertEquals(code, TestGPD.find(d, "codeArea2", JTextField.class).getText(), "the codes are kept");
        SwingUtilities.invokeLater(TestGPD.find(d, "deleteButton2", JButton.class)::doClick);
        answer("Delete Saved Configuration", JOptionPane.OK_OPTION);
        assertEquals("Preferences successfully deleted.", answer("Message", JOptionPane.OK_OPTION));
        assertFalse(Files.exists(remote));
        TestGPD.onEDT(() -> TestGPD.find(d, "closeButton", JButton.class).doClick());
        TestGPD.onEDT(() -> { });
        // After the delete the code is gone, but the commas stay: ",<code>," becomes ",,".
        assertEquals(",,", GPD.prefs.getProperty("network-codes"));
        close("cancelButton");
    }

    @Test
    void importByOnlineCode() throws Exception {
        bundle(Files.createDirectories(serverRoot.resolve("gpd-prefs/W")).resolve("WXYZ23.zip"), "chart_font_size=15\n");
        open();
        click("codeMenuItem");
        answer("Import Online Configuration", JOptionPane.YES_OPTION);
        ServiceUtilsTest.answer("Input", JOptionPane.OK_OPTION, "wxyz23");
        assertEquals("Preferences imported successfully", answer("Message", JOptionPane.OK_OPTION));
        assertEquals("15", GPD.prefs.getProperty("chart_font_size"));
        assertEquals("WARD:\n", new String(Files.readAllBytes(GPD.patientTemplatePath)));
        // The zip is downloaded into temp-dir and removed once it has been imported.
        assertFalse(Files.exists(GPD.directoryPaths.get("temp-dir").resolve("WXYZ23.zip")), "the download is removed");
        close("cancelButton");
    }

    @Test
    void onlineCodesRefusedMissingOrUnreachable() throws Exception {
        open();
        // Cases: a code containing 0 and O, which are outside the alphabet; a code one character
        // short; and a well-formed code with no zip on the server. The expected text also decides
        // which dialog title to wait for.
        for (String[] c : new String[][] {
            {"WXYZ0O", "That online code is invalid."},
            {"WXYZ2", "That online code is invalid."},
            {"WXYZ23", "Online preferences for that code were not present"}}) {
            click("codeMenuItem");
            answer("Import Online Configuration", JOptionPane.YES_OPTION);
            ServiceUtilsTest.answer("Input", JOptionPane.OK_OPTION, c[0]);
            assertEquals(c[1], answer(c[1].startsWith("That") ? "Message" : "Online Preferences Not Found", JOptionPane.OK_OPTION));
        }
        // A wrong password makes the server refuse the login, and the error shown must include its
        // 530 reply.
        GPD.serverConfig.setProperty("ftp-password", "wrong");
        click("codeMenuItem");
        answer("Import Online Configuration", JOptionPane.YES_OPTION);
        ServiceUtilsTest.answer("Input", JOptionPane.OK_OPTION, "WXYZ23");
        assertTrue(answer("Download Error", JOptionPane.OK_OPTION).toString().contains("FTP login refused: 530"), "the server's reply");
        // With no server at all, the error shown is only the generic download error.
        server.stop();
        click("codeMenuItem");
        answer("Import Online Configuration", JOptionPane.YES_OPTION);
        ServiceUtilsTest.answer("Input", JOptionPane.OK_OPTION, "WXYZ23");
        assertTrue(answer("Download Error", JOptionPane.OK_OPTION).toString().startsWith("Error downloading settings"));
        close("cancelButton");
    }

    // What the upload's retry loop rests on: a taken code is seen as taken, every time, and a new one
    // goes where the last free one was looked for
    @Test
    void aTakenCodeIsSeenAndTheNextOneUsed() throws Exception {
        // W holds a taken code. A is an existing folder with no file in it, so AAAAAA counts as
        // free.
        bundle(Files.createDirectories(serverRoot.resolve("gpd-prefs/W")).resolve("WXYZ23.zip"), "");
        Files.createDirectories(serverRoot.resolve("gpd-prefs/A"));
        Path local = bundle(home.resolve("AAAAAA.zip"), "");
        // Uses FTP directly: connect() must come before remotePathExists and uploadFile, and
        // disconnect() comes after them.
        FTP ftp = new FTP(GPD.serverConfig);
        ftp.connect();
        assertTrue(ftp.remotePathExists(FTP.getDirForCode("WXYZ23").resolve("WXYZ23.zip")));
        assertTrue(ftp.remotePathExists(FTP.getDirForCode("WXYZ23").resolve("WXYZ23.zip")), "again");
        assertFalse(ftp.remotePathExists(FTP.getDirForCode("AAAAAA").resolve("AAAAAA.zip")));
        // Only the local file is given; it lands in gpd-prefs/A, the folder chosen from its name
        // AAAAAA by the same rule getDirForCode applies.
        ftp.uploadFile(local, null);
        ftp.disconnect();
        assertTrue(Files.exists(serverRoot.resolve("gpd-prefs/A/AAAAAA.zip")));
    }
}
