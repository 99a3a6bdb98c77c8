package com.calmevo.gpd;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

// Online storage of preference bundles. Placeholder until "Preferences, online preference storage (FTP) and the font chooser".
final class FTP {
    private static final String TODO = "FTP: see issue \"Preferences, online preference storage (FTP) and the font chooser\"";

    FTP(Properties serverConfig) {
        throw new UnsupportedOperationException(TODO);
    }

    boolean isValid() {
        throw new UnsupportedOperationException(TODO);
    }

    void connect() throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    void disconnect() throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    boolean remotePathExists(Path remote) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    void downloadFile(Path remote, Path local) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    void uploadFile(Path local, Path remoteDir) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    void deleteFile(Path remote) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    static boolean isValidOnlineCode(String code) {
        throw new UnsupportedOperationException(TODO);
    }

    static String generateOnlineCode(int length) {
        throw new UnsupportedOperationException(TODO);
    }

    static Path getDirForCode(String code) {
        throw new UnsupportedOperationException(TODO);
    }

    static boolean setupOnlineStorage(WaitDialog wd) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }
}
