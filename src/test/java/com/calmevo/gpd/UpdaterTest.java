package com.calmevo.gpd;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// The update check in the About box against a local web server, the exit into the updater and the updater itself;
// the updater's System.exit trapped as in ShutdownTest
class UpdaterTest {
    @TempDir Path dir;
    private Path web;
    private String url;
    private HttpServer server;
    private JDialog about;

    @BeforeEach
    void setUp() throws Exception {
        TestGPD.setUp(dir);
        web = Files.createDirectories(dir.resolve("web"));
        // Port 0 takes a free port on loopback; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A request path maps to a file under web. A missing file gets a 404 with no body
            // (-1).
            Path f = web.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.exists(f) ? Files.readAllBytes(f) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Points the About box's update check at this server.
        GPD.config.setProperty("update-config-url", url + "gpd-update-config.xml");
        TestGPD.trapExit();
    }

    @AfterEach
    void tearDown() throws Exception {
        TestGPD.allowExit();
        if (about != null)
            TestGPD.onEDT(() -> about.setVisible(false));
        // These statics outlive the test. Without resetting them, a later exit would run the
        // updater or find a leftover file.
        GPD.updateOnExit = false;
        Updater.deleteUpdateXmlFile();
        Updater.updateXmlFile = null;
        server.stop(0);
        TestGPD.tearDown();
    }

    // About finds a newer version on the server; No drops the downloaded configuration, Yes runs the updater at exit
    @Test
    void checkForUpdatesFindsANewerVersion() throws Exception {
        String xml = serve("<version before=\"1.1.0\" update=\"v110\"/>");
        openAbout();
        check();
        assertEquals("Version 1.1.0 is available.\nWould you like to update?", answer("Update Available", "No"));
        // An empty task waits until the handling of No has run.
        TestGPD.onEDT(() -> { });
        // No deletes the downloaded file but keeps updateXmlFile set.
        assertFalse(Updater.updateXmlFile.exists());
        check();
        answer("Update Available", "Yes");
        // Answering No here still leaves the update queued for exit.
        answer("Update Ready", "No");
        assertTrue(GPD.updateOnExit);
        // The downloaded file holds exactly what the server sent.
        assertEquals(xml, new String(Files.readAllBytes(Updater.updateXmlFile.toPath())));
        check();
        assertEquals("An update is already waiting to install when you exit.", answer("Message", "OK"));
    }

