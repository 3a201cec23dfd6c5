/*
 * Keeps a process-wide, synchronized set of files picked for sending, sorted by File's natural
 * path ordering. select only adds, remove drops a file, and getFiles returns a copy in sorted
 * order.
 */
package com.ixlalor.filemanager.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public final class HttpSendFilesCache {

    private static HttpSendFilesCache sInstanse;

    private TreeSet<File> mSelectFiles;

    private HttpSendFilesCache() {
        mSelectFiles = new TreeSet<File>();
    }

    public static synchronized HttpSendFilesCache getInstance() {
        if (sInstanse == null) {
            sInstanse = new HttpSendFilesCache();
        }
        return sInstanse;
    }

    public synchronized void select(File file) {
        // A null file is skipped; a TreeSet with natural ordering would throw on adding null.
        if (file != null && !mSelectFiles.contains(file)) {
            mSelectFiles.add(file);
        }
    }

    public synchronized void remove(File mFile){
        mSelectFiles.remove(mFile);
    }

    public synchronized ArrayList<File> getFiles() {
        ArrayList<File> list = new ArrayList<File>();
        for(File temp : mSelectFiles){
            list.add(temp);
        }
        return list;
    }

    public synchronized void clearFiles() {
        mSelectFiles.clear();
    }
}
