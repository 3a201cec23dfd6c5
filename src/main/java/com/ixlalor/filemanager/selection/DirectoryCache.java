/*
 * Process-wide set of directories sorted by File's natural path order, with duplicates dropped.
 * Every method locks the singleton.
 */
package com.ixlalor.filemanager.selection;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public final class DirectoryCache {
    private TreeSet<File> directories = new TreeSet<>();

    private static DirectoryCache instance;

    private DirectoryCache() {
    }

    public synchronized static DirectoryCache getInstance() {
        if (instance == null) {
            instance = new DirectoryCache();
        }
        return instance;
    }

    public synchronized void clear() {
        directories.clear();
    }

    public synchronized void add(File file) {
        // Null is skipped because a TreeSet with natural ordering throws on null.
        if (file == null) {
            return;
        }
        if (!directories.contains(file)) {
            directories.add(file);
        }
    }

    public synchronized ArrayList<File> getDirectories() {
        // Returns a sorted copy, so callers can iterate without holding the lock.
        ArrayList<File> fileList = new ArrayList<>();
        for (File file : directories) {
            fileList.add(file);
        }

        return fileList;
    }
}
