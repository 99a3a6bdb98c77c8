/*
 * Persists users, patients and treatments in a JDBM record file, implementing GpdDAO. Users are
 * keyed by username. Patients and treatments live in store maps keyed by generated record IDs,
 * with JDBM-kept secondary indexes by username, patient ID, parent patient ID and treatment ID,
 * plus inverse views that find a stored object's record ID. Patient and treatment IDs come from
 * bitsets in idFreeMap, and a negative ID marks an object as unsaved. openDB must run first; until
 * then, methods that check recMan return null or an empty string, or do nothing. Writes commit at
 * once unless a batch is open; then one commit follows the outermost endBatchOperation.
 */
package com.calmevo.gpd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdbm.InverseHashView;
import jdbm.PrimaryStoreMap;
import jdbm.PrimaryTreeMap;
import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.SecondaryKeyExtractor;
import jdbm.SecondaryTreeMap;

import org.apache.commons.lang3.StringUtils;

class JdbmDAO implements GpdDAO {

  /**
   * Written to dbInfoMap under "DB_VERSION" only when the file has no version yet; an existing
   * value is not compared with it.
   */
  static final String DB_VERSION = "GPD 1.0";

  private String dbName;
  private RecordManager recMan;
  private PrimaryTreeMap<String, String> dbInfoMap;
  private PrimaryTreeMap<String, User> userMap;
  private PrimaryTreeMap<String, BitSet> idFreeMap;
  private PrimaryStoreMap<Long, Patient> patientStoreMap;
  /**
   * JDBM fills this from the extractor in initializeMaps as patientStoreMap changes; one username
   * can map to many patient records.
   */
  private SecondaryTreeMap<String, Long, Patient> userPatientIndex;
  private SecondaryTreeMap<Integer, Long, Patient> patientIdIndex;
  /**
   * Finds the record ID under which a given Patient is stored; savePatient and deletePatient use
   * it to rewrite or remove that same record.
   */
  private InverseHashView<Long, Patient> patientRecIdView;
  private PrimaryStoreMap<Long, Treatment> treatmentStoreMap;
  private SecondaryTreeMap<Integer, Long, Treatment> patientTreatmentIndex;
  private SecondaryTreeMap<Integer, Long, Treatment> treatmentIdIndex;
  private InverseHashView<Long, Treatment> treatmentRecIdView;

  // used to keep track of batch operations
  // DAO operations should be performed as batches
  // commit operation is performed only if no batch
  // operations are pending
  private int batchCount;

  @Override
  public void openDB(String dbName) throws IOException {
    if (recMan != null) {
      // close database that is currently open, if any
      closeDB();
    }

    // The extension is added unless already present in any letter case: "clinic" becomes
    // "clinic.jdbm", while "clinic.JDBM" is kept as is.
    if (!StringUtils.endsWithIgnoreCase(dbName, ".jdbm")) {
      dbName += ".jdbm";
    }
    this.dbName = dbName;

    recMan = RecordManagerFactory.createRecordManager(dbName);

    // create JDBM collections
    initializeMaps(recMan);

    // Commits so that the collections created above and any newly written DB_VERSION are stored
    // before other calls run.
    recMan.commit();

    // reset batch operation count
    batchCount = 0;
  }

