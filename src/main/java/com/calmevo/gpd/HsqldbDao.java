/*
 * HsqldbDao stores users, patients, treatments, their file lists and file contents through MyBatis
 * sessions on an HSQLDB database. openDB builds one shared SqlSessionFactory from two classpath
 * resources named in GPD.dbConfig and fills the JDBC URL from a template. It then runs a
 * setup-check SQL script through HSQLDB's SqlTool on a raw connection. Every data method opens its
 * own short-lived session on that factory, runs one or more named mapped statements, commits if it
 * wrote, and closes the session. openDB must succeed before any other call, because factory stays
 * null until then and closeDB sets it back to null.
 */
package com.calmevo.gpd;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.hsqldb.cmdline.SqlFile;
import org.hsqldb.cmdline.SqlToolError;

public class HsqldbDao implements GpdDAO {
    /**
     * Prefix marking dbConfig keys that are copied into JVM system properties with the prefix
     * removed.
     */
    private static final String SYSTEM_PROPERTY_PREFIX = "system.";
    /**
     * Shared by every data method and replaced on each openDB, so sessions always come from the
     * most recently opened database.
     */
    private SqlSessionFactory factory;
    private boolean processFileContents;
    private Logger logger;
    /**
     * When true, savePatient and saveTreatment use the BATCH executor, which queues writes until
     * flushStatements; every other method uses the default executor.
     */
    private boolean useBatchExecutor;

    public HsqldbDao(Logger logger, boolean useBatchExecutor) {
        this.logger = logger;
        this.useBatchExecutor = useBatchExecutor;

        // copy "system.*" entries of the database config into the JVM system properties
        for (String key : GPD.dbConfig.stringPropertyNames()) {
            // A key such as "system.a.b" becomes the system property "a.b" with the same value.
            // This runs once per instance, so GPD.dbConfig must already be loaded when the
            // constructor is called.
            if (key.startsWith(SYSTEM_PROPERTY_PREFIX)) {
                System.setProperty(key.substring(SYSTEM_PROPERTY_PREFIX.length()), GPD.dbConfig.getProperty(key));
            }
        }
    }

    @Override
    public void openDB(String dbName) throws IOException {
        // Reopening releases the previous pool first, so two factories never hold connections at
        // the same time.
        if (factory != null)
            closeDB();
        try {
            // The keys here are the placeholder names StrSubstitutor resolves in ${...} form. For
            // example, a template "${database-dir}/${dbname}" with dir "C:\data" and name "gpd"
            // yields "C:/data/gpd".
            Map<String, String> m = new TreeMap<String, String>();
            m.put("dbname",dbName);
            // Backslashes are turned into forward slashes so Windows paths still form a valid JDBC
            // URL.
            m.put("database-dir", GPD.directoryPaths.get("database-dir").toString().replace('\\', '/'));
            StrSubstitutor sub = new StrSubstitutor(m);

            Properties props = Resources.getResourceAsProperties(GPD.dbConfig.getProperty("mybatis-properties-resource"));
            String urltemplate = props.getProperty("urltemplate");
            // The raw template is dropped so that only the resolved "url" property reaches the
            // MyBatis configuration.
            props.remove("urltemplate");
            props.setProperty("url", sub.replace(urltemplate));
            // The properties passed here supply the ${...} values used inside the MyBatis config
            // resource, including the url built above.
            factory = new SqlSessionFactoryBuilder().build(Resources.getResourceAsStream(GPD.dbConfig.getProperty("mybatis-config-resource")), props);
            checkDBSetup();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#openDB", e);
            throw new IOException("PersistenceException", e);
        } catch (SQLException | SqlToolError e) {
            logger.log(Level.WARNING, "HsqldbDao#openDB", e);
            throw new IOException("SQL Exception", e);
        }
    }

    private void checkDBSetup() throws SQLException,IOException,SqlToolError {
        // The script runs on a plain JDBC connection from the factory's DataSource rather than a
        // MyBatis session, so it is committed and closed by hand below.
        Connection c = factory.getConfiguration().getEnvironment().getDataSource().getConnection();
        File scriptFile = new File(GPD.dbConfig.getProperty("check-db-setup-script"));
        // SqlTool output is sent to Utils.logger at INFO level instead of standard output.
        PrintStream loggerPrintStream = new PrintStream(new LoggerOutputStream(Utils.logger,Level.INFO));
        @SuppressWarnings("deprecation")
		SqlFile sqlFile = new SqlFile(new FileReader(scriptFile), scriptFile.getName(), loggerPrintStream, Charset.defaultCharset().name(),false, scriptFile);
        sqlFile.setConnection(c);
        try {
            sqlFile.execute();
            loggerPrintStream.close();
            // The commit is needed so the script's changes persist; it is skipped if execute
            // throws.
            c.commit();
        } finally {
            // The connection is closed on success and on failure, so a failing script does not
            // hold a pooled connection.
            c.close();
        }
    }

