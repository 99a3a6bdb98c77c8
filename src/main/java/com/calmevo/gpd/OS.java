package com.calmevo.gpd;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;

// Desktop and process tasks. Placeholder until "The form runtime replacement, GUIUtils, OS and the small dialogs".
final class OS {
    private static final String TODO = "OS: see issue \"The form runtime replacement, GUIUtils, OS and the small dialogs\"";

    static ExecuteWatchdog executeCommandAsync(String cmd, Map<String, String> env, ExecuteResultHandler handler) {
        throw new UnsupportedOperationException(TODO);
    }

    static int executeCommand(String cmd, Map<String, String> env) {
        throw new UnsupportedOperationException(TODO);
    }

    static void openPath(Path p) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    static void printPath(Path p) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    static void browseURI(URI u) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
