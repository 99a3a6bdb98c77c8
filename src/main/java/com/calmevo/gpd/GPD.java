package com.calmevo.gpd;

import com.calmevo.gpd.gui.GuiLoader;
import com.jformdesigner.model.FormModel;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.joda.time.LocalDateTime;

public class GPD {
    /**
     *  Program Version
     */
    public static String VERSION;
    /**
     *  List of keys in the config file containing paths to required
     *  directories.
     */
    public static final List<String> REQUIRED_DIRECTORY_KEYS = Arrays.asList(
            "database-dir", "files-dir", "temp-dir",
            "backup-dir", "logs-dir", "printout-dir"
    );
    /**
     * Minimum number of characters a license key must have to be saved to disk.
     */
    static final int LICENSE_KEY_MIN_LENGTH = 6;

    // Variable name used to lookup the "My Documents" directory.
    private static final String USERDOCS_VARNAME = "USERDOCS";
    private static final String HOMEDIR_VARNAME = "USERHOME";
    private static final String APPDATA_VARNAME = "APPDATA";

    // Name of zip file containing new default config files.
    private static final String DIST_CONFIG_ZIP_NAME = "dist-config.zip";
    private static final String PORTABLE_MODE_FILENAME = "portable-mode.txt";
    private static final String VERSION_FILE_PATH = "resources/GPD.ver";

    // Application-wide variables
    public static boolean pdfLibAvailable;                  // Whether the iText PDF library is available.
    static Properties config;                               // The contents of the configuration file.
    static Properties driverConfig;                          // The contents of the driver configuration file.
    static Properties serverConfig;                         // The contents of the server preferences file.
    static Properties dbConfig;                             // The contents of the database config file.
    static Properties prefs;                                // Persistent user preferences (user.prefs file)
    static File configFile;                                 // The configuration file: gpd.config
    static File configDir;                                  // The directory containing the configuration file.
    static Path configPath;                                 // As above, for NIO
    static Path resourcePath;                               // Path to app-internal resources
    static Path userDocsPath;                               // "My Documents" directory of current user
    static Path userHomePath;                               // Home directory of current user
    static Path appDataPath;                                // User's "Application Data" directory
    static Map<String, Path> directoryPaths;                // Maps data directory keys to their resolved paths
    static String licenseText;                              // License text, entered by user
    static String licenseKey;                               // License key, entered by user
    static Path licensePath;                                // Path to persistent license information
    static Path prefsPath;                                  // Path to user preferences file.
    static Path extraPrefsPath;                             // Path to the "extra" user preferences file.
    static Path serverPrefsPath;                            // Path to the http server preferences file
    static Path templatePath;                               // The location of the directory containing the patient and treatment templates.
    static Path patientTemplatePath;                        // The resolved path to the patient template file.
    static Path treatmentTemplatePath;                      // The resolved path to the treatment template file.
    static Path summaryReplacementsPath;                    // The resolved path to the summary-replacements file.
    static Path hl7QueryTemplatePath;                       // Path to the HL7 query message template file.
    static Path hl7PatientTemplatePath;                     // Path to the HL7 admission-discharge-transfer message template file.
    static Path hl7MessageTemplatePath;                     // Path to the HL7 treatment report message template file.
    static Path guiConfigPath;                              // Path to the GUI configuration file, gui-config.xml.

    static GuiLoader guiLoader;                             // Object to dynamically load the GUI declaratively
    static final String GUEST_USERNAME = "guest";           // Username assigned to the default "Guest" user with no password.
    static final String ANONYMOUS_PATIENT_NAME = "--ANONYMOUS--";  // Name assigned to the default patient for the guest user.

    static GpdDAO dao;                                      // Data Access Object.
    static FileManager fileMan;                             // A facade for file I/O.
    static DbFileManager dbFileMan;                         // A facade for file I/O with data stored in the database.
    static Driver driver;                                   // The machine driver
    static StrSubstitutor envSub;                           // Used to replace environment variables in strings from the config file.

    static User guestUser;
    static LoginFrame loginWindow;
    static UserAdminFrame adminWindow;
    static PatientList patientWindow;
    static TreatmentList treatmentWindow;
    static FileDialog fileDialog;
    static PreferencesDialog prefsDialog;

    static String bootupError;                              // Holds error messages from bootup, if any.

    // These variables can be set during shutdown.
    static boolean updateOnExit;                            // Run the updater when the program exits.
    static boolean dbMigrated;                              // (Only during migration) Was the DB successfully migrated.

    private static String lafClassName;

