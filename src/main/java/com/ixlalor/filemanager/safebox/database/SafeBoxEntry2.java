package com.ixlalor.filemanager.safebox.database;

import java.io.File;

/**
 * A folder of the safe box: a directory in the box's files directory. Its id is derived from its
 * name, so the same folder has the same id in every listing; date is its last change.
 */
public class SafeBoxEntry2 {

    public long id;

    public String name;

    public long date;

    public static SafeBoxEntry2 fromFile(File directory) {
        SafeBoxEntry2 folder = new SafeBoxEntry2();
        folder.name = directory.getName();
        folder.id = idOf(folder.name);
        folder.date = directory.lastModified();
        return folder;
    }

    static long idOf(String folderName) {
        return folderName.hashCode() & 0xffffffffL;
    }
}
