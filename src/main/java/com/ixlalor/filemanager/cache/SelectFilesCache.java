/*
 * Keeps a process-wide sorted set of selected files, where select toggles a file in or out.
 * TreeSet compares entries with OPFile's ordering, not equals, so that ordering decides both
 * sorting and what counts as a duplicate. getSelectFiles hands back the live set, while getFiles
 * returns a copy.
 */
package com.ixlalor.filemanager.cache;

import android.text.TextUtils;

import com.ixlalor.filemanager.model.OPFile;

import java.util.ArrayList;
import java.util.TreeSet;

public final class SelectFilesCache {

    private static SelectFilesCache sInstanse;

    private TreeSet<OPFile> mSelectFiles;

    private SelectFilesCache() {
        mSelectFiles = new TreeSet<OPFile>();
    }

    public static synchronized SelectFilesCache getInstance() {
        if (sInstanse == null) {
            sInstanse = new SelectFilesCache();
        }
        return sInstanse;
    }

    public synchronized void select(OPFile file) {
        if (file != null) {
            // Toggle: selecting a file already in the set, as judged by the ordering, removes it.
            if (!mSelectFiles.contains(file)) {
                mSelectFiles.add(file);
            } else {
                mSelectFiles.remove(file);
            }
        }
    }

    public synchronized boolean isSelected(OPFile file) {
        return mSelectFiles.contains(file);
    }

    /**
     * This is the set itself, so any change made through it alters the selection directly.
     */
    public synchronized TreeSet<OPFile> getSelectFiles() {
        return mSelectFiles;
    }

    public synchronized ArrayList<OPFile> getFiles() {
        ArrayList<OPFile> list = new ArrayList<>();
        for(OPFile temp : mSelectFiles){
            list.add(temp);
        }
        return list;
    }

    /**
     * Scans linearly for an exact mPath match. A null or empty path returns null without scanning.
     */
    public synchronized OPFile getFileByPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            for (OPFile each : mSelectFiles) {
                if (path.equals(each.mPath)) {
                    return each;
                }
            }
        }
        return null;
    }

    public synchronized void clearFiles() {
        mSelectFiles.clear();
    }

    /**
     * Because select toggles, entries repeated in the list cancel out: a list of [a, a] ends with
     * nothing selected.
     */
    public void selectAll(ArrayList<OPFile> list) {
        clearFiles();
        for (OPFile file : list) {
            select(file);
        }
    }
}