    /**
     * Main entry point for the GPD program.  Any command-line argument is
     * taken as the location of the configuration file (gpd.config); the last
     * one given wins.  The default is in the "config/" subdirectory relative to
     * the current working directory.
     *
     * @param mainArgs Array of command-line arguments.
     * @throws IOException if a required file or directory can't be created or copied.
     */
    public static void main(String[] mainArgs) throws IOException {
        // Every argument is taken as a config file path, so when several are given the last one
        // wins.
        LinkedList<String> args = new LinkedList<String>(Arrays.asList(mainArgs));

        // Parse command-line args
        while (!args.isEmpty()) {
            String arg = args.removeFirst();

            switch (arg) {
                default:
                    configFile = new File(arg);
            }
        }

        // Use default config file if none exists from the command-line.
        if (configFile == null)
            configFile = new File("config/gpd.config");

        // Extract any new config files from the distribution
        unzipNewConfigFiles();

        // Load configuration
        if (!loadConfig(configFile)) {
            Utils.println("Error reading config file! Exiting");
            System.exit(1);
        }

        // Determine if we're running in portable mode or normal mode
        // If in portable mode, directories that are normally in the OS are in the
        // relative subdirectories: portable/userdocs, portable/userhome, and portable/appdata
        boolean portableMode = checkForPortableMode();

        // Fill in the global VERSION variable.
        VERSION = loadVersion();

        // resolveConfigPath resolves against configPath, so this must be set before the first
        // resolveConfigPath call below.
        configPath = configDir.toPath();
        resourcePath = configPath.resolveSibling("resources").normalize();

        // Set the "userdocs", "userhome", and "appdata" directories
        if (portableMode) {
            userDocsPath = Paths.get("portable/userdocs").toAbsolutePath();
            userHomePath = Paths.get("portable/userhome").toAbsolutePath();
            appDataPath = Paths.get("portable/appdata").toAbsolutePath();
        } else {
            userDocsPath = FileSystemView.getFileSystemView().getDefaultDirectory().toPath().toAbsolutePath();
            userHomePath = Paths.get(System.getProperty("user.home")).toAbsolutePath();
            String appdata = System.getenv("APPDATA");
            // APPDATA is usually unset outside Windows. In that case app data falls back to the
            // documents directory.
            appDataPath = (appdata == null) ? userDocsPath : Paths.get(appdata).toAbsolutePath();
        }

        // Load license information, or start the license dialog if no license file exists.
        licensePath = resolveConfigPath("license-file", "${userhome}/.gpd/gpd-license");
        if (Files.isDirectory(licensePath))   // In case license-file isn't correctly specified.
            licensePath = licensePath.resolve("gpd-license");

        // Make sure the parent directory of the license file will exist (needed to save the license file later)
        Files.createDirectories(licensePath.toAbsolutePath().getParent());

        // Short-circuits: loadLicenseFile only runs if the file exists. It can fill licenseText
        // and licenseKey even when the key is invalid, so both are cleared before the dialog.
        if (!(Files.exists(licensePath) && loadLicenseFile(licensePath))) {
            // If a valid license is not found, show the license dialog.
            licenseKey = null;
            licenseText = null;

            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        setLookAndFeel();

                        LicenseDialog d = new LicenseDialog(null);

                        d.show();

                        if (d.validLicenseEntered() || d.tempLicenseUsed()) {
                            licenseText = d.getLicenseText();
                            licenseKey = d.getLicenseKey();
                        }
                    }
                });
            } catch (InvocationTargetException | InterruptedException e) {
                // A failed or interrupted dialog counts as no license, and the check below exits
                // the program.
                e.printStackTrace();
                licenseText = null;
            }

            // Exit the program if we don't have a license.
            if (licenseText == null)
                System.exit(1);

            // Save the license information to disk for future use.
            if (licenseKey.length() >= LICENSE_KEY_MIN_LENGTH) {
                try (BufferedWriter writer = Files.newBufferedWriter(licensePath, StandardCharsets.UTF_8)) {
                    writer.append(licenseText).append('\n');
                    writer.append(licenseKey).append('\n');
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(null,
                        "I couldn't save your license information to disk.\n" +
                            "You'll have to enter it again the next time you run the program.",
                        "License Save Error",
                        JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        }

        // Set the location of the user preferences file.
        prefsPath = resolveConfigPath("user-prefs", "${appdata}/GPD/user/user.prefs");
        Files.createDirectories(prefsPath.toAbsolutePath().getParent());

        if (!Files.exists(prefsPath))
            Files.copy(resolveConfigPath("default-prefs", "default.prefs"), prefsPath);

        // Load the user preferences
        loadPrefs(prefsPath, true);

        // Load any "extra" user prefs that shouldn't go into the regular prefs file
        extraPrefsPath = prefsPath.resolveSibling("extra.prefs");
        if (!Files.exists(extraPrefsPath)) Files.createFile(extraPrefsPath);
        loadPrefs(extraPrefsPath, false);

        // Load the server configuration file.  Create it if it doesn't exist.
        serverPrefsPath = resolveConfigPath("server-prefs", "${userhome}/.gpd/server.prefs");
        if (!Files.exists(serverPrefsPath))
            Files.copy(resolveConfigPath("default-server-prefs", "server-default.prefs"), serverPrefsPath);
        loadServerPrefs(serverPrefsPath);

        // Create the summary replacements file from the default if it doesn't exist
        summaryReplacementsPath = resolveConfigPath("summary-replacements", "${userhome}/.gpd/summary-replacements.txt");
        if (!Files.exists(summaryReplacementsPath))
            Files.copy(resolveConfigPath("default-summary-replacements", "default-summary-replacements.txt"), summaryReplacementsPath);

        // Load the user-customizable patient & treatment templates
        // If the user version doesn't exist, make them a copy of the default version.
        templatePath = resolveConfigPath("template-path", "${userhome}/.gpd");
        if (!Files.exists(templatePath))
            Files.createDirectories(templatePath);

        patientTemplatePath = templatePath.resolve(config.getProperty("patient-template.user", "patient-template.txt"));
        if (!Files.exists(patientTemplatePath))
            Files.copy(resolveConfigPath("patient-template.default", "patient.template"), patientTemplatePath);

        treatmentTemplatePath = templatePath.resolve(config.getProperty("treatment-template.user", "treatment-template.txt"));
        if (!Files.exists(treatmentTemplatePath))
            Files.copy(resolveConfigPath("treatment-template.default", "treatment.template"), treatmentTemplatePath);

        // All three HL7 user templates are seeded from the same default file. They diverge only
        // once the user edits them.
        hl7QueryTemplatePath = templatePath.resolve(config.getProperty("HL7-query-template.user", "HL7-query-template.txt"));
        if (!Files.exists(hl7QueryTemplatePath))
            Files.copy(resolveConfigPath("HL7-template.default", "HL7-template.txt"), hl7QueryTemplatePath);

        hl7PatientTemplatePath = templatePath.resolve(config.getProperty("HL7-patient-template.user", "HL7-patient-template.txt"));
        if (!Files.exists(hl7PatientTemplatePath))
            Files.copy(resolveConfigPath("HL7-template.default", "HL7-template.txt"), hl7PatientTemplatePath);

        hl7MessageTemplatePath = templatePath.resolve(config.getProperty("HL7-message-template.user", "HL7-message-template.txt"));
        if (!Files.exists(hl7MessageTemplatePath))
            Files.copy(resolveConfigPath("HL7-template.default", "HL7-template.txt"), hl7MessageTemplatePath);

        // Locate the GUI configuration file, gui-config.xml.
        // If this file doesn't exist, guiConfigPath is left null.
        guiConfigPath = resolveConfigPath("gui-config", "gui-config.xml");
        // A null path is passed on to GuiLoader to mean "no GUI config file".
        if (!Files.exists(guiConfigPath)) {
            guiConfigPath = null;
        }

        // Load database configuration
        loadDbConfig(resolveConfigPath("database.config", "database.config"));

        // Import initial preferences if this is the first time running GPD.
        if (prefs.getProperty("GPD_initial_prefs_loaded") == null) {
            Path initialPrefsPath = resolveConfigPath("initial-prefs-import", "initial-prefs.zip");
            if (Files.exists(initialPrefsPath))
                PreferencesDialog.importInitialPrefs(initialPrefsPath);

            prefs.setProperty("GPD_initial_prefs_loaded", "true");
        }

        // Ensure that the required working directories exist
        directoryPaths = new TreeMap<>();
        try {
            ensureDataDirectoriesPresent(directoryPaths);
        } catch (IOException e1) {
            Utils.println("I couldn't create the data directories for GPD!");
            Utils.println(e1.getMessage());
            System.exit(1);
        }

        // Configure logging.
        Utils.initLogging(configPath.resolve("logging.properties"), directoryPaths.get("logs-dir"));

        // Set the initial COM port and log the selection.
        Utils.setInitialCOMPort();
        Utils.logger.info(Utils.fmt("Selected COM port: \"%s\", \"%s\"",
            prefs.getProperty("thymatron_com_port_full_name"),
            prefs.getProperty("thymatron_com_port")
        ));

        // Dump the config file to stdout if requested.
        if (Utils.parseBoolean(config.getProperty("print-config"))) {
            config.list(Utils.messagePrintStream);

            Utils.println("");
            driverConfig.list(Utils.messagePrintStream);

            Utils.println("\nDerived directories:");

            Utils.println("configDir: " + configPath.toString());

            if (StringUtils.equalsIgnoreCase(driverConfig.getProperty("driver.type"), "external")) {
                Utils.println("client program working directory: " +
                    configPath.resolve(driverConfig.getProperty("driver.executable")).getParent().normalize()
                );
            }

            for (String key : REQUIRED_DIRECTORY_KEYS) {
                Utils.println(key + ": " + directoryPaths.get(key));
            }
        }

        // Check if we need to migrate the database to a new format.
        if (!Utils.parseBoolean(prefs.getProperty("use-new-db"))) {
            boolean migrated = migrateDB();
            prefs.setProperty("use-new-db", Boolean.toString(migrated));

            savePrefs(prefsPath);

            if (!migrated)
                return;
        }

        // Open the database and create the default user if it doesn't exist.
        //
        // If an error occurs while opening the database, dao is set to null,
        // and the global bootupError string is set to a description of the error.
        dao = new HsqldbDao(Utils.logger, Utils.parseBoolean(dbConfig.getProperty("use-batch-executor")));

        try {
            // Open or create and connect to the database.
            dao.openDB("gpd-db");

            // Create the GUEST user if it doesn't exist.
            guestUser = createUser(GUEST_USERNAME, "", dao);

            // Automatically create another user if requested.
            if (config.containsKey("auto-create-username")) {
                // The configured name may contain ${...} variables. createUser then lowercases it.
                createUser(
                        envSub.replace(config.getProperty("auto-create-username")),
                        "",
                        dao
                );
            }
        } catch (IOException ex) {
            // A null dao signals a failed database open to later code, including shutdown.
            // bootupError carries the message for display.
            dao = null;
            Utils.logger.log(Level.WARNING, "GPD#dao.openDB", ex);

            bootupError = "ERROR OPENING DATABASE:\n\n" + ex.getMessage() + "\n\n" +
                    "Please see the logs for details.";
        }

        // Create a file manager.
        fileMan = new FileManager(directoryPaths.get("files-dir"));
        if (dao != null) {
            // If the database was successfully opened and the preference isn't set yet,
            // record whether any stored password hashes exist.
            if (!prefs.containsKey("use_legacy_string_hash"))
                prefs.setProperty("use_legacy_string_hash", Boolean.toString(checkLegacyStringHash()));

            dbFileMan = new DbFileManager(dao);

            // If configured to store file contents in the database, enable
            // the database file manager.
            dbFileMan.setActive(Utils.parseBoolean(dbConfig.getProperty("store-contents")));
            dbFileMan.setShowOperationIndicator(Utils.parseBoolean(dbConfig.getProperty("operation-indicator")));
        }

        // Create a driver
        driver = new Driver(configPath, driverConfig);

        pdfLibAvailable = Utils.isClassAvailable("com.itextpdf.text.pdf.PdfReader");

        // Display the login window if running the GUI.
        if (Utils.parseBoolean(config.getProperty("run-gui"))) {
            // Swing objects are built on the event dispatch thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    guiLoader = new GuiLoader(guiConfigPath);

                    GUIUtils.initGraphics();
                    setLookAndFeel();

                    showLoginWindow();
                }
            });
        }
    }

    /**
     * Read the current program version from the local version file.
     *
     * @return the current program version.
     */
    private static String loadVersion() {
        String ver;

        try {
            // The version file is resolved against the working directory. If it can't be read, the
            // version becomes "UNKNOWN".
            ver = new String(Files.readAllBytes(Paths.get(VERSION_FILE_PATH))).trim();
        } catch (IOException e) {
            e.printStackTrace();
            ver = "UNKNOWN";
        }

        return ver;
    }

    /**
     * Determines whether the program is running in portable mode.
     * <p/>
     * Portable mode keeps its data & config in subdirectories
     * of the location of the program, without touching the normal
     * configuration locations for the OS.  It is on when the
     * "portable-mode.txt" file is present and its "portable-mode"
     * property is true.
     *
     * @return true if portable mode is on.
     * @throws IOException
     */
    private static boolean checkForPortableMode() throws IOException {
        // The file is looked up relative to the working directory. The portable subdirectories are
        // resolved against the working directory too.
        Path portableModePath = Paths.get(PORTABLE_MODE_FILENAME);

        if (!Files.exists(portableModePath)) return false;

        Properties portableProps = new Properties();

        try (FileReader reader = new FileReader(portableModePath.toFile())) {
            portableProps.load(reader);
        } catch (IOException e) {
            // An unreadable portable-mode file means normal mode.
            e.printStackTrace();
            return false;
        }

        return Utils.parseBoolean(portableProps.getProperty("portable-mode"));
    }

    /**
     * Resolve the value of the given <code>property</code> in the config file
     * into a path, expanding any variables.
     * <p/>
     * Variables in the path are filled in using the environment variables
     * defined for the given architecture.
     *
     * @param property   the property containing the path to resolve.
     * @param defaultVal default value to use if the property doesn't exist.
     * @return the resolved path.
     */
    private static Path resolveConfigPath(String property, String defaultVal) {
        // Created lazily on first use. By then the user directory paths must already be set.
        if (envSub == null) {
            envSub = new StrSubstitutor(new EnvVarStrLookup());
        }

        String dir = config.getProperty(property, defaultVal);

        // Relative values resolve against the config directory, and absolute values are used as
        // they are. A missing property with a null default leads to resolve(null). loadConfig
        // fills in the required directory keys so ensureDataDirectoriesPresent never hits that
        // case.
        return configPath.resolve(envSub.replace(dir)).normalize();
    }

    /**
     * Try to load user preferences from the given file.
     *
     * @param path  Path to the file containing user preferences.
     * @param clear If true, clear the existing preferences before loading new ones.
     *              Otherwise, just add to or replace what exists.
     */
    static void loadPrefs(Path path, boolean clear) {
        // With clear=true, prefs are replaced and default values are filled in after loading. With
        // clear=false, the file's keys are added over the existing ones. A missing or unreadable
        // file leaves prefs unchanged, apart from the defaults.
        if (prefs == null) {
            prefs = new Properties();
        } else if (clear) {
            prefs.clear();
        }

        if (Files.exists(path)) {
            try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(path))) {
                prefs.load(bis);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (clear)
            PreferencesDialog.ensureDefaultPrefs(prefs);
    }

    /**
     * Saves the current user preferences to the given file.
     *
     * @param path Path to the file where user preferences should be saved.
     */
    static void savePrefs(Path path) {
        try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(path))) {
            prefs.store(bos, "GPD user preferences");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Extract any new default config files from the distribution zip file.
     * Delete the zip file when done.
     *
     * Any file from the zip file which doesn't exist in the same location relative to the
     * configuration file is put into that location.  All files are put into a
     * "reference" subdirectory of the config directory as well.
     */
    static void unzipNewConfigFiles() {
        // The zip is looked up relative to the working directory, not the config directory.
        Path distConfigPath = Paths.get(DIST_CONFIG_ZIP_NAME);

        if (!Files.exists(distConfigPath))
            return; // Nothing to do

        try {
            // Derived from configFile, because this runs before loadConfig has set the static
            // configDir.
            Path configDir = configFile.getAbsoluteFile().getParentFile().toPath();

            // If the config directory doesn't exist but can be created
            // then go ahead and create it right now.
            if (!Files.exists(configDir) && Files.isWritable(configDir.getParent()))
                Files.createDirectories(configDir);

            // If the config directory can't be written to, then just skip this step.
            if (!Files.isWritable(configDir)) {
                return;
            }

            Path referenceConfigDir = configDir.resolve("reference");
            if (!Files.exists(referenceConfigDir))
                Files.createDirectory(referenceConfigDir);

            try (ZipFile zipFile = new ZipFile(distConfigPath.toFile())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = entries.nextElement();
                    String filename = zipEntry.getName();

                    Path configEntry = configDir.resolve(filename);
                    Path referenceEntry = referenceConfigDir.resolve(filename);

                    try (InputStream is = zipFile.getInputStream(zipEntry);
                         OutputStream os = Files.newOutputStream(referenceEntry)) {
                        IOUtils.copy(is, os, 4096);
                    }

                    // A live config file is written only when missing, so user edits survive an
                    // upgrade.
                    if (!Files.exists(configEntry))
                        Files.copy(referenceEntry, configEntry);
                }
            }

            // Reached only if every entry was extracted. After an IOException the zip stays and
            // everything is extracted again next time.
            Files.delete(distConfigPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load server preferences from the server preferences file.
     *
     * @param path the path to the server preferences file.
     */
    static void loadServerPrefs(Path path) {
        serverConfig = new Properties();

        if (Files.exists(path)) {
            try (FileReader reader = new FileReader(path.toFile())) {
                serverConfig.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Load database configuration from the database config file.
     *
     * @param dbConfigPath the path to the database config file.
     */
    private static void loadDbConfig(Path dbConfigPath) {
        dbConfig = new Properties();

        if (Files.exists(dbConfigPath)) {
            try (FileReader reader = new FileReader(dbConfigPath.toFile())) {
                dbConfig.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Migrate the database from the old format (JDBM) to the new format (HSQLDB)
     * if necessary.
     *
     * @return true if the database does not need migration or was migrated, false otherwise.
     */
    private static boolean migrateDB() {
        // Without the old JDBM file there is nothing to migrate, which counts as success.
        if (!Files.exists(directoryPaths.get("database-dir").resolve("GPD.jdbm.dbf.0")))
            return true;

        dbMigrated = false;

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        migrateDBHelper();
                    } catch (IOException e) {
                        e.printStackTrace();
                        GUIUtils.hideWaitDialog();
                        JOptionPane.showMessageDialog(null, "Database migration failed:\n" + e.getMessage(),
                            "Migration Error", JOptionPane.ERROR_MESSAGE);
                        // A failed migration ends the program here. The old database files are
                        // left in place, because deletion comes only after a complete copy.
                        System.exit(1);
                    }
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
        }

        // Set to true only by migrateDBHelper after a finished migration. Choosing Exit or closing
        // the prompt leaves it false.
        return dbMigrated;
    }

    /**
     * The actual method that does the work of migrating
     * the database.
     *
     * @throws IOException
     */
    private static void migrateDBHelper() throws IOException {
        setLookAndFeel();

        int res = JOptionPane.showOptionDialog(
                null,
                "GPD needs to perform a one-time database format migration.\n\n" +
                        "Choose 'Migrate' to perform it now, or 'Exit' to quit the program.",
                "Migrate Database",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                new Object[] { "Migrate", "Exit" },
                null
        );

        // 0 is the "Migrate" option. Closing the dialog returns -1 and is handled like "Exit".
        if (res == 0) {
            GUIUtils.showWaitDialog("Migrating", "Migrating data...");

            Path databaseDir = directoryPaths.get("database-dir");
            JdbmDAO jdao = new JdbmDAO();
            HsqldbDao hdao = new HsqldbDao(Utils.logger, Utils.parseBoolean(dbConfig.getProperty("use-batch-executor")));

            jdao.openDB(databaseDir.resolve("GPD.jdbm").toString());
            hdao.openDB("gpd-db");

            try {
                // Copy all data from the old DB to the new DB
                for (String username : jdao.getUsernames()) {
                    User u = jdao.getUser(username);
                    hdao.saveUser(u);

                    for (Patient p : jdao.getPatients(u)) {
                        hdao.savePatient(p);

                        for (Treatment t : jdao.getTreatments(p)) {
                            hdao.saveTreatment(t);
                        }
                    }
                }
            } finally {
                hdao.closeDB();
                jdao.closeDB();
            }

            // Delete old db files
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(databaseDir, "GPD.jdbm.*")) {
                for (Path p : dirStream) Files.delete(p);
            }

            // Set the migrated flag to true
            GUIUtils.hideWaitDialog();
            JOptionPane.showMessageDialog(null, "Database migration complete.");
            dbMigrated = true;
        }
    }

    /**
     * Set the look-and-feel of the GUI to what's configured in the config file.
     */
    static void setLookAndFeel() {
        // The look-and-feel is applied once. Later calls do nothing once a class name has been
        // chosen.
        if (lafClassName == null) {
            String laf = config.getProperty("laf", "system");

            // An unknown "laf" value, or a missing Nimbus, leaves lafClassName null. The set call
            // then fails silently and the lookup is retried on the next call.
            switch (laf) {
                case "system":
                    lafClassName = UIManager.getSystemLookAndFeelClassName();
                    break;

                case "default":
                case "metal":
                    lafClassName = UIManager.getCrossPlatformLookAndFeelClassName();
                    break;

                case "nimbus":
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                        if ("Nimbus".equals(info.getName())) {
                            lafClassName = info.getClassName();
                            break;
                        }
                    }
                    break;
            }

            try {
                UIManager.setLookAndFeel(lafClassName);
            } catch (Exception e) {
                // Might as well use the default, so do nothing.
            }
        }
    }

    /**
     * Load License information from the given file.
     *
     * @param path the path to the file containing the license info.
     * @return true if the license was successfully read from the given file.
     */
    private static boolean loadLicenseFile(Path path) {
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);

            // Fewer than two lines is an invalid license. Lines after the second are ignored.
            if (lines.size() < 2)
                return false;

            licenseText = lines.get(0);
            licenseKey = lines.get(1);

            return License.validateKey(licenseText, licenseKey);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks whether the admin or any user has a non-empty stored password hash.
     *
     * @return true if the admin password hash or any user's password hash is non-empty, false otherwise.
     */
    private static boolean checkLegacyStringHash() {
        if (!dao.getAdminPasswordHash().isEmpty()) {
            return true;
        }

        for (String username : dao.getUsernames()) {
            User u = dao.getUser(username);

            if (!u.passwordHash.isEmpty())
                return true;
        }

        return false;
    }

    /**
     * Create a User with the given credentials if it doesn't exist.
     * An anonymous Patient is also created for the new User.
     *
     * @param username the username for the new User
     * @param password the password for the new User.
     * @param dao      the Data Access Object to query for the User's existence and save the User to.
     * @return the existing or newly created User.
     * @throws IOException if there's a database access problem.
     */
    static User createUser(String username, String password, GpdDAO dao) throws IOException {
        // Lookup and storage both use the lower-case name, so names differing only in case map to
        // one user.
        username = username.toLowerCase(); // username is case-insensitive (i.e., stored in lower-case)
        User u = dao.getUser(username);

        // An existing user is returned unchanged and the password argument is ignored. Only a
        // newly created user gets the anonymous patient.
        if (u == null) {
            String pwHash = Utils.hashPassword(password);

            u = new User(username, pwHash);

            Patient p = new Patient(u);
            p.name = ANONYMOUS_PATIENT_NAME;

            // The user is saved before its patient.
            dao.saveUser(u);
            dao.savePatient(p);
        }

        return u;
    }

    /**
     * Delete the given user from the GPD database.
     *
     * @param username the username of the User to delete.
     * @throws IOException if there's a database access error.
     */
    static void deleteUser(String username, GpdDAO dao) throws IOException {
        // The name is looked up as given. createUser stores names in lower case.
        User u = dao.getUser(username);
        if (u == null) return;

        List<Patient> patients = dao.getPatients(u);
        // This batch encloses the nested batch that deletePatient begins for each patient.
        dao.beginBatchOperation();

        for (Patient p : patients) {
            deletePatient(p, dao);
        }

        dao.deleteUser(u);
        dao.endBatchOperation();
    }

    /**
     * Delete the given patient from the GPD database.
     *
     * @param p the Patient to delete.
     * @throws IOException if there's a database access error.
     */
    static void deletePatient(Patient p, GpdDAO dao) throws IOException {
        List<Treatment> treatments = dao.getTreatments(p);
        dao.beginBatchOperation();

        for (Treatment t : treatments) {
            deleteTreatment(t, dao);
        }

        // The patient's files are removed before its database record, and the same order applies
        // to treatments in deleteTreatment.
        fileMan.deletePatientDirectory(p);
        dao.deletePatient(p);

        dao.endBatchOperation();
    }

    /**
     * Delete the given treatment from the GPD database.
     *
     * @param t the treatment to delete.
     * @throws IOException if there's a database access error.
     */
    static void deleteTreatment(Treatment t, GpdDAO dao) throws IOException {
        fileMan.deleteTreatmentDirectory(t);
        dao.deleteTreatment(t);
    }

    /**
     * Load GPD configuration from the given file.
     *
     * @param configFile the file containing configuration data.
     * @return true if configuration file and required driver config files were read.
     */
    static boolean loadConfig(File configFile) {
        config = new Properties();

        try (FileReader reader = new FileReader(configFile)) {
            config.load(reader);

            configDir = configFile.getAbsoluteFile().getParentFile();

            // The driver config path is relative to the config directory. Without a driver.config
            // key, driverConfig is not loaded and loading fails on first start.
            if (config.containsKey("driver.config")) {
                try (FileReader driverReader = new FileReader(new File(configDir, config.getProperty("driver.config")))) {
                    driverConfig = new Properties();
                    driverConfig.load(driverReader);
                }
            }
        } catch (IOException e) {
            config = null;
            driverConfig = null;
        }

        if (config == null || driverConfig == null)
            return false;

        // Provide default data directory locations if they were omitted from the config file.
        for (String key : REQUIRED_DIRECTORY_KEYS) {
            if (!config.containsKey(key))
                config.setProperty(key, Utils.fmt("${userdocs}/GPD/data/%s", StringUtils.split(key, '-')[0]));
        }

        return true;
    }

    /**
     * Create the specified data directories if they don't exist and put their resolved
     * paths into the given Map.
     *
     * @param directoryPaths (Output) a Map where the paths to the required directories will be stored.
     * @throws IOException if a directory needed to be created but couldn't.
     */
    private static void ensureDataDirectoriesPresent(Map<String, Path> directoryPaths) throws IOException {
        for (String key : REQUIRED_DIRECTORY_KEYS) {
            // The null default relies on loadConfig having filled in every required key.
            Path path = resolveConfigPath(key, null);
            directoryPaths.put(key, path);

            Files.createDirectories(path);
        }
    }

    /**
     * Show the "initial" Login window.
     */
    static void showLoginWindow() {
        // Each window is created once and reused, keeping the dao it was built with.
        if (loginWindow == null)
            loginWindow = new LoginFrame(dao);

        loginWindow.setVisible(true);
    }

    /**
     * Show the user administration window.
     */
    static void showManageUsersWindow(boolean init) {
        if (adminWindow == null)
            adminWindow = new UserAdminFrame(dao);

        if (init)
            adminWindow.init();

        adminWindow.setVisible(true);
    }

    /**
     * Show the Patient List Window.
     *
     * @param u the user logged in.
     */
    static void showPatientWindow(User u) {
        if (patientWindow == null)
            patientWindow = new PatientList(dao);

        // Re-initialized on every showing for the given user.
        patientWindow.init(u);
        patientWindow.setVisible(true);
    }

    /**
     * Show the Treatment List Window.
     *
     * @param p the patient being considered.
     */
    static void showTreatmentWindow(Patient p) {
        if (treatmentWindow == null)
            treatmentWindow = new TreatmentList(dao);

        treatmentWindow.init(p);
        treatmentWindow.setVisible(true);
    }

    /**
     * Show the window for manipulating the user's preferences.
     */
    static void showPrefsDialog() {
        if (prefsDialog == null)
            prefsDialog = new PreferencesDialog(dao);

        prefsDialog.show(prefs);
    }

    /**
     * Close all resources used by GPD and exit the program.
     *
     * @param showWaitMsg whether to popup a message dialog with information during the shutdown operations.
     */
    static void shutdown(boolean showWaitMsg) {
        // Logging is set up partway through startup. Before that there is no logger, so the
        // program exits at once with code 2 and skips all cleanup.
        if (Utils.logger == null)
            System.exit(2);

        Utils.logger.info("GPD Shutting down...");

        // Stays 1 unless every shutdown step below succeeds. If the database never opened, the
        // block is skipped and prefs are not saved, so the program exits with 1.
        int exitcode = 1;

        if (dao != null) { // If the database is not open, don't do anything here.
            boolean clearDB = Utils.parseBoolean(config.getProperty("clear-patient-database-on-shutdown"));

            // Optimize and backup the database
            String msg = (clearDB) ? "Clearing all patient and treatment data..." :
                    "Shutdown: Optimizing & backing-up database...";

            if (showWaitMsg) GUIUtils.showWaitDialog("Shutting down", msg);

            try {
                // Deleting every patient also removes each user's anonymous patient and the
                // patient files.
                if (clearDB) {
                    for (String username : dao.getUsernames()) {
                        User u = dao.getUser(username);

                        for (Patient p : dao.getPatients(u)) {
                            deletePatient(p, dao);
                        }
                    }
                }

                if (Utils.parseBoolean(dbConfig.getProperty("defrag-on-shutdown")))
                    dao.defrag();

                // The database is closed before backupDB zips its directory, so the backup is
                // taken from closed files.
                dao.closeDB();

                // Don't back up the database if it was cleared or if file contents are stored in the database.
                if (!clearDB && !Utils.parseBoolean(dbConfig.getProperty("store-contents"))) {
                    backupDB();
                }

                savePrefs(prefsPath);

                FileUtils.cleanDirectory(directoryPaths.get("temp-dir").toFile());
                FileUtils.cleanDirectory(directoryPaths.get("printout-dir").toFile());

                updateUpdater();

                exitcode = 0;
            } catch (IOException | URISyntaxException e) {
                Utils.logger.log(Level.WARNING, "shutdown()", e);
            }

            if (showWaitMsg)
                GUIUtils.hideWaitDialog();

            // The updater still runs if a step above failed, because this check is outside the
            // try.
            if (updateOnExit)
                Updater.runUpdater();
        }

        // Handlers are closed so buffered log output is flushed before System.exit.
        for (Handler h : Utils.logger.getHandlers()) {
            h.close();
        }

        System.exit(exitcode);
    }

    /**
     * Update the updater by overwriting updater/updater.jar with lib/gpd.jar
     * when their modification times differ by more than one minute.
     */
    private static void updateUpdater() throws IOException {
        Path gpdPath = Paths.get("lib/gpd.jar");
        Path updaterPath = Paths.get("updater/updater.jar");

        if (!(Files.exists(gpdPath) && Files.exists(updaterPath) && Files.isWritable(updaterPath)))
            return;

        long gpdModTime = Files.getLastModifiedTime(gpdPath).toMillis();
        long updaterModTime = Files.getLastModifiedTime(updaterPath).toMillis();

        // 60000 ms is one minute. Smaller differences are treated as the same build.
        if (Math.abs(gpdModTime - updaterModTime) > 60000) {
            // COPY_ATTRIBUTES carries over gpd.jar's modification time, so both times then match
            // and the copy isn't repeated on the next shutdown.
            Files.copy(gpdPath, updaterPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Back-up the files in the database directory to a .zip file in the backup directory
     * specified in the configuration file.  The number of zip files retained is also
     * given in the configuration file.
     *
     * @throws IOException        if something goes wrong
     * @throws URISyntaxException if the URI of the zip archive is malformed.
     */
    private static void backupDB() throws IOException, URISyntaxException {
        // Defaults to 10 retained backups.
        int numBackups = Utils.parseInt(config.getProperty("num-backups"), 10);

        // Don't back up anything if num-backups == 0
        if (numBackups == 0) return;

        // Spaces and colons in the timestamp become underscores, because colons aren't allowed in
        // Windows file names.
        String backupName = Utils.fmt("db-backup-%s.zip",
                StringUtils.replaceChars(
                        Utils.formatDateTime(LocalDateTime.now()), " :", "__"
                )
        );

        // Get a path in the user's "Temp" directory for the ZIP archive.
        Path tmpZipPath = FileUtils.getTempDirectory().toPath().resolve(backupName);

        // Prepare the Zip File System
        URI backupUri = tmpZipPath.toUri(); // Convert the file path to a URI
        // A "jar:" URI on the temp file's path lets the zip file system provider treat the archive
        // as a writable file system. With "create" set to "true", the archive is created if it
        // doesn't exist yet.
        URI zipUri = new URI("jar:" + backupUri.getScheme(), backupUri.getPath(), null);

        Map<String, String> env = new HashMap<>();
        env.put("create", "true");

        // Create the archive in the temp directory.
        try (FileSystem zipfs = FileSystems.newFileSystem(zipUri, env, null)) {
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directoryPaths.get("database-dir"))) {
                for (Path p : dirStream) {
                    Files.copy(p, zipfs.getPath("/" + p.getFileName()));
                }
            }
        }

        // The zip file system writes the archive when it is closed, so the archive is copied out
        // only after the try-with-resources above has finished.
        Path backupPath = directoryPaths.get("backup-dir").resolve(backupName);

        // Move the archive to the chosen location
        Files.copy(tmpZipPath, backupPath, StandardCopyOption.REPLACE_EXISTING);

        // Delete the archive from the temp directory
        Files.delete(tmpZipPath);

        // Delete old backup files, if necessary.
        SortedSet<Path> pathset = new TreeSet<>();

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directoryPaths.get("backup-dir"))) {
            for (Path p : dirStream)
                pathset.add(p);
        }

        // TreeSet orders backups by path name, so the first entries deleted are the lowest-sorting
        // names. That matches oldest-first only as far as formatDateTime output sorts in time
        // order. Every entry in backup-dir counts, not just db-backup zips. With 12 entries and
        // numBackups 10, the two lowest-sorting entries are deleted.
        for (int n = pathset.size() - numBackups; n > 0; n--) {
            Path p = pathset.first();
            Files.delete(p);
            pathset.remove(p);
        }
    }


    /**
     * A convenience class to wrap all of the GUI elements and logic needed to show a
     * "Register" dialog requesting a Name and Key to register the program per the user's license.
     */
    static class LicenseDialog implements ActionListener {
        private JDialog licenseDialog;
        private JTextField licenseTextField;
        private JTextField licenseKeyField;
        private JButton genKeyButton;
        private JButton validateButton;
        private JButton tempLicenseButton;

        private boolean validated;
        private boolean tempLicensed;

        private String licenseText;
        private String licenseKey;

        /**
         * Build the GUI.  Call show() to actually display the dialog.
         */
        LicenseDialog(Window owner) {
            try {
                FormModel model = FormLoader.load("com/calmevo/gpd/LicenseDialog.jfd");

                FormCreator creator = new FormCreator(model);

                licenseDialog = creator.createDialog(owner);
                licenseTextField = creator.getTextField("licenseTextField");
                licenseKeyField = creator.getTextField("licenseKeyField");
                genKeyButton = creator.getButton("genKeyButton");
                validateButton = creator.getButton("validateButton");
                tempLicenseButton = creator.getButton("tempLicenseButton");

                licenseDialog.setIconImage(GUIUtils.getGpdIcon(0,0).getImage());
                genKeyButton.addActionListener(this);
                validateButton.addActionListener(this);
                tempLicenseButton.addActionListener(this);

                // Hidden, so this code only ever shows the name and key path.
                tempLicenseButton.setVisible(false);

                licenseDialog.pack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void show() {
            // Each showing starts with no license accepted and key generation enabled again.
            tempLicensed = false;
            validated = false;
            genKeyButton.setEnabled(true);

            licenseDialog.setVisible(true);
        }

        boolean validLicenseEntered() {
            return validated;
        }

        boolean tempLicenseUsed() {
            return tempLicensed;
        }

        // ActionListener interface implementation
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == tempLicenseButton) {
                // The key "---" is shorter than LICENSE_KEY_MIN_LENGTH, so this license is never
                // written to disk.
                licenseText = "(Temporary Evaluation License)";
                licenseKey = "---";
                tempLicensed = true;

                licenseDialog.setVisible(false);
            } else if (source == genKeyButton) {
                // A key is only generated once a license name has been entered.
                if (licenseTextField.getText().trim().isEmpty()) {
                    JOptionPane.showMessageDialog(licenseDialog, "Please enter a License Name");

                    return;
                }

                GUIUtils.showWaitDialog("Key", "Generating Key...");
                licenseKeyField.setText(License.genSpecialKey());
                // Keeps the wait dialog up for at least one second.
                Utils.sleep(1000);
                GUIUtils.hideWaitDialog();

                // Disabled after one generated key, until the dialog is shown again.
                genKeyButton.setEnabled(false);
            } else if (source == validateButton) {
                // Stored before the empty check, so a rejected attempt leaves "" here. main reads
                // it only after validation or a temporary license.
                licenseText = licenseTextField.getText().trim();
                if (licenseText.isEmpty()) {
                    JOptionPane.showMessageDialog(licenseDialog, "Please enter a License Name");

                    return;
                }

                licenseKey = licenseKeyField.getText().trim();

                if (License.validateKey(licenseText, licenseKey)) {
                    validated = true;

                    JOptionPane.showMessageDialog(licenseDialog, "Thank you for entering your license!");

                    licenseDialog.setVisible(false);
                } else {
                    JOptionPane.showMessageDialog(licenseDialog,
                            "License information invalid",
                            "License Info",
                            JOptionPane.WARNING_MESSAGE
                    );
                }
            }
        }

        String getLicenseText() {
            return licenseText;
        }

        String getLicenseKey() {
            return licenseKey;
        }
    }

    /**
     * A StrLookup for the StrSubstitutor used to replace variables contained in the config file.
     * USERDOCS, USERHOME and APPDATA (case-insensitive) map to the resolved directories;
     * other keys are interpreted as environment variables.
     */
    static class EnvVarStrLookup extends StrLookup<String> {
        protected EnvVarStrLookup() {
            super();
        }

        @Override
        public String lookup(String key) {
            // Uppercasing uses the default locale.
            String keyUpper = key.toUpperCase();

            // USERDOCS, USERHOME and APPDATA match in any case. Any other name goes to the
            // environment in the exact case given.
            if (keyUpper.equals(USERDOCS_VARNAME)) {
                return GPD.userDocsPath.toString();
            } else if (keyUpper.equals(HOMEDIR_VARNAME)) {
                return GPD.userHomePath.toString();
            } else if (keyUpper.equals(APPDATA_VARNAME)) {
                return GPD.appDataPath.toString();
            } else {
                // An unset variable returns null, and StrSubstitutor then leaves the ${...} text
                // unchanged.
                return System.getenv(key);
            }
        }
    }
}
