/*
 * Keeps a process-wide map of files keyed by path, where adding a file whose path is already
 * present removes it instead, so each add toggles that path. All map access goes through
 * synchronized methods, and getFiles returns a new list in hash-map order rather than the order of
 * adding.
 */
package com.ixlalor.filemanager.cache;

import com.ixlalor.filemanager.model.OPFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddingFilesCache {

    private static AddingFilesCache sInstanse;

    private Map<String, OPFile> mPasterFiles;

    private AddingFilesCache() {
        mPasterFiles = new HashMap<String, OPFile>();
    }

    public static synchronized AddingFilesCache getInstance() {
        if (sInstanse == null) {
            synchronized (AddingFilesCache.class) {
                sInstanse = new AddingFilesCache();
            }
        }
        return sInstanse;
    }

    public synchronized ArrayList<OPFile> getFiles() {
        ArrayList<OPFile> list = new ArrayList<OPFile>();
        for (OPFile temp : mPasterFiles.values()){
            list.add(temp);
        }
        return list;
    }

    public synchronized void clearFiles() {
        mPasterFiles.clear();
    }

    public synchronized void addPasterFile(OPFile file) {
        if (file != null) {
            // The match is on mPath alone, so a second, different object with the same path still
            // removes the first. A null file is ignored.
            if (!mPasterFiles.containsKey(file.mPath)) {
                mPasterFiles.put(file.mPath, file);
            } else {
                mPasterFiles.remove(file.mPath);
            }
        }
    }
}
