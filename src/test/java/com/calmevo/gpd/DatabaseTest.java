/*
 * Exercises the HSQLDB-backed data access object through the same startup the application uses.
 * TestGPD.setUp roots everything in a per-test temporary folder, and the global GPD.dao is then
 * held as an HsqldbDao. The tests mix calls on the static GPD facade with direct dao calls,
 * because GPD.dao, GPD.fileMan and GPD.dbFileMan are shared static state. They cover user, patient
 * and treatment lifecycles, reading records back after a reopen, id assignment, and file contents
 * kept inside the database. Each test depends on the setUp and tearDown pair around it.
 */
package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The database as GPD opens it, with the shipped config/database.config and its resources
class DatabaseTest {
    /**
     * JUnit creates a fresh directory for each test and removes it afterwards, so no database
     * files carry over between tests.
     */
    @TempDir Path dir;
    /**
     * The cast throws ClassCastException if setup opened a different dao type; the field type lets
     * the tests call methods such as closeDB and openDB.
     */
    HsqldbDao dao;

    @BeforeEach
    void openLikeGPD() throws Exception {
        TestGPD.setUp(dir);
        dao = (HsqldbDao) GPD.dao;
    }

    @AfterEach
    void close() throws Exception {
        TestGPD.tearDown();
    }

    /**
     * Builds an unsaved treatment with a fixed time of 2026-03-04 10:30, so times compare exactly
     * after a read-back. Each data name also gets a file named name + ".pdf": "a.dat" gives
     * "a.dat.pdf" and an empty name gives ".pdf". Duplicate names are kept in both lists.
     */
    static Treatment treatment(Patient p, String info, String... data) {
        Treatment t = new Treatment(p);
        t.info = info;
        t.setTreatmentTime(new LocalDateTime(2026, 3, 4, 10, 30));
        t.treatmentData.addAll(Arrays.asList(data));
        for (String d : data)
            t.files.add(new GpdFile(d + ".pdf"));
        return t;
    }

    @Test
    void createAndDeleteUsersPatientsAndTreatments() throws IOException {
        User guest = GPD.createUser(GPD.GUEST_USERNAME, "", dao);
        // Creating an existing user again must hand back an equal user rather than fail or make a
        // second one.
        assertEquals(guest, GPD.createUser(GPD.GUEST_USERNAME, "", dao));
        User ann = GPD.createUser("Ann", "secret", dao);
        // The stored username is lowercased, so "Ann" and the later "ANN" refer to the same
        // account.
        assertEquals("ann", ann.username);
        assertTrue(Utils.checkPassword("secret", dao.getUser("ann").passwordHash));
        GPD.createUser("ANN", "other", dao);
        List<Patient> patients = dao.getPatients(ann);
        assertEquals(1, patients.size(), "one anonymous patient, not a second on the second create");
        assertEquals(GPD.ANONYMOUS_PATIENT_NAME, patients.get(0).name);

        Patient p = new Patient(ann);
        p.name = "Bob";
        dao.savePatient(p);
        Treatment t = treatment(p, "first", "a.dat");
        dao.saveTreatment(t);
        // The directory is created on disk here so the delete below has something to remove, which
        // the exists check then verifies.
        Path treatmentDir = Files.createDirectories(GPD.fileMan.getDirForFile(t));

        GPD.deleteTreatment(t, dao);
        assertEquals(List.of(), dao.getTreatments(p));
        assertFalse(Files.exists(treatmentDir));

        dao.saveTreatment(treatment(p, "second"));
        // Deleting the patient also removes its treatments (the all-treatments iterator ends up
        // empty), while the user's anonymous patient stays.
        GPD.deletePatient(p, dao);
        assertEquals(1, dao.getPatients(ann).size());
        assertFalse(dao.getTreatmentIterator().hasNext());

        // Deleting the user takes its patients with it and leaves only the guest account in the
        // username list.
        GPD.deleteUser("ann", dao);
        assertNull(dao.getUser("ann"));
        assertEquals(List.of(), dao.getPatients(ann));
        assertEquals(Arrays.asList(GPD.GUEST_USERNAME), List.copyOf(dao.getUsernames()));
    }

    @Test
    void recordsReadBackAfterReopen() throws IOException {
        User u = GPD.createUser("nurse", "", dao);
        Patient p = new Patient(u);
        p.name = "Carol";
        // A multi-line info checks that newlines survive storage unchanged.
        p.info = "PATIENT ID: 7\nline two";
        p.finalized = true;
        p.setLastTreatmentTime(new LocalDateTime(2026, 1, 2, 3, 4));
        // The files are deliberately not in sorted order: the read-back must keep insertion order,
        // z.txt before a.txt.
        p.files.addAll(List.of(new GpdFile("z.txt"), new GpdFile("a.txt")));
        dao.savePatient(p);
        assertTrue(p.patientId >= 0);
        // Four data entries, including a duplicate and an empty one; the read-back must return all
        // four in their original order.
        Treatment t = treatment(p, "summary", "x.dat", "", "x.dat", "b.mon");
        dao.saveTreatment(t);
        int treatmentId = t.treatmentId;
        t.info = "changed";
        // The second save is an update because treatmentId was set by the first save.
        dao.saveTreatment(t);
        assertEquals(treatmentId, t.treatmentId, "an update keeps the id");
        dao.setAdminPassword("root");

        // Closing and reopening under "gpd-db" makes every following get read from the stored
        // database rather than from objects already in memory.
        dao.closeDB();
        dao.openDB("gpd-db");

        Patient q = dao.getPatient(p.patientId);
        assertEquals("Carol", q.name);
        assertEquals(p.info, q.info);
        assertTrue(q.finalized);
        assertEquals(p.getLastTreatmentTime(), q.getLastTreatmentTime());
        assertEquals(List.of("z.txt", "a.txt"), q.files.stream().map(GpdFile::getFilename).collect(java.util.stream.Collectors.toList()));
        Treatment s = dao.getTreatments(q).get(0);
        assertEquals("changed", s.info);
        assertEquals(p.patientId, s.parentPatientId);
        assertEquals(t.getTreatmentTime(), s.getTreatmentTime());
        assertEquals(List.of("x.dat", "", "x.dat", "b.mon"), s.treatmentData);
        assertEquals(4, s.files.size());
        assertTrue(Utils.checkPassword("root", dao.getAdminPasswordHash()));

        Patient other = new Patient(u);
        dao.savePatient(other);
        // The transfer moves the treatment to the other patient under its existing id.
        dao.transferTreatments(q, other);
        assertEquals(List.of(), dao.getTreatments(q));
        assertEquals(treatmentId, dao.getTreatments(other).get(0).treatmentId);
    }

