package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.LocalDateTime;

import com.calmevo.gpd.gui.GuiLoader;

// GPD's state as GPD.main sets it up behind the licence check, with the shipped config/ and a temporary home
final class TestGPD {
    static void setUp(Path home) throws Exception {
        Utils.logger = Logger.getLogger("com.calmevo.gpd");
        GPD.VERSION = "1.0.0";
        // loadConfig fills configDir, which the next line reads, so these two lines must keep
        // their order.
        GPD.loadConfig(new File("config/gpd.config"));
        GPD.configPath = GPD.configDir.toPath();
        // GPD's paths are static and outlive a test in the same JVM, so each one is pointed at
        // this test's fresh home folder.
        GPD.userDocsPath = GPD.userHomePath = GPD.appDataPath = home;
        GPD.templatePath = Files.createDirectories(home.resolve(".gpd"));
        GPD.prefsPath = GPD.templatePath.resolve("user.prefs");
        GPD.extraPrefsPath = GPD.templatePath.resolve("extra.prefs");
        GPD.serverPrefsPath = GPD.templatePath.resolve("server.prefs");
        GPD.licensePath = GPD.templatePath.resolve("gpd-license");
        // Static state left by an earlier test is cleared before the defaults are loaded.
        GPD.prefs = null;
        GPD.loadPrefs(Paths.get("config/default.prefs"), true);
        GPD.loadServerPrefs(Paths.get("config/server-default.prefs"));
        // Files.copy refuses an existing target, so setUp needs an empty home; a second setUp on
        // the same folder fails here.
        GPD.summaryReplacementsPath = copy("default-summary-replacements.txt", "summary-replacements.txt");
        GPD.patientTemplatePath = copy("patient.template", "patient-template.txt");
        GPD.treatmentTemplatePath = copy("treatment.template", "treatment-template.txt");
        GPD.hl7QueryTemplatePath = copy("HL7-template.txt", "HL7-query-template.txt");
        GPD.hl7PatientTemplatePath = copy("HL7-template.txt", "HL7-patient-template.txt");
        GPD.hl7MessageTemplatePath = copy("HL7-template.txt", "HL7-message-template.txt");
        GPD.guiConfigPath = Files.exists(GPD.configPath.resolve("gui-config.xml")) ? GPD.configPath.resolve("gui-config.xml") : null;
        GPD.guiLoader = new GuiLoader(GPD.guiConfigPath);
        GPD.loginWindow = null;
        GPD.adminWindow = null;
        GPD.patientWindow = null;
        GPD.treatmentWindow = null;
        GPD.fileDialog = null;
        GPD.prefsDialog = null;
        GPD.dbConfig = new java.util.Properties();
        try (FileReader r = new FileReader("config/database.config")) {
            GPD.dbConfig.load(r);
        }
        GPD.directoryPaths = new TreeMap<>();
        for (String key : GPD.REQUIRED_DIRECTORY_KEYS)
            GPD.directoryPaths.put(key, Files.createDirectories(home.resolve("GPD/data/" + key.split("-")[0])));
        GPD.dao = new HsqldbDao(Utils.logger, false);
        GPD.dao.openDB("gpd-db");
        // The database has to be open before the guest user can be made in it.
        GPD.guestUser = GPD.createUser(GPD.GUEST_USERNAME, "", GPD.dao);
        GPD.fileMan = new FileManager(GPD.directoryPaths.get("files-dir"));
        GPD.dbFileMan = new DbFileManager(GPD.dao);
        GPD.driver = new Driver(GPD.configPath, GPD.driverConfig);
        GPD.pdfLibAvailable = Utils.isClassAvailable("com.itextpdf.text.pdf.PdfReader");
        // GTemplate, made once, would keep an earlier test's template folder
        Field template = GTemplate.class.getDeclaredField("instance");
        template.setAccessible(true);
        template.set(null, null);
    }