  /**
   * Each secondary index and inverse view is built from its store map, so that store map is
   * obtained first. The extractors set the keys that getPatient, getPatients, getTreatment and
   * getTreatments search by.
   */
  private void initializeMaps(RecordManager recMan) {
    // create tree maps
    dbInfoMap = recMan.treeMap("dbInfoMap");
    checkDBStatus(dbInfoMap, recMan);
    userMap = recMan.treeMap("userMap");
    idFreeMap = recMan.treeMap("idFreeMap");
    patientStoreMap = recMan.storeMap("patientStoreMap");// create secondary indices
    // user->patients
    userPatientIndex = this.patientStoreMap.secondaryTreeMap("userPatientIndex", new SecondaryKeyExtractor<String, Long, Patient>() {
      @Override
      public String extractSecondaryKey(Long key, Patient value) {
        return value.username;
      }
    });
    // patient ID
    patientIdIndex = patientStoreMap.secondaryTreeMap("patientIdIndex", new SecondaryKeyExtractor<Integer, Long, Patient>() {
      @Override
      public Integer extractSecondaryKey(Long key, Patient value) {
        return value.patientId;
      }
    });
    // initialize patient record ID inverted index
    patientRecIdView = patientStoreMap.inverseHashView("patientRecIdView");
    // treatment data
    this.treatmentStoreMap = recMan.storeMap("treatmentStoreMap");
    // treatments->patient
    patientTreatmentIndex = this.treatmentStoreMap.secondaryTreeMap("patientTreatmentIndex", new SecondaryKeyExtractor<Integer, Long, Treatment>() {
      @Override
      public Integer extractSecondaryKey(Long key, Treatment value) {
        return value.parentPatientId;
      }
    });
    // treatment ID
    treatmentIdIndex = this.treatmentStoreMap.secondaryTreeMap("treatmentIdIndex", new SecondaryKeyExtractor<Integer, Long, Treatment>() {
      @Override
      public Integer extractSecondaryKey(Long key, Treatment value) {
        return value.treatmentId;
      }
    });
    // initialize treatment record ID inverted index
    treatmentRecIdView = treatmentStoreMap.inverseHashView("treatmentRecIdView");
  }

  private void checkDBStatus(PrimaryTreeMap<String, String> dbInfoMap, RecordManager recMan) {
    String dbVersion = dbInfoMap.get("DB_VERSION");
    if (dbVersion == null) {
      dbInfoMap.put("DB_VERSION", DB_VERSION);
    }
  }

  @Override
  public void closeDB() throws IOException {
    if (recMan != null) {
      // close the database
      recMan.commit();
      // Commits even while a batch is open, so pending batch writes are stored before closing.
      recMan.close();
      // Clearing recMan makes the guarded methods return early until openDB runs again.
      recMan = null;
    }
  }

  @Override
  public void deleteOrphanedRecords(List<Patient> orphanedPatients, List<Treatment> orphanedTreatments) throws IOException {
    if (recMan == null) {
      return;
    }

    // Record IDs are collected first and removed after each scan, so a store map is not changed
    // while its entry set is being iterated.
    List<Long> recIdsToDelete = new ArrayList<>();
    // Holds only patients of existing users, so a treatment whose patient is removed in this same
    // pass also counts as orphaned. For example, if user "u1" is gone, u1's patient 3 is deleted,
    // and so is any treatment with parentPatientId 3.
    List<Integer> validPatientIds = new ArrayList<>();

    // delete orphaned patients
    beginBatchOperation();
    Set<String> usernames = getUsernames();
    for (Map.Entry<Long, Patient> e : patientStoreMap.entrySet()) {
      Patient p = e.getValue();
      if (!usernames.contains(p.username)) {
        // parent is non-existent; delete
        recIdsToDelete.add(e.getKey());
        if (orphanedPatients != null) {
          // return for recovery
          orphanedPatients.add(p);
        }
      } else {
        // parent exists; save patient ID
        validPatientIds.add(p.patientId);
      }
    }
    for (Long recId : recIdsToDelete) {
      patientStoreMap.remove(recId);
    }

    // delete orphaned treatments
    recIdsToDelete.clear();
    for (Map.Entry<Long, Treatment> e : treatmentStoreMap.entrySet()) {
      Treatment t = e.getValue();
      if (!validPatientIds.contains(t.parentPatientId)) {
        // parent is non-existent; delete
        recIdsToDelete.add(e.getKey());
        if (orphanedTreatments != null) {
          // return for recovery
          orphanedTreatments.add(t);
        }
      }
    }
    for (Long recId : recIdsToDelete) {
      treatmentStoreMap.remove(recId);
    }
    endBatchOperation();
  }

