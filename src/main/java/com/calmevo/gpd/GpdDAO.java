/*
 * Storage contract for the program's records: users, patients with their treatments, the admin
 * password, and byte contents kept either per attached file or per treatment data key. Records are
 * saved and deleted through methods that declare IOException; the contents methods do not, so
 * their failures cannot surface to callers as checked exceptions.
 */
package com.calmevo.gpd;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// The database of users, patients, treatments and the contents of their files
interface GpdDAO {
    // Contents of a stored file, with its checksum (Utils.checksum32)
    class FileContents {
        byte[]  contents;
        int     checksum;
    }

    // Whether the contents of a file are stored, and their checksum
    class FileContentsInfo {
        boolean exists;
        int     checksum;
    }

    void openDB(String dbName) throws IOException;
    void closeDB() throws IOException;
    void deleteOrphanedRecords(List<Patient> orphanedPatients, List<Treatment> orphanedTreatments) throws IOException;
    void defrag() throws IOException;
    /**
     * Only endBatchOperation declares IOException, so a caller handles failure at the end of the
     * batch, not at its start.
     */
    void beginBatchOperation();
    void endBatchOperation() throws IOException;

    Set<String> getUsernames();
    User getUser(String username);
    void saveUser(User u) throws IOException;
    void deleteUser(User u) throws IOException;

    Patient getPatient(Integer patientId);
    List<Patient> getPatients(User u);
    void savePatient(Patient p) throws IOException;
    void deletePatient(Patient p) throws IOException;
    void deleteUserPatients(User u) throws IOException;

    Treatment getTreatment(Integer treatmentId);
    List<Treatment> getTreatments(Patient p);
    Iterator<Treatment> getTreatmentIterator();
    void saveTreatment(Treatment t) throws IOException;
    void deleteTreatment(Treatment t) throws IOException;
    void transferTreatments(Patient fromPatient, Patient toPatient) throws IOException;
    void deletePatientTreatments(Patient p) throws IOException;

    /**
     * This returns a hash while setAdminPassword takes the plain text; LoginFrame compares the
     * typed password with this hash through Utils.checkPassword.
     */
    String getAdminPasswordHash();
    void setAdminPassword(String password) throws IOException;

    boolean fileContentsSupported();
    /**
     * Contents are keyed three ways: treatment plus GpdFile, patient plus GpdFile, or treatment
     * plus a free string data key; each key has its own info, retrieve, store and delete method.
     */
    FileContentsInfo getTreatmentFileContentsInfo(Treatment t, GpdFile f);
    FileContentsInfo getPatientFileContentsInfo(Patient p, GpdFile f);
    FileContentsInfo getTreatmentDataContentsInfo(Treatment t, String datakey);
    FileContents retrieveTreatmentFileContents(Treatment t, GpdFile f);
    FileContents retrievePatientFileContents(Patient p, GpdFile f);
    FileContents retrieveTreatmentDataContents(Treatment t, String datakey);
    void storeTreatmentFileContents(Treatment t, GpdFile f, FileContents source);
    void storePatientFileContents(Patient p, GpdFile f, FileContents source);
    void storeTreatmentDataContents(Treatment t, String datakey, FileContents source);
    void deleteTreatmentFileContents(Treatment t, GpdFile f);
    void deletePatientFileContents(Patient p, GpdFile f);
    void deleteTreatmentDataContents(Treatment t, String datakey);
}