    // Disposes of the windows a test opened and closes the database
    static void tearDown() throws Exception {
        // Windows are disposed of on the event thread, and before the database closes.
        onEDT(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
        GPD.dao.closeDB();
    }

    // A saved patient of that user (made if missing)
    static Patient patient(String user, String name, String info) throws IOException {
        Patient p = new Patient(GPD.createUser(user, "", GPD.dao));
        p.name = name;
        p.info = info;
        GPD.dao.savePatient(p);
        return p;
    }

    // The Thymatron treatment record in the test data
    static Path sample() throws Exception {
        return Paths.get(TestGPD.class.getResource("sample.dat").toURI());
    }

    // A saved treatment of the patient on 2026-03-<day> 09:00, with a copy of the sample record per data name
    static Treatment treatment(Patient p, String info, int day, String... data) throws Exception {
        Treatment t = new Treatment(p);
        t.info = info;
        // Joda's LocalDateTime throws for a day outside the month, so day must stay between 1 and
        // 31.
        t.setTreatmentTime(new LocalDateTime(2026, 3, day, 9, 0));
        t.treatmentData.addAll(List.of(data));
        GPD.dao.saveTreatment(t);
        // Files.copy fails on an existing target, so the data names must be distinct.
        for (String d : data)
            Files.copy(sample(), GPD.fileMan.getPathForTreatmentData(t, d));
        return t;
    }

    // The component of that name and type in the window, its menus included (FormCreator names each component)
    static <T extends Component> T find(Container root, String name, Class<T> type) {
        // A JMenu's items sit in its popup menu, not among its children, so its menu components
        // are walked instead.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        if (root instanceof JFrame && ((JFrame) root).getJMenuBar() != null)
            children = ArrayUtils.add(children, ((JFrame) root).getJMenuBar());
        if (root instanceof JDialog && ((JDialog) root).getJMenuBar() != null)
            children = ArrayUtils.add(children, ((JDialog) root).getJMenuBar());
        // The search is depth first and the first match wins; null means there is no such
        // component.
        for (Component c : children) {
            if (name.equals(c.getName()) && type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, name, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // The showing dialog whose title starts with the given text, or null
    static JDialog showingDialog(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle() != null && ((JDialog) w).getTitle().startsWith(title))
                return (JDialog) w;
        return null;
    }

    // Waits for a showing dialog whose title starts with the given text, e.g. a JOptionPane a job opened
    static JDialog awaitDialog(String title) throws InterruptedException {
        // There are 200 tries 50 ms apart, so the test fails after about 10 seconds.
        for (int i = 0; i < 200; i++) {
            JDialog d = showingDialog(title);
            if (d != null)
                return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    // Answers a dialog a job opened (a JOptionPane, say) with the button of that text
    static void answer(String title, String buttonText) throws Exception {
        JDialog d = awaitDialog(title);
        // A modal dialog keeps the event queue running, so this click is dispatched while the job
        // that opened the dialog still waits.
        onEDT(() -> button(d, buttonText).doClick());
    }

    // The message of the option pane showing under that title, closed with OK once the job that showed it goes on
    static String message(String title) throws Exception {
        JDialog d = awaitDialog(title);
        String text = String.valueOf(first(d, JOptionPane.class).getMessage());
        onEDT(() -> button(d, "OK").doClick());
        onEDT(() -> { }); // the rest of the job that showed it
        return text;
    }

    // The showing frame that holds a component of that name
    static JFrame showingFrame(String componentName) {
        for (Window w : Window.getWindows())
            if (w instanceof JFrame && w.isShowing() && find(w, componentName, Component.class) != null)
                return (JFrame) w;
        return null;
    }

    // The first component of that type, depth first (a JOptionPane's, a JFileChooser)
    static <T extends Component> T first(Container root, Class<T> type) {
        for (Component child : root.getComponents()) {
            // A match is returned as is; only a container that does not match is searched below.
            T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? first((Container) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Polls the condition for about 10 seconds (200 × 50 ms), then asserts it once more.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    // The file names in a folder, sorted
    static List<String> names(Path folder) throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    // Runs GPD's command-line tool as a shell does, System.exit trapped; checks the exit status, returns what it printed
    static String cli(int status, String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream to = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(to);
        System.setErr(to);
        trapExit();
        try {
            // CLIUtils.main must end in System.exit. The trap turns that exit into a
            // SecurityException, and a main that returns normally fails here.
            assertThrows(SecurityException.class, () -> CLIUtils.main(args));
        } finally {
            // The trap and the streams are restored even when the assertion fails; otherwise later
            // tests would lose System.exit and their output.
            allowExit();
            System.setOut(out);
            System.setErr(err);
        }
        // The captured output is the failure message, so a wrong status shows what the tool
        // printed.
        assertEquals(status, exitStatus, printed.toString(StandardCharsets.UTF_8));
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns the first button with exactly that text, depth first, or null.
     */
    static JButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText()))
                return (JButton) c;
            if (c instanceof Container && button((Container) c, text) != null)
                return button((Container) c, text);
        }
        return null;
    }

    // The status of the last System.exit that trapExit() stopped
    static volatile Integer exitStatus;

    // Until allowExit(), System.exit keeps its status in exitStatus and throws instead (a SecurityManager, allowed on JDK 17)
    static void trapExit() {
        // Cleared so that a status from an earlier trap is not read as this one's.
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            // Everything except exit is allowed. The inherited check would deny most actions,
            // including setting the manager back to null in allowExit.
            @Override
            public void checkPermission(Permission perm) {
            }

            // The status is recorded before throwing, since System.exit never returns to the
            // caller.
            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    static void allowExit() {
        System.setSecurityManager(null);
    }

    // Runs on the event thread and waits for it
    static void onEDT(ThrowingRunnable r) throws Exception {
        // The lambda cannot throw checked exceptions, so a failure is carried out in this array
        // and rethrown unchanged.
        Exception[] failure = new Exception[1];
        // invokeAndWait throws when called on the event thread itself, so onEDT is only for test
        // threads. An Error, such as a failed assertion, is not caught below and reaches the
        // caller wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static Path copy(String from, String to) throws IOException {
        Path p = GPD.templatePath.resolve(to);
        Files.copy(GPD.configPath.resolve(from), p);
        return p;
    }
}
