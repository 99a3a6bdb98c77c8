/*
 * Each test drives GPD through its option panes from the test thread. serviceCode opens the
 * administration window, queues the button click and types the code through answer. answer waits
 * for a dialog by title, sets its input and value on the event thread and returns the message
 * shown. Any call that opens a modal dialog runs off the test thread, either queued with
 * invokeLater or in a CompletableFuture, so the test can answer it. A future's result is read only
 * after its last dialog is answered.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import com.calmevo.stubs.LicenceServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The service codes of the user administration window, summary re-processing and the database migration prompt
class ServiceUtilsTest {
    @TempDir Path dir;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.tearDown();
    }

    // The message of the option pane showing under that title, answered with that value (and input text)
    static Object answer(String title, Object value, String input) throws Exception {
        // The option pane is the dialog's content. The input is set before the value so it is in
        // place when setting the value closes the dialog.
        JOptionPane pane = (JOptionPane) TestGPD.awaitDialog(title).getContentPane().getComponent(0);
        TestGPD.onEDT(() -> {
            if (input != null)
                pane.setInputValue(input);
            pane.setValue(value);
        });
        return pane.getMessage();
    }

    // Opens the user administration window as the login window does and enters the service code
    static void serviceCode(String code) throws Exception {
        TestGPD.onEDT(() -> GPD.showManageUsersWindow(true));
        JButton button = null;
        // Scans every window for a showing one that holds the service code button, keeping the
        // first found.
        for (Window w : Window.getWindows())
            if (button == null && w.isShowing())
                button = TestGPD.find(w, "serviceCodeButton", JButton.class);
        // Queued because the click opens a modal input dialog, which answer fills in with the
        // code.
        SwingUtilities.invokeLater(button::doClick);
        answer("Input", JOptionPane.OK_OPTION, code);
    }

    static Treatment treatment(String info, String... data) throws Exception {
        // Attached to the guest user's first patient, and saved so it has the treatmentId the
        // checks read back.
        Patient p = GPD.dao.getPatients(GPD.guestUser).get(0);
        Treatment t = DatabaseTest.treatment(p, info, data);
        GPD.dao.saveTreatment(t);
        return t;
    }

    @Test
    void fixSnProgramRewritesNameAndProgramLines() throws Exception {
        String fresh = "THYMATRON(R) SYSTEM IV\nTreatment at  3/14/2026   9:05:30 AM\n"
            + "Program Selected:                     LOW 0.25 X 2\nSet Energy:                                     50%\n";
        Treatment stale = treatment("Treatment at  3/14/2026   9:05:30 AM\nProgram Selected:                         LOW\n"
            + "Set Energy:                                     50%\nProgram Selected:                     LOW 0.25 X 2\n\nnote\n\n"
            + "  -- Imported on 2026-03-15 10:00 --\nProgram Selected:    other", "sample.dat");
        Treatment right = treatment(fresh, "sample.dat");
        Treatment noData = treatment("Program Selected: x\nProgram Selected: y");
        // Only stale and right get sample.dat; noData has no data file and is left unchanged.
        for (Treatment t : new Treatment[] { stale, right })
            Files.copy(Paths.get("src/test/resources/com/calmevo/gpd/sample.dat"), GPD.fileMan.getPathForTreatmentData(t, "sample.dat"));

        serviceCode("FIX-SN-PROGRAM");
        // Only stale changes. Its header is replaced by the text right already holds; the note and
        // the imported section, with its own Program line, are kept after it. right already
        // matches and is not counted.
        assertEquals("1 treatment summaries fixed", answer("Message", JOptionPane.OK_OPTION, null));
        assertEquals(fresh + "\nnote\n\n  -- Imported on 2026-03-15 10:00 --\nProgram Selected:    other",
            GPD.dao.getTreatment(stale.treatmentId).info, "name first, one program line where the first was, imported part kept");
        assertEquals(fresh, GPD.dao.getTreatment(right.treatmentId).info);
        assertEquals(noData.info, GPD.dao.getTreatment(noData.treatmentId).info);
    }

    @Test
    void genKeyRefusedByTheLicenceServerShowsNoKey() throws Exception {
        // Port 0 takes a free port, and the licence URL is pointed at it.
        HttpServer server = LicenceServer.start(0);
        GPD.serverConfig.setProperty("license-server-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/gen-key");
        try {
            serviceCode("GEN-KEY");
            // The prompts come in order: confirm, clinic name, result message.
            answer("Generate Key Online", JOptionPane.YES_OPTION, null);
            answer("Generate Key Online", JOptionPane.OK_OPTION, "Clinic A");
            assertEquals("The license server refused to generate a key:\nThis license is not authorized to generate more keys.",
                answer("Generate Key Online", JOptionPane.OK_OPTION, null), "the refusal said, no key shown");
        } finally {
            server.stop(0);
        }
        // After stop nothing listens on that port, so the same three steps report an unreachable
        // server.
        serviceCode("GEN-KEY");
        answer("Generate Key Online", JOptionPane.YES_OPTION, null);
        answer("Generate Key Online", JOptionPane.OK_OPTION, "Clinic A");
        assertTrue(answer("Generate Key Online", JOptionPane.OK_OPTION, null).toString().startsWith("Could not contact the license server"),
            "an unreachable server is reported");
    }

    @Test
    void unknownServiceCode() throws Exception {
        serviceCode("NO-SUCH-CODE");
        assertEquals("Unknown service code", answer("Message", JOptionPane.OK_OPTION, null));
    }

    @Test
    void processSummaryFieldsRewritesEverySummary() throws Exception {
        // One rule, a regular expression anchored at the line start, renames the program line.
        // ascii_summary_text turns µV² into uV^2. The Impedance line gains a colon and keeps the
        // value in its column, with 12 spaces becoming 11.
        Files.write(GPD.summaryReplacementsPath, "^Program Selected: -> Program:\n".getBytes());
        GPD.prefs.setProperty("perform_summary_replacements", "true");
        GPD.prefs.setProperty("ascii_summary_text", "true");
        Treatment t = treatment("Program Selected: LOW\nImpedance" + " ".repeat(12) + "1870\n\nPeak \u00b5V\u00b2 8\nnote");
        Treatment plain = treatment("(no summary data)");

        // The return value is the number of summaries changed: only t, since "(no summary data)"
        // is left as it is.
        assertEquals(1, ServiceUtils.processSummaryFields(GPD.dao));
        assertEquals("Program: LOW\nImpedance:" + " ".repeat(11) + "1870\n\nPeak uV^2 8\nnote", GPD.dao.getTreatment(t.treatmentId).info);
        assertEquals("(no summary data)", GPD.dao.getTreatment(plain.treatmentId).info);

        GPD.prefs.setProperty("perform_summary_replacements", "false");
        t = treatment("Program Selected: LOW");
        // With replacements off, even a summary the rule would match is not counted.
        assertEquals(0, ServiceUtils.processSummaryFields(GPD.dao), "replacements off: none applied");
    }

    @Test
    void migratePromptOnAJdbmDatabase() throws Exception {
        Path dbDir = GPD.directoryPaths.get("database-dir");
        JdbmDAO jdao = new JdbmDAO();
        // A JDBM database holding one user is made in GPD's database folder, where migrateDB looks
        // for it.
        jdao.openDB(dbDir.resolve("GPD.jdbm").toString());
        jdao.saveUser(new User("old", ""));
        jdao.closeDB();
        Method migrateDB = GPD.class.getDeclaredMethod("migrateDB");
        // migrateDB is private, so it is reached by reflection.
        migrateDB.setAccessible(true);

        // Runs off the test thread because migrateDB waits on the Migrate Database prompt.
        // Choosing Exit returns false and leaves the JDBM file in place.
        CompletableFuture<Object> exit = CompletableFuture.supplyAsync(() -> invoke(migrateDB));
        answer("Migrate Database", "Exit", null);
        assertEquals(false, exit.get());
        assertTrue(Files.exists(dbDir.resolve("GPD.jdbm.dbf.0")));

        CompletableFuture<Object> migrate = CompletableFuture.supplyAsync(() -> invoke(migrateDB));
        answer("Migrate Database", "Migrate", null);
        assertEquals("Database migration complete.", answer("Message", JOptionPane.OK_OPTION, null));
        assertEquals(true, migrate.get());
        assertNotNull(GPD.dao.getUser("old"));
        assertFalse(Files.exists(dbDir.resolve("GPD.jdbm.dbf.0")));

        jdao.openDB(dbDir.resolve("GPD.jdbm").toString());
        jdao.closeDB();
        // The JDBM database is made again, and a non-empty GPD.jdbm.old directory is placed beside
        // it before this migration, which must then report failure.
        Files.writeString(Files.createDirectory(dbDir.resolve("GPD.jdbm.old")).resolve("note"), "not deleted");
        // The exit status is recorded instead of ending the JVM.
        TestGPD.trapExit();
        try {
            CompletableFuture<Object> failed = CompletableFuture.supplyAsync(() -> invoke(migrateDB));
            answer("Migrate Database", "Migrate", null);
            assertTrue(answer("Migration Error", JOptionPane.OK_OPTION, null).toString().startsWith("Database migration failed:"));
            assertEquals(false, failed.get());
            assertEquals(1, TestGPD.exitStatus, "GPD ends, as when Exit is chosen");
            assertNull(TestGPD.showingDialog("Migrating"), "the wait dialog is gone");
        } finally {
            TestGPD.allowExit();
        }
    }

    /**
     * Wraps reflective exceptions so the call fits the Supplier that supplyAsync takes.
     */
    private static Object invoke(Method m) {
        try {
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