    @Override
    public void closeDB() throws IOException {
        // Requires a prior successful openDB, because factory is dereferenced here without a null
        // check. Only a PooledDataSource has connections to force-close; any other DataSource is
        // simply dropped along with the factory.
        DataSource dataSource = factory.getConfiguration().getEnvironment().getDataSource();
        if (dataSource instanceof PooledDataSource) {
            ((PooledDataSource) dataSource).forceCloseAll();
        }
        factory = null;
    }

    @Override
    public void deleteOrphanedRecords(List<Patient> orphanedPatients, List<Treatment> orphanedTreatments) throws IOException {
    }

    @Override
    public void defrag() throws IOException {
        // The mapped "defrag" statement runs through selectOne and is then committed; failures
        // surface as IOException.
        try (SqlSession session = factory.openSession()) {
            session.selectOne("defrag");
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#defrag", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public Set<String> getUsernames() {
        try (SqlSession session = factory.openSession()) {
            // The TreeSet sorts the names and removes duplicates; on failure an empty set is
            // returned instead of throwing.
            return new TreeSet<>(session.<String>selectList("getUsernames"));
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getUsernames", e);
            return Collections.emptySet();
        }
    }

    @Override
    public User getUser(String username) {
        User u;

        try (SqlSession session = factory.openSession()) {
            // selectOne gives null when no row matches, and a multi-row result raises a
            // PersistenceException, which also ends in null here.
            u = session.selectOne("getUser", username);
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getUser", e);
            u = null;
        }
        return u;
    }

    @Override
    public void saveUser(User u) throws IOException {
        // An invalid user is ignored silently, with no exception and no database access.
        if (!User.checkUserValidity(u))
            return;

        try (SqlSession session = factory.openSession()) {
            // Insert-or-update: a zero count inserts a new row, any other count updates. Both
            // paths share this session's single commit.
            int count = session.selectOne("checkUserExists", u.username);
            if (count == 0) {
                session.insert("insertNewUser", u);
            } else {
                session.update("updateUser", u);
            }
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#saveUser", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public void deleteUser(User u) throws IOException {
        try (SqlSession session = factory.openSession()) {
            session.delete("deleteUser", u.username);
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#deleteUser", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public Patient getPatient(Integer patientId) {
        Patient p;
        try(SqlSession session = factory.openSession()) {
            p = session.selectOne("selectPatient", patientId);
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getPatient", e);
            p = null;
        }
        return p;
    }

    @Override
    public List<Patient> getPatients(User u) {
        List<Patient> patients;

        try (SqlSession session = factory.openSession()) {
            // On failure the caller receives null, not an empty list.
            patients = session.selectList("selectPatients", u.username);
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getPatients", e);
            patients = null;
        }
        return patients;
    }

    @Override
    public void savePatient(Patient p) throws IOException {
    	// With the BATCH executor, statements queue until flushStatements, so the two flushes
    	// below decide when the database actually sees them.
    	try (SqlSession session = factory.openSession(useBatchExecutor ? ExecutorType.BATCH : ExecutorType.SIMPLE)) {
    		// A patientId of -1 marks an unsaved patient, so the existence query is skipped and
    		// the patient is inserted.
    		int count = p.patientId==-1 ? 0 : ((Integer) session.selectOne("checkPatientExists", p.patientId)).intValue();
    		if (count == 0) {
    			session.insert("insertNewPatient", p);
    		} else {
    			session.update("updatePatient", p);
                // Existing file rows are deleted and then re-inserted from p.files, so the stored
                // list ends up matching the object exactly, including removals.
                session.delete("deletePatientFiles", p.patientId);
    		}
            // This flush runs the queued patient insert, or the update and delete, before any file
            // rows are queued behind it.
            session.flushStatements();
            if (p.files != null) {
                // One parameter array of [patientId, filename] is reused for every file insert,
                // with only the filename slot changing.
                final Object[] params = new Object[2];
                params[0] = p.patientId;
                for (GpdFile f : p.files) {
                    params[1] = f.filename;
                    session.insert("insertPatientFile", params);
                }
            }
            // Sends the queued file inserts. The commit then makes the patient row and its file
            // list visible together.
            session.flushStatements();
    		session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#savePatient", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public void deletePatient(Patient p) throws IOException {
        try(SqlSession session = factory.openSession()) {
            session.delete("deletePatient", p.patientId);
            session.commit();
            // The id is reset only after a successful commit, so a later savePatient on this
            // object inserts it as a new row.
            p.patientId = -1;
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#deletePatient", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public void deleteUserPatients(User u) throws IOException {
        try(SqlSession session = factory.openSession()) {
            session.delete("deleteUserPatients", u.username);
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#deleteUserPatients", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public Treatment getTreatment(Integer treatmentId) {
        Treatment t;

        try(SqlSession session = factory.openSession()) {
            t = session.selectOne("selectTreatment", treatmentId);
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getTreatment", e);
            t = null;
        }
        return t;
    }

    @Override
    public List<Treatment> getTreatments(Patient p) {
        List<Treatment> treatments;

        try(SqlSession session = factory.openSession()) {
            treatments = session.selectList("selectTreatments", p.patientId);
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getTreatments", e);
            treatments = null;
        }
        return treatments;
    }

    @Override
    public Iterator<Treatment> getTreatmentIterator() {
        List<Treatment> treatments;

        try(SqlSession session = factory.openSession()) {
            // The whole result set is loaded into memory, and the session closes before the caller
            // iterates. On failure the iterator is empty.
            treatments = session.selectList("selectAllTreatments");
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getTreatmentIterator", e);
            treatments = Collections.emptyList();
        }
        return treatments.iterator();
    }

    @Override
    public void saveTreatment(Treatment t) throws IOException {
        try(SqlSession session = factory.openSession(useBatchExecutor ? ExecutorType.BATCH : ExecutorType.SIMPLE)) {
            // Same pattern as savePatient: -1 means never saved, and any other id is checked
            // against the table.
            int count = t.treatmentId==-1 ? 0 : ((Integer) session.selectOne("checkTreatmentExists", t.treatmentId)).intValue();
            if (count == 0) {
                session.insert("insertTreatment", t);
            } else {
                session.update("updateTreatment", t);
                // Both the file rows and the treatment data rows are cleared, then rebuilt below
                // from t.files and t.treatmentData.
                session.delete("deleteTreatmentFiles", t.treatmentId);
                session.delete("deleteTreatmentData", t.treatmentId);
            }
            session.flushStatements();
            // The array is shared by both loops. Slot 0 is the treatment id and slot 1 is either a
            // filename or a data string.
            final Object[] params = new Object[2];
            params[0] = t.treatmentId;
            if (t.files != null) {
                for (GpdFile f : t.files) {
                    params[1] = f.filename;
                    session.insert("insertTreatmentFile", params);
                }
            }
            if (t.treatmentData != null) {
                for (String datastring : t.treatmentData) {
                    params[1] = datastring;
                    session.insert("insertTreatmentData", params);
                }
            }
            session.flushStatements();
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#saveTreatment", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public void deleteTreatment(Treatment t) throws IOException {
        try(SqlSession session = factory.openSession()) {
            session.delete("deleteTreatment", t.treatmentId);
            session.commit();
            t.treatmentId = -1;
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#deleteTreatment", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public void transferTreatments(Patient fromPatient, Patient toPatient) throws IOException {
        try(SqlSession session = factory.openSession()) {
            // Parameters are passed by position: index 0 is the source patient id and index 1 is
            // the target patient id.
            session.update("transferTreatments", new Integer[]{fromPatient.patientId, toPatient.patientId});
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#transferTreatments", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public void deletePatientTreatments(Patient p) throws IOException {
        try(SqlSession session = factory.openSession()) {
            session.delete("deletePatientTreatments", p.patientId);
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#deletePatientTreatments", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public String getAdminPasswordHash() {
        String hash;

        try (SqlSession session = factory.openSession()) {
            hash = session.selectOne("selectAdminPasswordHash");
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getAdminPasswordHash", e);
            // A failed lookup returns an empty string instead of null.
            hash = "";
        }
        return hash;
    }

    @Override
    public void setAdminPassword(String password) throws IOException {
        try (SqlSession session = factory.openSession()) {
            // Only the value returned by Utils.hashPassword is written, never the plain password.
            session.update("updateAdminPasswordHash", Utils.hashPassword(password));
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#setAdminPassword", e);
            throw new IOException("PersistenceException", e);
        }
    }

    @Override
    public void beginBatchOperation() {
        // no-op
    }

    @Override
    public void endBatchOperation() throws IOException {
        // no-op
    }

    @Override
    public boolean fileContentsSupported() {
        return true;
    }

    @Override
    public FileContentsInfo getTreatmentFileContentsInfo(Treatment t, GpdFile f) {
        return getContentsInfo("getTreatmentFileContentsChecksum", t.treatmentId, f.getFilename());
    }

    @Override
    public FileContentsInfo getPatientFileContentsInfo(Patient p, GpdFile f) {
        return getContentsInfo("getPatientFileContentsChecksum", p.patientId, f.getFilename());
    }

    @Override
    public FileContentsInfo getTreatmentDataContentsInfo(Treatment t, String datakey) {
        return getContentsInfo("getTreatmentDataContentsChecksum", t.treatmentId, datakey);
    }

    /**
     * A null checksum means no matching row, so info keeps its initial values; a query failure
     * explicitly marks the contents as absent.
     */
    private FileContentsInfo getContentsInfo(String statement, Integer idArg, String fileKeyArg) {
        FileContentsInfo info = new FileContentsInfo();
        try (SqlSession session = factory.openSession()) {
            // Parameters are [owner id, file key]. For example, a treatment id of 7 and the key
            // "scan.dat" look up that one stored checksum.
            Integer checksum = session.selectOne(statement, new Object[] { idArg, fileKeyArg });
            if (checksum != null) {
                info.exists = true;
                info.checksum = checksum;
            }
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#getContentsInfo", e);
            info.exists = false;
        }
        return info;
    }

    @Override
    public FileContents retrieveTreatmentFileContents(Treatment t, GpdFile f) {
        return retrieveContents("retrieveTreatmentFileContents", t.treatmentId, f.getFilename());
    }

    @Override
    public FileContents retrievePatientFileContents(Patient p, GpdFile f) {
        return retrieveContents("retrievePatientFileContents", p.patientId, f.getFilename());
    }

    @Override
    public FileContents retrieveTreatmentDataContents(Treatment t, String datakey) {
        return retrieveContents("retrieveTreatmentDataContents", t.treatmentId, datakey);
    }

    /**
     * Returns null both when no contents row exists and when the query fails, so callers cannot
     * tell those two cases apart.
     */
    private FileContents retrieveContents(String statement, Integer idArg, String fileKeyArg) {
        FileContents contents;
        try (SqlSession session = factory.openSession()) {
            contents = session.selectOne(statement, new Object[] { idArg, fileKeyArg });
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#retrieveContents", e);
            contents = null;
        }
        return contents;
    }

    @Override
    public void storeTreatmentFileContents(Treatment t, GpdFile f, FileContents source) {
        storeContents("storeTreatmentFileContents", t.treatmentId, f.getFilename(), source);
    }

    @Override
    public void storePatientFileContents(Patient p, GpdFile f, FileContents source) {
        storeContents("storePatientFileContents", p.patientId, f.getFilename(), source);
    }

    @Override
    public void storeTreatmentDataContents(Treatment t, String datakey, FileContents source) {
        storeContents("storeTreatmentDataContents", t.treatmentId, datakey, source);
    }

    private void storeContents(String statement, Integer idArg, String fileKeyArg, FileContents source) {
        try (SqlSession session = factory.openSession()) {
            // Parameters are passed by position as [owner id, file key, contents, checksum], and
            // the mapped statement must read them in that order.
            session.update(statement, new Object[] { idArg, fileKeyArg, source.contents, source.checksum });
            session.commit();
        } catch (PersistenceException e) {
            // Unlike the other write methods, this one only logs the failure and does not rethrow
            // it, so the caller is not told the store failed.
            logger.log(Level.WARNING, "HsqldbDao#storeContents", e);
        }
    }

    @Override
    public void deleteTreatmentFileContents(Treatment t, GpdFile f) {
        deleteContents("deleteTreatmentFileContents", t.treatmentId, f.getFilename());
    }

    @Override
    public void deletePatientFileContents(Patient p, GpdFile f) {
        deleteContents("deletePatientFileContents", p.patientId, f.getFilename());
    }

    @Override
    public void deleteTreatmentDataContents(Treatment t, String datakey) {
        deleteContents("deleteTreatmentDataContents", t.treatmentId, datakey);
    }

    private void deleteContents(String statement, Integer idArg, String fileKeyArg) {
        try (SqlSession session = factory.openSession()) {
            // Parameters are [owner id, file key]; as with storeContents, a failure is only
            // logged.
            session.delete(statement, new Object[] { idArg, fileKeyArg });
            session.commit();
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, "HsqldbDao#deleteContents", e);
        }
    }
}
