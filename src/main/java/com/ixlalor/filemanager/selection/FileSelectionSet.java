/*
 * Process-wide selection held in a TreeSet, so ordering, duplicate detection and contains all
 * follow FileItem's compareTo. toggle flips one item in or out, and most methods lock the
 * singleton.
 */
package com.ixlalor.filemanager.selection;

import android.util.Log;

import com.ixlalor.filemanager.item.FileItem;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * 文件选择管理
 */
public final class FileSelectionSet {
    private TreeSet<FileItem> selectedFiles = new TreeSet<>();

    private static FileSelectionSet instance;

    private FileSelectionSet() {
    }

    public synchronized static FileSelectionSet getInstance() {
        if (instance == null) {
            instance = new FileSelectionSet();
        }

        return instance;
    }

    public synchronized void clear() {
        // Logs a Throwable so that the call stack of each clear appears in the debug log.
        Log.d("debugtest", "clearFiles", new Throwable());
        selectedFiles.clear();
    }

    public void replaceAll(ArrayList<FileItem> files) {
        // This method does not lock as a whole: clear and each toggle take the lock separately. A
        // file listed twice is toggled back out, and null entries are skipped.
        clear();

        for (FileItem item : files) {
            toggle(item);
        }
    }

    public synchronized boolean contains(FileItem fileItem) {
        return selectedFiles.contains(fileItem);
    }

    //获取副本列表
    public synchronized ArrayList<FileItem> getList() {
        return new ArrayList<>(this.selectedFiles);
    }

    public synchronized void toggle(FileItem toggle) {
        if (toggle == null) {
            return;
        }
        if (!selectedFiles.contains(toggle)) {
            this.selectedFiles.add(toggle);
        } else {
            this.selectedFiles.remove(toggle);
        }
    }

    public synchronized TreeSet<FileItem> getSet() {
        // Returns the live set, so callers read and change it outside this lock.
        return this.selectedFiles;
    }
}
