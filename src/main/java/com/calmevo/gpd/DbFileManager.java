/*
 * Moves file contents between local paths and the database through GpdDAO for three kinds of item:
 * files attached to a treatment, files attached to a patient, and treatment data named by a string
 * key. Each public operation first runs prologue(), which returns false while the manager is
 * inactive so the operation does nothing, may show a wait dialog, and rereads the verbose-logging
 * preference; epilogue() then hides that dialog. Retrieval downloads only when the local file is
 * missing or its checksum differs from the database's, and storing records that same checksum for
 * the bytes it uploads. The prologue/epilogue flags live in instance fields, so one operation must
 * finish before the next begins.
 */
package com.calmevo.gpd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DbFileManager
    {
    private GpdDAO dao;
    /**
     * True only when setActive(true) was requested and the DAO reports that file contents are
     * supported; false by default, so nothing reaches the database until setActive() is called.
     */
    private boolean active;
    private boolean operationIndicator;
    /**
     * Records whether this operation's prologue() actually showed the wait dialog, so epilogue()
     * hides only a dialog it opened.
     */
    private boolean waitDlgShown;
    private boolean verboseLogging;

    // Operation types
    //
    private static final int OP_TREATMENT_FILE = 1;
    private static final int OP_PATIENT_FILE = 2;
    private static final int OP_TREATMENT_DATA = 3;


    public DbFileManager(GpdDAO dao)
        {
        this.dao = dao;
        }

    public void setActive(boolean active)
        {
        this.active = (active && dao.fileContentsSupported());
        }

    public void setShowOperationIndicator(boolean operationIndicator)
        {
        this.operationIndicator = operationIndicator;
        }

    private boolean prologue(String msg)
        {
        if (active)
            {
            // The no-argument prologue() passes null, so the delete operations never show the wait
            // dialog even when the indicator is on.
            if (operationIndicator && msg != null)
                {
                GUIUtils.showWaitDialog("Database Operation", msg);

                waitDlgShown = true;
                }
            else
                waitDlgShown = false;

            // The preference is read on every operation, so a change takes effect on the next call
            // without recreating the manager.
            verboseLogging = Utils.parseBoolean(GPD.prefs.getProperty("verbose_database_logging"));

            return(true);
            }

        return(false);
        }

    private boolean prologue()
        {
        return(prologue(null));
        }

    private void epilogue()
        {
        if (waitDlgShown)
            {
            GUIUtils.hideWaitDialog();

            waitDlgShown = false;
            }
        }

    private void retrieveFileContents(final int opType, Treatment t, Patient p, GpdFile f, String datakey, Path destination) throws IOException
        {
        // Used only in log messages; treatment data has no GpdFile, so its key is logged instead.
        String filename = (opType == OP_TREATMENT_DATA ? datakey : f.getFilename());
        boolean needDownload = true;

        // If this file exists locally then do an initial comparison
        // of its checksum with the one from the database to save
        // the cost of actually retrieving the file from the DB server.
        //
        if (Files.exists(destination))
            {
            GpdDAO.FileContentsInfo info = null;

            switch (opType)
                {
                case OP_TREATMENT_FILE :
                    info = dao.getTreatmentFileContentsInfo(t, f);

                    break;

                case OP_PATIENT_FILE :
                    info = dao.getPatientFileContentsInfo(p, f);

                    break;

                case OP_TREATMENT_DATA :
                    info = dao.getTreatmentDataContentsInfo(t, datakey);

                    break;
                }

            // When the database holds no contents for an existing local file, the local copy is
            // kept as it is and nothing is uploaded here.
            if (!info.exists)
                {
                verboseLog("DB doesn't contain file contents for local file: %s", filename);

                needDownload = false;
                }
            else
                {
                // The whole local file is read into memory and hashed with the same checksum32
                // that storeFileContents() records, so an unchanged file skips the download.
                final byte[] currentContents = Files.readAllBytes(destination);
                final int currentChecksum = Utils.checksum32(currentContents);

                if (info.checksum == currentChecksum)
                    {
                    verboseLog("DB checksum validated for file: %s", filename);

                    needDownload = false;
                    }
                else
                    verboseLog("DB checksum mismatch for file: %s", filename);
                }
            }

        // Reached when the local file is missing or its checksum differs; a missing local file
        // never consults the contents info.
        if (needDownload)
            {
            verboseLog("Retrieving DB file: %s", filename);

            GpdDAO.FileContents fc = null;

            switch (opType)
                {
                case OP_TREATMENT_FILE :
                    fc = dao.retrieveTreatmentFileContents(t, f);

                    break;

                case OP_PATIENT_FILE :
                    fc = dao.retrievePatientFileContents(p, f);

                    break;

                case OP_TREATMENT_DATA :
                    fc = dao.retrieveTreatmentDataContents(t, datakey);

                    break;
                }

            // A null result writes nothing and leaves any existing local file untouched; otherwise
            // Files.write creates the file or truncates and replaces it.
            if (fc != null)
                Files.write(destination, fc.contents);
            }
        }

    public void retrieveTreatmentFileContents(Treatment t, GpdFile f, Path destination) throws IOException
        {
        if (!prologue("Retrieving treatment file..."))
            return;

        // The finally block hides the wait dialog even when the retrieval throws an IOException.
        try
            {
            retrieveFileContents(OP_TREATMENT_FILE, t, null, f, null, destination);
            }
        finally
            {
            epilogue();
            }
        }

    public void retrievePatientFileContents(Patient p, GpdFile f, Path destination) throws IOException
        {
        if (!prologue("Retrieving patient file..."))
            return;

        try
            {
            retrieveFileContents(OP_PATIENT_FILE, null, p, f, null, destination);
            }
        finally
            {
            epilogue();
            }
        }

    public void retrieveTreatmentDataContents(Treatment t, String datakey, Path destination) throws IOException
        {
        if (!prologue("Retrieving treatment data..."))
            return;

        try
            {
            retrieveFileContents(OP_TREATMENT_DATA, t, null, null, datakey, destination);
            }
        finally
            {
            epilogue();
            }
        }

    private void storeFileContents(final int opType, Treatment t, Patient p, GpdFile f, String datakey, Path source) throws IOException
        {
        String filename = (opType == OP_TREATMENT_DATA ? datakey : f.getFilename());
        GpdDAO.FileContents fc = new GpdDAO.FileContents();

        // The checksum is computed from exactly the bytes being uploaded, which is what a later
        // retrieval compares against the local file.
        fc.contents = Files.readAllBytes(source);
        fc.checksum = Utils.checksum32(fc.contents);

        verboseLog("Storing DB file: %s", filename);

        switch (opType)
            {
            case OP_TREATMENT_FILE :
                dao.storeTreatmentFileContents(t, f, fc);

                break;

            case OP_PATIENT_FILE :
                dao.storePatientFileContents(p, f, fc);

                break;

            case OP_TREATMENT_DATA :
                dao.storeTreatmentDataContents(t, datakey, fc);

                break;
            }
        }

    public void storeTreatmentFileContents(Treatment t, GpdFile f, Path source) throws IOException
        {
        if (!prologue("Storing treatment file..."))
            return;

        try
            {
            storeFileContents(OP_TREATMENT_FILE, t, null, f, null, source);
            }
        finally
            {
            epilogue();
            }
        }

    public void storePatientFileContents(Patient p, GpdFile f, Path source) throws IOException
        {
        if (!prologue("Storing patient file..."))
            return;

        try
            {
            storeFileContents(OP_PATIENT_FILE, null, p, f, null, source);
            }
        finally
            {
            epilogue();
            }
        }

    public void storeTreatmentDataContents(Treatment t, String datakey, Path source) throws IOException
        {
        if (!prologue("Storing treatment data..."))
            return;

        try
            {
            storeFileContents(OP_TREATMENT_DATA, t, null, null, datakey, source);
            }
        finally
            {
            epilogue();
            }
        }

    public void deleteTreatmentFileContents(Treatment t, GpdFile f)
        {
        if (!prologue())
            return;

        verboseLog("Deleting DB file: %s", f.getFilename());

        dao.deleteTreatmentFileContents(t, f);

        // prologue() without a message never sets waitDlgShown, so this epilogue() finds no dialog
        // to hide.
        epilogue();
        }

    public void deletePatientFileContents(Patient p, GpdFile f)
        {
        if (!prologue())
            return;

        verboseLog("Deleting DB file: %s", f.getFilename());

        dao.deletePatientFileContents(p, f);

        epilogue();

        }

    public void deleteTreatmentDataContents(Treatment t, String datakey)
        {
        if (!prologue())
            return;

        verboseLog("Deleting DB file: %s", datakey);

        dao.deleteTreatmentDataContents(t, datakey);

        epilogue();
        }

    private void verboseLog(String msg, Object... args)
        {
        // Formatting happens only when verbose logging is on, so String.format is skipped
        // otherwise.
        if (verboseLogging)
            Utils.logger.info(String.format(msg,  args));
        }
    }
