/*
 * Stand-in for Chilkat's com.chilkatsoft.CkZip (a native zip library that can't be had here).
 * Only the members the app calls, with the work handed to java.util.zip.
 */
package com.chilkatsoft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CkZip {

    private String zipPath;
    // files to write, each with its entry name
    private final List<File> files = new ArrayList<File>();
    private final List<String> entryNames = new ArrayList<String>();
    private String lastError = "";

    public boolean UnlockComponent(String unlockCode) {
        return true;
    }

    public String lastErrorText() {
        return lastError;
    }

    /** Starts a new, empty zip that WriteZipAndClose writes to zipPath. */
    public boolean NewZip(String zipPath) {
        this.zipPath = zipPath;
        files.clear();
        entryNames.clear();
        return true;
    }

    /**
     * Adds the files matching a pattern such as "folder/*"; with recurse, also those in its
     * sub-folders. Entry names are relative to the pattern's folder.
     */
    public boolean AppendFiles(String filePattern, boolean recurse) {
        File pattern = new File(filePattern);
        File dir = pattern.getParentFile();
        if (dir == null || !dir.isDirectory()) {
            lastError = "AppendFiles: no such folder: " + dir;
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.getName().toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        addFiles(dir, "", Pattern.compile(regex.toString()), recurse);
        return true;
    }

    private void addFiles(File dir, String prefix, Pattern nameMatch, boolean recurse) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recurse) {
                    addFiles(child, prefix + child.getName() + "/", nameMatch, true);
                }
            } else if (nameMatch.matcher(child.getName()).matches()) {
                files.add(child);
                entryNames.add(prefix + child.getName());
            }
        }
    }

    public boolean WriteZipAndClose() {
        if (zipPath == null) {
            lastError = "WriteZipAndClose: NewZip was not called";
            return false;
        }
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (int i = 0; i < files.size(); i++) {
                out.putNextEntry(new ZipEntry(entryNames.get(i)));
                try (InputStream in = new FileInputStream(files.get(i))) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            lastError = "WriteZipAndClose: " + e;
            return false;
        } finally {
            files.clear();
            entryNames.clear();
            zipPath = null;
        }
        return true;
    }
}
