package com.calmevo.gpd;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.lang3.StringUtils;

// Desktop and process tasks: external commands (commons-exec) and java.awt.Desktop.
final class OS {
    // Starts cmd in the background; env null inherits the environment.
    // Every exit code goes to handler.onProcessComplete; the watchdog is watching while it runs.
    static ExecuteWatchdog executeCommandAsync(String cmd, Map<String, String> env, ExecuteResultHandler handler) {
        // The timeout is infinite, so the watchdog never ends the process by itself. It only lets
        // the caller destroy it.
        ExecuteWatchdog wd = ExecuteWatchdog.builder().setTimeout(ExecuteWatchdog.INFINITE_TIMEOUT_DURATION).get();
        DefaultExecutor executor = DefaultExecutor.builder().get();
        executor.setWatchdog(wd);
        // Null accepts every exit value, so a nonzero code is reported, not thrown as an
        // ExecuteException.
        executor.setExitValues(null);
        try {
            executor.execute(parse(cmd), env, handler);
        } catch (IOException | IllegalArgumentException e) {
            wd.failedToStart(e); // else isWatching() would wait forever for the process
            // -1 as the exit value marks a command that never started.
            handler.onProcessFailed(new ExecuteException("Cannot run " + cmd + ": " + e.getMessage(), -1, e));
        }
        return wd;
    }

    // Runs cmd and waits for it; returns its exit code, or -1 if it could not be run.
    static int executeCommand(String cmd, Map<String, String> env) {
        DefaultExecutor executor = DefaultExecutor.builder().get();
        executor.setExitValues(null);
        try {
            return executor.execute(parse(cmd), env);
        } catch (IOException | IllegalArgumentException e) {
            // The CLI does not set up the logger.
            if (Utils.logger != null) {
                Utils.logger.log(Level.WARNING, "OS.executeCommand: " + cmd, e);
            }
            return -1;
        }
    }

    // Opens a file in its default application, or a folder in the file manager.
    static void openPath(Path p) throws IOException {
        desktop(Desktop.Action.OPEN).open(p.toFile());
    }

    // Prints a file (a PDF): with the custom print command if enabled, else through the desktop.
    static void printPath(Path p) throws IOException {
        // Without preferences, as in the CLI, printing goes through the desktop.
        String cmd = GPD.prefs == null ? null : GPD.prefs.getProperty("custom_print_command");
        if (GPD.prefs != null && Utils.parseBoolean(GPD.prefs.getProperty("use_custom_print_command"))
                && StringUtils.isNotBlank(cmd)) {
            // ${PDF} is replaced literally. A path with spaces stays one argument only when the
            // command quotes it, as in lp "${PDF}", because parse then strips those quotes.
            int rc = executeCommand(cmd.replace("${PDF}", p.toString()), null);
            // A nonzero code, including -1 for a command that could not run, counts as a failure.
            if (rc != 0) {
                throw new IOException("Custom print command failed (exit code " + rc + ")");
            }
        } else {
            desktop(Desktop.Action.PRINT).print(p.toFile());
        }
    }

    static void browseURI(URI u) throws IOException {
        desktop(Desktop.Action.BROWSE).browse(u);
    }

    // CommandLine.parse, but each argument reaches the process as written: commons-exec re-quotes
    // arguments with spaces, and on Unix the program would get those quotes (Java quotes them on Windows).
    private static CommandLine parse(String cmd) {
        CommandLine parsed = CommandLine.parse(cmd);
        CommandLine cl = new CommandLine(parsed.getExecutable());
        for (String a : parsed.getArguments()) {
            // A pair of matching outer quotes is dropped, e.g. 'a b' becomes a b. A lone "
            // character is kept as it is.
            boolean quoted = a.length() > 1 && (a.charAt(0) == '"' || a.charAt(0) == '\'') && a.endsWith(a.substring(0, 1));
            // False turns off commons-exec's own quoting.
            cl.addArgument(quoted ? a.substring(1, a.length() - 1) : a, false);
        }
        return cl;
    }

    // The desktop, or IOException if it cannot do the action (callers only handle IOException).
    private static Desktop desktop(Desktop.Action action) throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
            throw new IOException("Desktop action not supported: " + action);
        }
        return Desktop.getDesktop();
    }
}
