/*
 * Maps the safe box's layout on disk. queryFolders lists the directories in the box's files
 * directory as folders. queryFileToFolders reads the stored-file rows from the provider and ties
 * each row to a folder by its stored path. Both sides compute folder ids with SafeBoxEntry2.idOf
 * from the folder's name, so their ids match.
 */
package com.ixlalor.filemanager.safebox.database;

import android.content.Context;
import android.database.Cursor;

import com.ixlalor.filemanager.safebox.storage.StorageLocations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the safe box's folders (directories in its files directory) and which stored file rows lie
 * in which folder.
 */
public final class SafeBoxDbUtils {

    private SafeBoxDbUtils() {
    }

    public static List<SafeBoxEntry2> queryFolders(Context context) {
        List<SafeBoxEntry2> folders = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable, and then the list
        // stays empty.
        File[] children = new File(StorageLocations.getCurrent().getSafeFilesDirectory(context)).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(SafeBoxEntry2.fromFile(child));
                }
            }
        }
        return folders;
    }

    /** One entry per stored file whose copy lies in a folder of the box. */
    public static List<SafeBoxEntry> queryFileToFolders(Context context) {
        List<SafeBoxEntry> entries = new ArrayList<>();
        File filesDir = new File(StorageLocations.getCurrent().getSafeFilesDirectory(context));
        // The cursor is closed by try-with-resources; a null cursor just ends the loop.
        try (Cursor cursor = context.getContentResolver().query(SafeContanse.CONTENT_URI,
                SafeContanse.sQueryProject, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                SafeFile record = SafeFile.formCursor(cursor);
                File parent = record.safePath == null ? null : new File(record.safePath).getParentFile();
                // A copy must lie exactly one level inside filesDir. For /box/files/Trip/a.jpg the
                // parent is Trip, its parent equals /box/files, and the folder id is idOf("Trip").
                // A file directly in /box/files is skipped. The paths are compared as written.
                if (parent != null && filesDir.equals(parent.getParentFile())) {
                    entries.add(new SafeBoxEntry(record.id, SafeBoxEntry2.idOf(parent.getName())));
                }
            }
        }
        return entries;
    }
}
