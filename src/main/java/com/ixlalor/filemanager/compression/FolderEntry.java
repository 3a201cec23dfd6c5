/*
 * A FileEntry for a folder, carrying the subPath that loadEntries receives when the folder is
 * opened.
 */
package com.ixlalor.filemanager.compression;

import android.content.Context;

public class FolderEntry extends FileEntry {
    public String subPath;

    public FolderEntry(Context context, String name, long size, String path, String subPath) {
        super(context, name, size, path);
        this.subPath = subPath;
    }
}
