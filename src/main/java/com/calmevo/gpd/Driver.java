/*
 * Reads the driver's file-extension lists and command templates from configuration, then runs
 * treatment collection and viewing either in-process or through an external executable. The
 * "collector" and "viewer" preferences choose the path, and the in-process objects are created on
 * first use and reused afterwards. For the external path, the command template's placeholders are
 * filled in and the command is started asynchronously. The returned DriverWatchdog lets the caller
 * poll the run, stop it, and list the data files left in the save directory once it ends, which
 * deletes every other file there. Summary text is read only from files whose names end in one of
 * the summary extensions.
 */
package com.calmevo.gpd;

import com.calmevo.thymatron.DATFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.lang3.StringUtils;

/**
 * Class for managing GPD driver functions such as
 * Opening treatment files or collecting treatment data
 */
final class Driver {
    private String[] treatmentExts;
    private String[] viewTreatmentExts;
    private String[] summaryExts;
    private Path executablePath;
    private String newTreatmentCmd;
    private String autoCloseCmd;
    private String viewTreatmentCmd;
    private String saveSummaryCmd;
    private String saveReportImagesCmd;
    private MonitoringCollector collector;
    private ReviewScreen viewer;

    /**
     * Every property read here must be present, or toLowerCase throws a NullPointerException. The
     * extension lists are lowercased so they can be matched against lowercased file names, which
     * makes matching case-insensitive.
     */
    Driver(Path configPath, Properties driverConfig) {
        // StringUtils.split splits on whitespace, so ".abc  .xyz" becomes the two entries ".abc"
        // and ".xyz".
        treatmentExts = StringUtils.split(driverConfig.getProperty("driver.treatment-extensions").toLowerCase());
        viewTreatmentExts = StringUtils.split(driverConfig.getProperty("driver.view-treatment-extensions").toLowerCase());
        summaryExts = StringUtils.split(driverConfig.getProperty("driver.summary-extensions").toLowerCase());
        // A relative executable setting is resolved against configPath; an absolute one replaces
        // it. Normalizing removes "." and ".." segments.
        executablePath = configPath.resolve(driverConfig.getProperty("driver.executable")).normalize();
        newTreatmentCmd = driverConfig.getProperty("driver.new-treatment");
        autoCloseCmd = driverConfig.getProperty("driver.auto-close");
        viewTreatmentCmd = driverConfig.getProperty("driver.view-treatment");
        saveSummaryCmd = driverConfig.getProperty("driver.save-summary");
        saveReportImagesCmd = driverConfig.getProperty("driver.save-report-graph");
    }
    String[] getTreatmentExts() {
        return treatmentExts;
    }

    String[] getViewTreatmentExts() {
        return viewTreatmentExts;
    }

    String[] getSummaryExts() {
        return summaryExts;
    }

    /**
     * If the "collector" preference is missing, equals is called on null and throws.
     */
    DriverWatchdog collectTreatment(Path saveDir, boolean autoclose, DriverResultHandler resultHandler) {
        if (GPD.prefs.getProperty("collector").equals("internal")) {
            if (collector == null) {
                collector = new MonitoringCollector();
            }
            return collector.collectTreatment(saveDir, autoclose, resultHandler);
        } else {
            String cmd = newTreatmentCmd;

            // A non-empty port gets a leading slash ("COM3" becomes "/COM3"). An empty port just
            // erases the ${com-port} placeholder.
            String comPort = GPD.prefs.getProperty("thymatron_com_port");
            if (!comPort.isEmpty()) {
                comPort = "/" + comPort;
            }

            // The executable and save-dir paths are wrapped in quotes so paths containing spaces
            // stay one argument. ${auto-close} becomes autoCloseCmd only when autoclose is true,
            // and is otherwise removed.
            cmd = cmd.replace("${executable}", "\"" + executablePath.toString() + "\"")
                    .replace("${save-dir}", "\"" + saveDir.toAbsolutePath().toString() + "\"")
                    .replace("${auto-close}", autoclose ? autoCloseCmd : "")
                    .replace("${com-port}", comPort);
            // saveDir is kept so that getDataFiles can scan it after the process exits.
            return new ExternalDriverWatchdog(saveDir, OS.executeCommandAsync(cmd, null, new ExternalResultHandler(resultHandler)));
        }
    }