    @Test
    void idsOfNewAndExistingRecords() throws IOException {
        User u = GPD.createUser("nurse", "", dao);
        Patient kept = new Patient(u);
        // A preset id is used as the key on insert instead of being replaced.
        kept.patientId = 40;
        dao.savePatient(kept);
        assertEquals(40, dao.getPatient(40).patientId, "an existing id is kept on insert");
        Patient fresh = new Patient(u);
        // A patient left at the default id of -1 gets a generated id, which must come after the
        // explicit 40.
        dao.savePatient(fresh);
        assertTrue(fresh.patientId > 40, "a new id for -1, past the kept one");

        Treatment t = treatment(fresh, "t");
        // Treatments follow the same rule: a preset id of 12 is stored as 12.
        t.treatmentId = 12;
        dao.saveTreatment(t);
        assertEquals(12, dao.getTreatment(12).treatmentId);
    }

    @Test
    void fileContentsKeptInTheDatabase() throws IOException {
        // Installs and activates a database file manager for this test, so the GPD calls below go
        // through this instance.
        GPD.dbFileMan = new DbFileManager(dao);
        GPD.dbFileMan.setActive(true);
        Patient p = new Patient(GPD.createUser("nurse", "", dao));
        dao.savePatient(p);
        Treatment t = treatment(p, "t", "rec.dat");
        dao.saveTreatment(t);
        Path local = GPD.fileMan.getPathForTreatmentData(t, "rec.dat");
        Files.write(local, new byte[] { 1, 2, 3 });
        GPD.dbFileMan.storeTreatmentDataContents(t, "rec.dat", local);
        Files.write(local, new byte[] { 4, 5, 6, 7 });
        // A second store for the same name replaces the first contents: {4,5,6,7} wins over
        // {1,2,3}.
        GPD.dbFileMan.storeTreatmentDataContents(t, "rec.dat", local);

        Files.write(local, new byte[] { 9 });
        GPD.dbFileMan.retrieveTreatmentDataContents(t, "rec.dat", local);
        assertArrayEquals(new byte[] { 4, 5, 6, 7 }, Files.readAllBytes(local), "a checksum mismatch takes the stored contents");
        Files.delete(local);
        // With no local file at all, retrieve writes it out from the database.
        GPD.dbFileMan.retrieveTreatmentDataContents(t, "rec.dat", local);
        assertArrayEquals(new byte[] { 4, 5, 6, 7 }, Files.readAllBytes(local));

        GpdFile f = t.files.get(0);
        Path patientFile = GPD.fileMan.getPathForFile(p, f);
        Files.write(patientFile, new byte[] { 8 });
        // Patient-file contents are keyed by patient, so the same GpdFile looked up under the
        // treatment reports none.
        GPD.dbFileMan.storePatientFileContents(p, f, patientFile);
        assertTrue(dao.getPatientFileContentsInfo(p, f).exists);
        assertFalse(dao.getTreatmentFileContentsInfo(t, f).exists);

        GPD.dbFileMan.deleteTreatmentDataContents(t, "rec.dat");
        assertFalse(dao.getTreatmentDataContentsInfo(t, "rec.dat").exists);
        Files.delete(local);
        // After the stored contents and the local copy are both deleted, retrieve creates nothing.
        GPD.dbFileMan.retrieveTreatmentDataContents(t, "rec.dat", local);
        assertFalse(Files.exists(local), "contents in neither place: no file");

        GPD.dbFileMan.setShowOperationIndicator(true);
        // Storing from a local file that no longer exists throws, and with the indicator on, the
        // wait dialog must still be closed afterwards.
        assertThrows(IOException.class, () -> GPD.dbFileMan.storeTreatmentDataContents(t, "rec.dat", local));
        assertNull(TestGPD.showingDialog("Database Operation"), "the wait dialog closed after the failure");
        // A new Patient that copies only p's id is used for the lookup after p has been deleted.
        Patient deleted = new Patient(new User("nurse", ""));
        deleted.patientId = p.patientId;
        GPD.deletePatient(p, dao);
        assertFalse(dao.getPatientFileContentsInfo(deleted, f).exists, "deleting the patient deletes its contents");
    }
}