  @Override
  public void defrag() throws IOException {
    if (recMan == null) {
      return;
    }
    recMan.defrag();
  }

  /**
   * Every write method ends here; inside a batch the write stays uncommitted until
   * endBatchOperation brings the count back to zero.
   */
  private void commit() throws IOException {
    if (recMan == null) {
      return;
    }

    // commit only if we are outside a batch operation
    if (batchCount == 0) {
      recMan.commit();
    }
  }

  @Override
  public void beginBatchOperation() {
    batchCount++;
  }

  @Override
  public void endBatchOperation() throws IOException {
    // The count never drops below zero, so an extra end call still commits.
    if (batchCount > 0) {
      batchCount--;
    }
    commit();
  }

  // ******************************
  // DAO users
  // ******************************
  @Override
  public Set<String> getUsernames() {
    if (recMan == null) {
      return null;
    }
    return userMap.keySet();
  }

  @Override
  public User getUser(String username) {
    if (recMan == null) {
      return null;
    }
    return userMap.get(username);
  }

  @Override
  public void saveUser(User u) throws IOException {
    // Users failing User.checkUserValidity are ignored without error; a valid user replaces any
    // stored user with the same username.
    if (recMan == null || !User.checkUserValidity(u)) {
      return;
    }
    userMap.put(u.username, u);
    commit();
  }

  @Override
  public void deleteUser(User u) throws IOException {
    if (recMan == null || !User.checkUserValidity(u)) {
      return;
    }
    userMap.remove(u.username);
    commit();
  }

  // ******************************
  // DAO patients
  // ******************************
  @Override
  public Patient getPatient(Integer patientId) {
    // The containsKey check returns null for an unknown ID. IDs are handed out once from the
    // bitset, and only the first match from the index is returned.
    if (recMan == null || patientId == null || !patientIdIndex.containsKey(patientId)) {
      return null;
    }
    Iterator<Patient> iter = patientIdIndex.getPrimaryValues(patientId).iterator();
    if (iter.hasNext()) {
      return iter.next();
    }
    return null;
  }

  @Override
  public List<Patient> getPatients(User u) {
    if (recMan == null || !User.checkUserValidity(u)) {
      return null;
    }

    // Copied into a new list, so callers such as deleteUserPatients can delete patients while
    // iterating it without touching the index the values came from.
    List<Patient> l = new ArrayList<>();
    for (Patient p : userPatientIndex.getPrimaryValues(u.username)) {
      l.add(p);
    }
    return l;
  }

  @Override
  public void savePatient(Patient p) throws IOException {
    if (recMan == null || p == null || p.patientId == null) {
      return;
    }

    // A negative ID marks a never-saved patient. The ID is set before putValue so that the
    // patientIdIndex entry gets the new ID; on an empty database the first patient gets ID 0.
    if (p.patientId < 0) {
      // unsaved patient; generate and set Patient ID and save
      p.patientId = getNextFreePatientId();
      patientStoreMap.putValue(p);
    } else {
      // previously saved patient; save back to same recID too
      Long recId = patientRecIdView.findKeyForValue(p);
      patientStoreMap.put(recId, p);
    }
    commit();
  }

  @Override
  public void deletePatient(Patient p) throws IOException {
    if (recMan == null || p == null || p.patientId == null) {
      return;
    }

    // The record is removed only if a match is found, but the ID below is released either way.
    Long recId = patientRecIdView.findKeyForValue(p);
    if (recId != null) {
      patientStoreMap.remove(recId);
    }
    // Setting -1 makes a later savePatient store the object as new with a fresh ID. Treatments
    // pointing to the old ID stay; deletePatientTreatments or deleteOrphanedRecords remove them.
    if (p.patientId >= 0) {
      // release patient ID so that it can be reused
      releasePatientId(p.patientId);
      // mark patient object as not saved
      p.patientId = -1;
    }
    commit();
  }