    DriverWatchdog viewTreatment(Path dataFile, DriverResultHandler resultHandler) {
        if (GPD.prefs.getProperty("viewer").equals("internal")) {
            if (viewer == null) {
                viewer = new ReviewScreen();
            }
            return viewer.viewTreatment(dataFile, resultHandler);
        } else {
            String cmd = viewTreatmentCmd;
            cmd = cmd.replace("${executable}", "\"" + executablePath.toString() + "\"");
            cmd = cmd.replace("${datafile}", "\"" + dataFile.toAbsolutePath().toString() + "\"");

            // A null saveDir makes getDataFiles return an empty list for viewer runs.
            return new ExternalDriverWatchdog(null, OS.executeCommandAsync(cmd, null, new ExternalResultHandler(resultHandler)));
        }
    }

    /**
     * Returns "" for a null path, a missing file or a name without a summary extension. A read
     * failure is logged and also yields "", so callers only need to test for an empty result.
     */
    String extractSummary(Path dataPath) {
        if (dataPath == null || Files.notExists(dataPath)
                || !StringUtils.endsWithAny(dataPath.getFileName().toString().toLowerCase(), summaryExts)) {
            return "";
        }

        try {
            byte[] datBytes = Files.readAllBytes(dataPath);
            return Utils.processSummaryFields(DATFile.getSummary(datBytes));
        } catch (IOException e) {
            Utils.logger.log(Level.WARNING, "extractSummary()", e);
            return "";
        }
    }

    interface DriverResultHandler {
        void onDriverComplete(int exitCode);
        void onDriverFailed(String message);
    }

    interface DriverWatchdog {
        boolean isRunning();
        void quitDriver();
        List<Path> getDataFiles();
        String getSummaryText();
    }

    /**
     * Wraps the commons-exec watchdog. It also remembers the first file it sees with a summary
     * extension, so getSummaryText has a file to read.
     */
    private class ExternalDriverWatchdog implements DriverWatchdog {
        private ExecuteWatchdog executeWatchdog;
        private Path saveDir;
        private Path summaryDataFile;

        ExternalDriverWatchdog(Path saveDir, ExecuteWatchdog watchdog) {
            this.executeWatchdog = watchdog;
            this.saveDir = saveDir;
        }

        @Override
        public boolean isRunning() {
            return executeWatchdog.isWatching();
        }

        @Override
        public void quitDriver() {
            executeWatchdog.destroyProcess();
        }

        @Override
        public List<Path> getDataFiles() {
            // Files are collected only after the process has stopped, so that partly written
            // output is not picked up.
            if (!isRunning() && saveDir != null) {
                try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(saveDir)){
                    List<Path> files = new LinkedList<>();
                    for (Path p : dirStream) {
                        String filename = p.getFileName().toString().toLowerCase();
                        if (StringUtils.endsWithAny(filename, treatmentExts)) {
                            files.add(p);
                            // Only the first summary-extension file in directory-stream order is
                            // kept. The stream order is not specified, so with several matches the
                            // choice depends on the file system.
                            if (summaryDataFile == null && StringUtils.endsWithAny(filename, summaryExts)) {
                                summaryDataFile = p;
                            }
                        } else {
                            // Every file without a treatment extension is deleted from the save
                            // directory.
                            try {
                                Files.delete(p);
                            } catch (IOException e) { // a stray file that stays loses no treatment file
                                Utils.logger.log(Level.WARNING, "getDataFiles()", e);
                            }
                        }
                    }
                    return files;
                } catch (IOException e) {
                    // If the directory cannot be opened or read, an empty list is returned instead
                    // of an exception.
                    return Collections.emptyList();
                }
            } else {
                return Collections.emptyList();
            }
        }

        @Override
        public String getSummaryText() {
            // summaryDataFile stays null until getDataFiles has found a matching file, and
            // extractSummary turns null into "", which is shown here as the placeholder text.
            String s = extractSummary(summaryDataFile);
            if (s.isEmpty()) {
                s = "(no summary data)";
            }
            return s;
        }
    }

    /**
     * Adapts commons-exec's completion callbacks to DriverResultHandler, passing on only the
     * exception message on failure.
     */
    private class ExternalResultHandler implements ExecuteResultHandler {
        private DriverResultHandler handler;
        ExternalResultHandler(DriverResultHandler handler) {
            this.handler = handler;
        }

        public void onProcessComplete(int i) {
            handler.onDriverComplete(i);
        }
        public void onProcessFailed(ExecuteException e) {
            handler.onDriverFailed(e.getMessage());
        }
    }

}