    // The check's other answers: no versions, the running one, no configuration on the server; then
    // the download page and Credits go to OS.browseURI, which has no browser to hand on to under Xvfb
    @Test
    void checkForUpdatesAnswersNoUpdateLatestAndFailure() throws Exception {
        openAbout();
        serve("");
        check();
        assertEquals("No updates are currently available.", answer("Message", "OK"));
        // A "before" equal to the running version means there is nothing newer.
        serve("<version before=\"1.0.0\" update=\"u\"/>");
        check();
        assertEquals("You are already running the latest version.", answer("Message", "OK"));
        // Without the file the server answers 404, which the check reports as an error.
        Files.delete(web.resolve("gpd-update-config.xml"));
        check();
        answer("Error Updating", "Yes");
        // Skipped where the desktop can browse, since a real browser would open.
        Assumptions.assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "a browser would open");
        SwingUtilities.invokeLater(TestGPD.find(about, "creditsButton", JButton.class)::doClick);
        assertEquals("Browser error: couldn't show credits online", answer("Browser Error", "OK"));
    }

    // at exit GPD runs cmd /C ""<cwd>/updater/updater.exe" "<cwd>" "<xml>" <version>"; the stand-ins hand it on to
    // java running the updater with those three arguments. In a JVM of its own, whose folder is the install folder.
    @Test
    void exitRunsTheUpdaterThroughTheStandIns() throws Exception {
        Path install = dir.resolve("GPD install");
        Path bin = Files.createDirectories(install.resolve("updater"));
        // COPY_ATTRIBUTES keeps the copies' permissions, including the executable bit.
        for (String f : new String[] {"cmd", "updater.exe"})
            Files.copy(Paths.get("stubs/updater", f), bin.resolve(f), StandardCopyOption.COPY_ATTRIBUTES);
        String cp = System.getProperty("java.class.path");
        // Classes loaded from this loader's URLs may be absent from java.class.path. They are
        // added so the child JVM finds the same classes.
        if (getClass().getClassLoader() instanceof URLClassLoader) // the JUnit console launcher's -cp
            for (java.net.URL u : ((URLClassLoader) getClass().getClassLoader()).getURLs())
                cp += File.pathSeparator + Paths.get(u.toURI());
        Files.write(bin.resolve("classpath.txt"), cp.getBytes());
        Path xml = Paths.get(updateXml("", ""));
        // The child JVM's working folder is the install folder. Its first argument becomes
        // updateXmlFile.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
            Exit.class.getName(), xml.toString()).directory(install.toFile()).inheritIO();
        // The updater folder comes first on PATH, so "cmd" resolves to the copied file.
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        // Exit's JVM must end with 0. The updater it starts keeps running after it.
        assertEquals(0, pb.start().waitFor());

        Optional<ProcessHandle> updater = Optional.empty();
        // Polls for up to 200 × 50 ms = 10 s. Some platforms give no argument list, which counts
        // as no match.
        for (int i = 0; i < 200 && !updater.isPresent(); i++, Thread.sleep(50))
            updater = ProcessHandle.allProcesses().filter(p -> p.info().arguments()
                .map(a -> Arrays.asList(a).containsAll(List.of("com.calmevo.gpd.Updater", xml.toString()))).orElse(false)).findFirst();
        assertTrue(updater.isPresent(), "the updater runs");
        List<String> args = Arrays.asList(updater.get().info().arguments().get());
        // Destroyed before the check, so a failing assertion does not leave it running.
        updater.get().destroy();
        // The last three arguments are the install folder, the configuration path and the VERSION
        // set in Exit.
        assertEquals(List.of(install.toString(), xml.toString(), "1.0.0"), args.subList(args.size() - 3, args.size()));
    }

    // GPD's exit into the updater: Updater.runUpdater as GPD.shutdown calls it after the update check
    static final class Exit {
        public static void main(String[] args) {
            // A new JVM has none of the test's setup, so these statics are set before runUpdater.
            Utils.logger = Logger.getLogger("com.calmevo.gpd");
            GPD.VERSION = "1.0.0";
            GPD.prefs = new Properties();
            Updater.updateXmlFile = new File(args[0]);
            Updater.runUpdater();
        }
    }

    // Next downloads and unpacks the update's zip into the install folder (updater/7za.exe, placed by the build),
    // deletes and edits files there: replace (first or all), remove, append (a modify's file is taken from the working
    // folder, which is the install folder when GPD starts the updater: given here in full)
    @Test
    void updaterAppliesAnUpdate() throws Exception {
        // Fails early, with a reason, when updater/7za.exe is absent or not executable.
        assertTrue(Files.isExecutable(Paths.get("updater/7za.exe")), "the build puts the stand-ins in updater/");
        Path install = Files.createDirectories(dir.resolve("install"));
        Files.write(install.resolve("old.jar"), new byte[1]);
        Files.write(install.resolve("gpd.config"), List.of("version=1.0.0 (1.0.0)", "debug=true", "a=x x"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(web.resolve("v110.zip")))) {
            zip.putNextEntry(new ZipEntry("lib/new.txt"));
            zip.write("new".getBytes());
        }
        // With onlyFirst, "version=1.0.0 (1.0.0)" becomes "version=1.1.0 (1.0.0)". The second
        // replace turns "a=x x" into "a=y y", the "debug" line is removed, and "laf=system" is
        // appended.
        Path xml = Paths.get(updateXml("<version before=\"1.1.0\" update=\"v110\"/>", "<update name=\"v110\"><unpack url=\"" + url
            + "v110.zip\"/><delete file=\"old.jar\"/><modify file=\"" + install.resolve("gpd.config") + "\"><replace regex=\"1\\.0\\.0\" with=\"1.1.0\" onlyFirst=\"true\"/>"
            + "<replace regex=\"x\" with=\"y\"/><remove regex=\"^debug\"/><append text=\"laf=system\"/></modify></update>"));

        // The arguments are install folder, configuration path and installed version, in GPD's
        // order.
        JFrame f = startUpdater(install.toString(), xml.toString(), "1.0.0");
        assertEquals("Click next to update GPD from version 1.0.0 to 1.1.0\n\nGPD Installation Directory:\n\n   " + install, text(f));
        TestGPD.onEDT(() -> TestGPD.find(f, "nextButton", JButton.class).doClick());
        assertEquals("\n== GPD has been updated to version 1.1.0 ==", text(f));
        assertEquals("new", new String(Files.readAllBytes(install.resolve("lib/new.txt"))));
        assertFalse(Files.exists(install.resolve("old.jar")));
        assertEquals(List.of("version=1.1.0 (1.0.0)", "a=y y", "laf=system"), Files.readAllLines(install.resolve("gpd.config")));
        close(f, "Done");
        assertFalse(Files.exists(xml), "the configuration deleted");
    }

    // The updates applied: each whose version is after the installed one, in order, up to one marked stop
    @Test
    void updaterAppliesTheUpdatesAfterTheInstalledVersionUpToAStop() throws Exception {
        Path install = Files.createDirectories(dir.resolve("install"));
        Files.write(install.resolve("log.txt"), List.of());
        String updates = "";
        for (String u : new String[] {"a", "b", "c", "d"})
            updates += "<update name=\"" + u + "\"><modify file=\"" + install.resolve("log.txt") + "\"><append text=\"" + u + "\"/></modify></update>";
        // Listed out of order with 1.0.0 installed. a (1.0.0) is not after it. b and c run, and
        // c's stop leaves out d.
        String xml = updateXml("<version before=\"1.3.0\" update=\"d\"/><version before=\"1.0.0\" update=\"a\"/>"
            + "<version before=\"1.2.0\" update=\"c\" stop=\"true\"/><version before=\"1.1.0\" update=\"b\"/>", updates);

        JFrame f = startUpdater(install.toString(), xml, "1.0.0");
        TestGPD.onEDT(() -> TestGPD.find(f, "nextButton", JButton.class).doClick());
        assertEquals(List.of("b", "c"), Files.readAllLines(install.resolve("log.txt")));
        close(f, "Done");
    }

    // Started without GPD's three arguments; an update that cannot be downloaded; Cancel, confirmed
    @Test
    void updaterReportsAWrongStartAFailedDownloadAndCancels() throws Exception {
        // No arguments at all.
        JFrame f = startUpdater();
        assertEquals("The updater must be invoked from the main GPD application:\n\nRun GPD, Help→About→Check for Updates", text(f));
        close(f, "Exit");

        String xml = updateXml("<version before=\"1.1.0\" update=\"v\"/>", "<update name=\"v\"><unpack url=\"" + url + "missing.zip\"/></update>");
        JFrame g = startUpdater(dir.toString(), xml, "1.0.0");
        TestGPD.onEDT(() -> TestGPD.find(g, "nextButton", JButton.class).doClick());
        assertEquals("------ There was an error installing the update ------\nCould not retrieve update from\n\n   " + url + "missing.zip", text(g));
        close(g, "Exit");

        // A configuration with a version and no update entries, for the cancel run.
        Files.write(Paths.get(xml), xml("<version before=\"1.1.0\" update=\"v\"/>", "").getBytes());
        JFrame h = startUpdater(dir.toString(), xml, "1.0.0");
        SwingUtilities.invokeLater(TestGPD.find(h, "cancelButton", JButton.class)::doClick);
        assertEquals("Are you sure you want to cancel the update?", answer("Cancel Update", "No"));
        assertTrue(h.isShowing());
        SwingUtilities.invokeLater(TestGPD.find(h, "cancelButton", JButton.class)::doClick);
        answer("Cancel Update", "Yes");
        // Waits for Yes to be handled, including the trapped exit.
        TestGPD.onEDT(() -> { });
        assertEquals(0, TestGPD.exitStatus);
        assertFalse(Files.exists(Paths.get(xml)));
    }

    // ---- helpers

    private static String xml(String versions, String updates) {
        return "<gpd-update><versions>" + versions + "</versions><updates>" + updates + "</updates></gpd-update>";
    }

    // Puts an update configuration with these versions on the server; returns it
    private String serve(String versions) throws Exception {
        String xml = xml(versions, "");
        Files.write(web.resolve("gpd-update-config.xml"), xml.getBytes());
        return xml;
    }

    // The update configuration the updater gets, as GPD downloaded it; returns its path
    private String updateXml(String versions, String updates) throws Exception {
        return Files.write(dir.resolve("gpd-update-config.xml"), xml(versions, updates).getBytes()).toString();
    }

    private void openAbout() throws Exception {
        JMenuBar mb = new JMenuBar();
        GUIUtils.addHelpMenu(mb, true);
        // The Help menu's first item opens About, a modal dialog, so its click is queued.
        SwingUtilities.invokeLater(mb.getMenu(0).getItem(0)::doClick);
        about = TestGPD.awaitDialog("About GPD");
    }

    private void check() {
        // The check shows modal dialogs, so its click is queued.
        SwingUtilities.invokeLater(TestGPD.find(about, "checkUpdateButton", JButton.class)::doClick);
    }

    // Answers the option pane of that title with the button of that text; returns its message
    private static String answer(String title, String button) throws Exception {
        JDialog d = TestGPD.awaitDialog(title);
        // Expects the dialog's content pane to hold the JOptionPane as its first child.
        String text = String.valueOf(((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
        TestGPD.onEDT(() -> TestGPD.button(d, button).doClick());
        return text;
    }

    private static JFrame startUpdater(String... args) throws Exception {
        // main returns before the window shows. Polls for up to 200 × 50 ms = 10 s.
        Updater.main(args);
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w instanceof JFrame && w.isShowing() && "GPD Updater".equals(((JFrame) w).getTitle()))
                    return (JFrame) w;
        throw new AssertionError("no updater window");
    }

    private static String text(JFrame f) throws Exception {
        String[] text = new String[1];
        // Read on the event thread. The array carries the result out of the lambda.
        TestGPD.onEDT(() -> text[0] = TestGPD.find(f, "textArea", JTextArea.class).getText());
        return text[0];
    }

    // The last page's button, renamed Done or Exit, closes the updater
    private static void close(JFrame f, String button) throws Exception {
        JButton cancel = TestGPD.find(f, "cancelButton", JButton.class);
        assertEquals(button, cancel.getText());
        // The trapped System.exit surfaces as a SecurityException through onEDT. The frame is no
        // longer displayable, so it was disposed before the exit call.
        assertThrows(SecurityException.class, () -> TestGPD.onEDT(cancel::doClick));
        assertEquals(0, TestGPD.exitStatus);
        assertFalse(f.isDisplayable());
    }
}
