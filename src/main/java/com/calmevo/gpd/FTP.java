package com.calmevo.gpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;

// Online storage of preference bundles on the FTP server of server.prefs (keys ftp-host, ftp-port, ftp-user,
// ftp-password). A bundle is <code>.zip in gpd-prefs/<first letter of its code>, under the login directory.
final class FTP {
    /**
     * The 32 symbols allow 32^6 = 1,073,741,824 six-character codes. setupOnlineStorage makes one
     * folder per symbol, so changing this set means running that setup again.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no I, O, 0, 1
    static final int CODE_LENGTH = 6;
    private static final Path ROOT_DIR = Paths.get("gpd-prefs");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String host, user, password;
    private final int port;
    private final FTPClient client = new FTPClient();
    private String home;        // the login directory
    private Path lastDir;       // the directory remotePathExists last looked in

    FTP(Properties serverConfig) {
        host = serverConfig.getProperty("ftp-host");
        // -1 lies outside the 1..65535 range that isValid accepts.
        port = Utils.parseInt(serverConfig.getProperty("ftp-port"), -1);
        user = serverConfig.getProperty("ftp-user");
        password = serverConfig.getProperty("ftp-password", "");
    }

    boolean isValid() {
        return StringUtils.isNotBlank(host) && StringUtils.isNotBlank(user) && port > 0 && port < 65536;
    }

    // Connects and logs in, binary and passive.
    void connect() throws IOException {
        client.connect(host, port);
        if (!client.login(user, password)) {
            String reply = client.getReplyString().trim(); // disconnect clears it
            client.disconnect();
            throw new IOException("FTP login refused: " + reply);
        }
        // Binary mode keeps zip bundles byte for byte; ASCII mode could rewrite line endings
        // inside them.
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
        client.enterLocalPassiveMode();
        // Recorded once so cd can always start from the login directory.
        home = client.printWorkingDirectory();
    }

    void disconnect() throws IOException {
        try {
            client.logout();
        } finally {
            client.disconnect();
        }
    }

    // Is there a file at that path? Leaves its directory the current one, for downloadFile and uploadFile(local, null).
    boolean remotePathExists(Path remote) throws IOException {
        // Set even when the file turns out to be missing, so a first upload with remoteDir null
        // still lands in that folder.
        lastDir = remote.getParent();
        // ArrayUtils.contains is false for a null listing, so a failed listing reads as "no file".
        return cd(lastDir) && ArrayUtils.contains(client.listNames(), remote.getFileName().toString());
    }

    // remote is relative to the current directory.
    void downloadFile(Path remote, Path local) throws IOException {
        try (OutputStream out = Files.newOutputStream(local)) {
            // There is no cd here: the path resolves against whatever directory the last call left
            // current.
            if (!client.retrieveFile(ftpPath(remote), out)) {
                throw new IOException("FTP download failed: " + client.getReplyString().trim());
            }
        }
    }

    // Stores the file under its own name in remoteDir, or (null) in the directory remotePathExists last looked in.
    void uploadFile(Path local, Path remoteDir) throws IOException {
        // Without an earlier remotePathExists, lastDir is null and cd(null) picks the login
        // directory.
        Path dir = remoteDir != null ? remoteDir : lastDir;
        if (!cd(dir)) {
            throw new IOException("No directory " + ftpPath(dir) + " on the server (service code ONLINE-SETUP makes them)");
        }
        try (InputStream in = Files.newInputStream(local)) {
            if (!client.storeFile(local.getFileName().toString(), in)) {
                throw new IOException("FTP upload failed: " + client.getReplyString().trim());
            }
        }
    }

    void deleteFile(Path remote) throws IOException {
        // Returns to the login directory first, so remote is read from there.
        if (!cd(null) || !client.deleteFile(ftpPath(remote))) {
            throw new IOException("FTP delete failed: " + client.getReplyString().trim());
        }
    }

    static boolean isValidOnlineCode(String code) {
        // Case matters: lowercase letters fail, as do I, O, 0 and 1.
        return code.length() == CODE_LENGTH && StringUtils.containsOnly(code, CODE_CHARS);
    }

    static String generateOnlineCode(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    static Path getDirForCode(String code) {
        // The first character picks the folder, so "K7PQ2M" lives in gpd-prefs/K. The code must
        // not be empty.
        return ROOT_DIR.resolve(code.substring(0, 1));
    }

    // Makes the directories getDirForCode can return (service code ONLINE-SETUP).
    static boolean setupOnlineStorage(WaitDialog wd) throws IOException {
        FTP ftp = new FTP(GPD.serverConfig);
        if (!ftp.isValid()) {
            return false;
        }
        wd.setMessage("Connecting to remote server...");
        boolean success;
        try {
            ftp.connect();
            // Trying cd first counts an existing folder as success, so the setup can be run again.
            success = ftp.cd(ROOT_DIR) || ftp.client.makeDirectory(ftpPath(ROOT_DIR));
            for (char c : CODE_CHARS.toCharArray()) {
                wd.setMessage("Creating folder " + c + "...");
                Path dir = getDirForCode(String.valueOf(c));
                // &= goes on after a failure; the result is true only if all 32 folders exist.
                success &= ftp.cd(dir) || ftp.client.makeDirectory(ftpPath(dir));
            }
        } catch (IOException e) {
            Utils.logger.log(Level.WARNING, "FTP.setupOnlineStorage", e);
            ftp.client.disconnect();
            return false;
        }
        ftp.disconnect();
        return success;
    }

    // Changes to dir under the login directory (null: the login directory); false if there is none.
    private boolean cd(Path dir) throws IOException {
        return client.changeWorkingDirectory(home) && (dir == null || client.changeWorkingDirectory(ftpPath(dir)));
    }

    // FTP paths use '/' on every system.
    private static String ftpPath(Path p) {
        StringBuilder sb = new StringBuilder();
        // Iterating a Path yields its names without separators, so gpd-prefs\K on Windows becomes
        // "gpd-prefs/K".
        for (Path name : p) {
            sb.append(sb.length() > 0 ? "/" : "").append(name);
        }
        return sb.toString();
    }
}
