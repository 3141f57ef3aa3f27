/*
 * Stand-in for Chilkat's com.chilkatsoft.CkFtp2 (a native FTP library that can't be had here).
 * Only the members the app calls; the FTP work is done by commons-net's FTPClient,
 * in passive mode with binary transfers.
 */
package com.chilkatsoft;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class CkFtp2 {

    private final FTPClient ftp = new FTPClient();
    private String hostname;
    private int port = 21;
    private String username;
    private String password;
    private boolean restartNext = false;
    private String lastError = "";

    public boolean UnlockComponent(String unlockCode) {
        return true;
    }

    public String lastErrorText() {
        // Here only the failing step and the server's reply string or exception are kept, whereas
        // Chilkat's lastErrorText returns its detailed log of the last call.
        return lastError;
    }

    public void put_Hostname(String hostname) {
        this.hostname = hostname;
    }

    public void put_Port(int port) {
        this.port = port;
    }

    public void put_Username(String username) {
        this.username = username;
    }

    public void put_Password(String password) {
        this.password = password;
    }

    /** When true, the next PutFile resumes after the bytes the server already has of that file. */
    public void put_RestartNext(boolean restartNext) {
        this.restartNext = restartNext;
    }

    /** Connects and logs in. */
    public boolean Connect() {
        try {
            ftp.setConnectTimeout(30000);
            ftp.connect(hostname, port);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                return fail("Connect");
            }
            if (!ftp.login(username, password)) {
                return fail("Login");
            }
            ftp.enterLocalPassiveMode();
            if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
                return fail("Binary mode");
            }
            return true;
        } catch (IOException e) {
            lastError = "Connect: " + e;
            Disconnect();
            return false;
        }
    }

    private boolean fail(String step) {
        lastError = step + ": " + ftp.getReplyString();
        Disconnect();
        return false;
    }

    public boolean ChangeRemoteDir(String dir) {
        try {
            if (ftp.changeWorkingDirectory(dir)) {
                return true;
            }
            lastError = "ChangeRemoteDir: " + ftp.getReplyString();
        } catch (IOException e) {
            lastError = "ChangeRemoteDir: " + e;
        }
        return false;
    }

    public boolean CreateRemoteDir(String dir) {
        try {
            if (ftp.makeDirectory(dir)) {
                return true;
            }
            lastError = "CreateRemoteDir: " + ftp.getReplyString();
        } catch (IOException e) {
            lastError = "CreateRemoteDir: " + e;
        }
        return false;
    }

    public boolean PutFile(String localPath, String remoteName) {
        boolean restart = restartNext;
        restartNext = false;
        File local = new File(localPath);
        try (InputStream in = new FileInputStream(local)) {
            long offset = 0;
            if (restart) {
                String remoteSize = ftp.getSize(remoteName);
                if (remoteSize != null && Long.parseLong(remoteSize.trim()) <= local.length()) {
                    offset = Long.parseLong(remoteSize.trim());
                }
            }
            if (offset > 0) {
                long skipped = 0;
                while (skipped < offset) {
                    skipped += in.skip(offset - skipped);
                }
                ftp.setRestartOffset(offset);
            }
            if (ftp.storeFile(remoteName, in)) {
                return true;
            }
            lastError = "PutFile: " + ftp.getReplyString();
        } catch (IOException | NumberFormatException e) {
            lastError = "PutFile: " + e;
        }
        return false;
    }

    public boolean Disconnect() {
        if (!ftp.isConnected()) {
            return true;
        }
        try {
            ftp.logout();
        } catch (IOException e) {
            // the connection is closed below all the same
        }
        try {
            ftp.disconnect();
            return true;
        } catch (IOException e) {
            lastError = "Disconnect: " + e;
            return false;
        }
    }
}