  @Override
  public void deleteUserPatients(User u) throws IOException {
    if (recMan == null || !User.checkUserValidity(u)) {
      return;
    }
    // delete all patients of this user
    beginBatchOperation();
    for (Patient p : getPatients(u)) {
      deletePatient(p);
    }
    endBatchOperation();
  }

  // ******************************
  // DAO treatments
  // ******************************
  @Override
  public Treatment getTreatment(Integer treatmentId) {
    if (recMan == null || treatmentId == null || !treatmentIdIndex.containsKey(treatmentId)) {
      return null;
    }
    Iterator<Treatment> iter = treatmentIdIndex.getPrimaryValues(treatmentId).iterator();
    if (iter.hasNext()) {
      return iter.next();
    }
    return null;
  }

  @Override
  public List<Treatment> getTreatments(Patient p) {
    if (recMan == null || p == null) {
      return null;
    }

    List<Treatment> l = new ArrayList<>();
    for (Treatment t : patientTreatmentIndex.getPrimaryValues(p.patientId)) {
      l.add(t);
    }
    return l;
  }

  @Override
  public Iterator<Treatment> getTreatmentIterator() {
    // Each treatment is read by its record key only when next is called; removal through this
    // iterator is rejected.
    final Iterator<Long> keyIter = treatmentStoreMap.keySet().iterator();
    return new Iterator<Treatment>() {

      @Override
      public boolean hasNext() {
        return keyIter.hasNext();
      }

      @Override
      public Treatment next() {
        return treatmentStoreMap.get(keyIter.next());
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public void saveTreatment(Treatment t) throws IOException {
    if (recMan == null || t == null) {
      return;
    }

    // Same scheme as savePatient: a negative ID gets the lowest free treatment ID before putValue,
    // otherwise the existing record is found and overwritten. Treatment IDs use their own bitset,
    // so a patient and a treatment can both have ID 0.
    if (t.treatmentId < 0) {
      // unsaved treatment; generate and set treatment ID and save
      t.treatmentId = getNextFreeTreatmentId();
      treatmentStoreMap.putValue(t);
    } else {
      // previously saved treatment; save back to same recID too
      Long recId = treatmentRecIdView.findKeyForValue(t);
      treatmentStoreMap.put(recId, t);
    }
    commit();
  }

  @Override
  public void deleteTreatment(Treatment t) throws IOException {
    if (recMan == null || t == null) {
      return;
    }

    Long recId = treatmentRecIdView.findKeyForValue(t);
    if (recId != null) {
      treatmentStoreMap.remove(recId);
    }
    // Releasing the ID lets getNextFreeTreatmentId hand it out again, and -1 marks the object as
    // unsaved.
    if (t.treatmentId >= 0) {
      // release treatment ID so that it can be reused
      releaseTreatmentId(t.treatmentId);
      // mark treatment object as not saved
      t.treatmentId = -1;
    }
    commit();
  }

  @Override
  public void transferTreatments(Patient fromPatient, Patient toPatient) throws IOException {
    if (recMan == null || fromPatient == null || toPatient == null) {
      return;
    }

    beginBatchOperation();
    // getTreatments returns a copy, so changing parentPatientId, which moves the treatment within
    // patientTreatmentIndex, does not disturb this loop. Each treatment keeps its ID and record.
    for (Treatment t : getTreatments(fromPatient)) {
      // change patient ID to target
      t.parentPatientId = toPatient.patientId;
      // save (this automatically updates index)
      saveTreatment(t);
    }
    endBatchOperation();
  }

  @Override
  public void deletePatientTreatments(Patient p) throws IOException {
    if (recMan == null || p == null) {
      return;
    }

    // Batched so that all deletions commit together.
    beginBatchOperation();
    for (Treatment t : getTreatments(p)) {
      deleteTreatment(t);
    }
    endBatchOperation();
  }

  // ******************************
  // DAO settings
  // ******************************
  @Override
  public String getAdminPasswordHash() {
    // An empty string is returned, never null, both when no database is open and when no hash has
    // been stored.
    if (recMan == null) {
      return "";
    }
    String hash = dbInfoMap.get("adminPassword");
    if (hash == null) {
      hash = "";
    }
    return hash;
  }

  @Override
  public void setAdminPassword(String password) throws IOException {
    if (recMan == null) {
      return;
    }

    // Only the result of Utils.hashPassword is stored, under the same key that
    // getAdminPasswordHash reads.
    dbInfoMap.put("adminPassword", Utils.hashPassword(password));
    commit();
  }

  // ******************************
  // DAO files
  // ******************************
  // VIRTUALLY ALL METHODS AFTER THIS POINT ARE NO-OPS
  // CURRENTLY, FILE CONTENT STORING IS NOT SUPPORTED
  @Override
  public boolean fileContentsSupported() {
    // Callers can check this first, since the file-content methods below return empty
    // FileContentsInfo objects or null and store or delete nothing.
    return false;
  }

  @Override
  public FileContentsInfo getTreatmentFileContentsInfo(Treatment t, GpdFile f) {
    return new FileContentsInfo();
  }

  @Override
  public FileContentsInfo getPatientFileContentsInfo(Patient p, GpdFile f) {
    return new FileContentsInfo();
  }

  @Override
  public FileContentsInfo getTreatmentDataContentsInfo(Treatment t, String datakey) {
    return new FileContentsInfo();
  }

  @Override
  public FileContents retrieveTreatmentFileContents(Treatment t, GpdFile f) {
    return null;
  }

  @Override
  public FileContents retrievePatientFileContents(Patient p, GpdFile f) {
    return null;
  }

  @Override
  public FileContents retrieveTreatmentDataContents(Treatment t, String datakey) {
    return null;
  }

  @Override
  public void storeTreatmentFileContents(Treatment t, GpdFile f, FileContents source) {
    // currently not supported
  }

  @Override
  public void storePatientFileContents(Patient p, GpdFile f, FileContents source) {
    // currently not supported
  }

  @Override
  public void storeTreatmentDataContents(Treatment t, String datakey, FileContents source) {
    // currently not supported
  }

  @Override
  public void deleteTreatmentFileContents(Treatment t, GpdFile f) {
    // currently not supported
  }

  @Override
  public void deletePatientFileContents(Patient p, GpdFile f) {
    // currently not supported
  }

  @Override
  public void deleteTreatmentDataContents(Treatment t, String datakey) {
    // currently not supported
  }

  // ******************************
  // PRIVATE UTILITY METHODS
  // ******************************
  private Integer getNextFreePatientId() {
    return getNextFreeID("patient");
  }

  private void releasePatientId(Integer patientId) {
    releaseId("patient", patientId);
  }

  private Integer getNextFreeTreatmentId() {
    return getNextFreeID("treatment");
  }

  private void releaseTreatmentId(Integer treatmentId) {
    releaseId("treatment", treatmentId);
  }

  /**
   * Takes the lowest clear bit from the bitset stored under, for example, "patientIdBitSet". With
   * bits 0, 1 and 3 set, nextClearBit returns 2; bit 2 is set and the set is written back, so
   * freed IDs are reused lowest first. A missing set starts empty, so the first ID is 0.
   */
  private Integer getNextFreeID(String idType) {
    final String mapKey = idType + "IdBitSet";
    BitSet b = idFreeMap.get(mapKey);
    if (b == null) {
      b = new BitSet();
    }
    int index = b.nextClearBit(0);
    b.set(index);
    idFreeMap.put(mapKey, b);
    return index;
  }

  /**
   * Clears the ID's bit and writes the set back; with bits 0, 1 and 2 set, releasing 1 makes the
   * next allocation return 1. If no set was ever stored, there is nothing to release.
   */
  private void releaseId(String idType, Integer id) {
    final String mapKey = idType + "IdBitSet";
    BitSet b = idFreeMap.get(mapKey);
    if (b == null) {
      return;
    }
    b.clear(id);
    idFreeMap.put(mapKey, b);
  }

}
