/*
 * Checks what GPD.shutdown leaves behind, and that the DELETE-LICENSE code ends GPD. setUp traps
 * exit so that System.exit records TestGPD.exitStatus and throws instead of stopping the JVM;
 * tearDown allows exit again before the common teardown. Each test reopens gpd-db after the
 * shutdown, and the checks that read the database come after that.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// GPD.shutdown, its System.exit trapped by a SecurityManager (allowed on JDK 17; later JDKs need -Djava.security.manager=allow)
class ShutdownTest {
    @TempDir Path dir;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        TestGPD.trapExit();
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.allowExit();
        // ServiceUtilsTest.tearDown only calls TestGPD.tearDown, so a new instance serves.
        new ServiceUtilsTest().tearDown();
    }

    // Shuts down from the event thread, as the Exit menu item and the login window do; the database opened again after
    void shutdown() throws Exception {
        // The trapped System.exit surfaces as a SecurityException thrown out of the event-thread
        // task.
        assertThrows(SecurityException.class, () -> TestGPD.onEDT(() -> GPD.shutdown(true)));
        GPD.dao.openDB("gpd-db");
    }

    @Test
    void shutdownBacksUpKeepingNumBackupsSavesPrefsAndEmptiesTempFolders() throws Exception {
        Path backups = GPD.directoryPaths.get("backup-dir");
        // With two older backups and num-backups set to 2, the backup made at shutdown pushes the
        // oldest one out.
        GPD.config.setProperty("num-backups", "2");
        Files.createFile(backups.resolve("db-backup-2020-01-01_10_00.zip"));
        Files.createFile(backups.resolve("db-backup-2020-01-02_10_00.zip"));
        Files.createFile(GPD.directoryPaths.get("temp-dir").resolve("x.tmp"));
        Files.createDirectories(GPD.directoryPaths.get("printout-dir").resolve("job")).resolve("p.txt").toFile().createNewFile();
        GPD.prefs.setProperty("last_user", "nurse");

        shutdown();
        assertEquals(0, TestGPD.exitStatus);
        List<String> kept = TestGPD.names(backups);
        assertEquals(2, kept.size(), "backups beyond num-backups removed: " + kept);
        // The newer of the old backups is first, and the one made at shutdown is second.
        assertEquals("db-backup-2020-01-02_10_00.zip", kept.get(0));
        try (ZipFile zip = new ZipFile(backups.resolve(kept.get(1)).toFile())) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("gpd-db")),
                "the database files zipped");
        }
        assertTrue(new String(Files.readAllBytes(GPD.prefsPath)).contains("last_user=nurse"));
        assertEquals(List.of(), TestGPD.names(GPD.directoryPaths.get("temp-dir")));
        assertEquals(List.of(), TestGPD.names(GPD.directoryPaths.get("printout-dir")));
        assertNotNull(GPD.dao.getUser(GPD.GUEST_USERNAME), "the defragmented database opens");
    }

    @Test
    void deleteLicenseServiceCodeDeletesTheFileAndShutsDown() throws Exception {
        Files.write(GPD.licensePath, "Clinic A\nKEY\n".getBytes());

        ServiceUtilsTest.serviceCode("DELETE-LICENSE");
        assertTrue(ServiceUtilsTest.answer("License Deleted", JOptionPane.OK_OPTION, null).toString().startsWith("License file deleted."));
        // Flushes the event queue so the shutdown that follows the message has run.
        TestGPD.onEDT(() -> { });
        assertEquals(0, TestGPD.exitStatus);
        assertFalse(Files.exists(GPD.licensePath));
        // Reopened for tearDown, as shutdown() does.
        GPD.dao.openDB("gpd-db");
    }
}
