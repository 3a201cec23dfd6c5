/*
 * Builds, sorts and filters the safe-box entries shown to the user. listSafeItems reads the
 * current safe files directory. With an empty folder name it returns the top-level folders, with
 * child counts, ahead of the files. With a folder name it returns that subfolder's contents as
 * files only. filterItemsByFolder resolves a folder name through findFolderId and keeps the
 * FileItems whose media id belongs to a database entry in that folder. sortItems and sortFolders
 * sort in place, newest first for DATE_DESC and otherwise by a case-insensitive name key.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class SafeFolderUtils {
    /**
     * Returns the id of the first folder whose name equals folderName exactly, with case counted.
     * A null or empty name, a null list or no match all give -1.
     */
    public static long findFolderId(String folderName, List<SafeBoxEntry2> folders) {
        if (!(TextUtils.isEmpty(folderName) || folders == null)) {
            for (SafeBoxEntry2 folder : folders) {
                if (folder.name.equals(folderName)) {
                    return folder.id;
                }
            }
        }
        return -1;
    }

    /**
     * A null safeFolderName, a missing directory or an empty directory all give an empty list. The
     * directory comes from the current storage location, so the result follows whichever location
     * is active.
     */
    public static ArrayList<SafeItemEntry> listSafeItems(String safeFolderName, SortOrder sortBy) {
        Context context = GestureBarApplication.getAppContext();
        String safeFilesDir = StorageLocations.getCurrent().getSafeFilesDirectory(context);
        Log.d("SafeFolderUtils", "safeFilesDir = " + safeFilesDir);
        ArrayList<SafeItemEntry> safeFileItems = new ArrayList();
        if (safeFilesDir != null) {
            File[] safeFiles = new File(safeFilesDir).listFiles();
            if (safeFiles != null && safeFiles.length > 0) {
                ArrayList<SafeItemEntry> folders = new ArrayList();
                ArrayList files = new ArrayList();
                if (safeFolderName != null) {
                    File f;
                    int i;
                    if (safeFolderName.isEmpty()) {
                        for (i = 0; i < safeFiles.length; i++) {
                            f = safeFiles[i];
                            if (f != null) {
                                FileItem item = FileItem.fromFile(f);
                                if (item != null) {
                                    SafeItemEntry entry = new SafeItemEntry();
                                    entry.fileItem = item;
                                    if (f.isDirectory()) {
                                        // itemType 2 marks a folder and 1 a file. compareItems
                                        // reads the folder record only when both sides are 2.
                                        entry.itemType = 2;
                                        entry.folder = SafeBoxEntry2.fromFile(f);
                                        File[] files2 = f.listFiles();
                                        // listFiles gives null for a directory it cannot read, and
                                        // that case counts as zero children.
                                        entry.childCount = files2 != null ? files2.length : 0;
                                        folders.add(entry);
                                    } else {
                                        entry.itemType = 1;
                                        files.add(entry);
                                    }
                                }
                            }
                        }
                        if (folders.size() > 0) {
                            // Folders always come first, whatever the sort order. With a null
                            // sortBy they keep the listFiles order, but the files are still passed
                            // to sortSafeBoxFiles.
                            safeFileItems.addAll(sortBy != null ? sortItems(folders, sortBy) : folders);
                        }
                        if (files.size() > 0) {
                            safeFileItems.addAll(FileOperations.sortSafeBoxFiles(context, files, sortBy, new CancellationSignal()));
                        }
                    } else {
                        // The name is resolved relative to the safe files directory. Every entry
                        // inside, subdirectories included, gets type 1 with no folder record and
                        // no child count.
                        File[] items = new File(safeFilesDir, safeFolderName).listFiles();
                        if (items != null && items.length > 0) {
                            for (i = 0; i < items.length; i++) {
                                f = items[i];
                                FileItem item = FileItem.fromFile(f);
                                if (item != null) {
                                    SafeItemEntry entry = new SafeItemEntry();
                                    entry.fileItem = item;
                                    entry.itemType = 1;
                                    safeFileItems.add(entry);
                                }
                            }
                            if (sortBy != null) {
                                // The result is replaced by the list that sortSafeBoxFiles returns
                                // rather than sorted in place.
                                safeFileItems = FileOperations.sortSafeBoxFiles(context, safeFileItems, sortBy, new CancellationSignal());
                            }
                        }
                    }
                }
                Log.d("SafeFolderUtils", "safeFileItems size = " + safeFileItems.size());
            }
        }
        return safeFileItems;
    }

    public static ArrayList<FileItem> filterItemsByFolder(String folder, List<FileItem> fi, List<SafeBoxEntry2> allFolders, List<SafeBoxEntry> allEntries) {
        // If no folder has this name, folderId is -1, and only entries whose folderId is -1 are
        // collected. The filtered list keeps the input order of fi.
        long folderId = findFolderId(folder, allFolders);
        HashSet<Long> entrySet = new HashSet();
        ArrayList<FileItem> filtered = new ArrayList();
        if (allEntries != null && allEntries.size() > 0) {
            for (SafeBoxEntry entry : allEntries) {
                if (entry.folderId == folderId) {
                    // Entry ids are collected into a set and matched against each FileItem's
                    // mediaId, so each item is checked in constant time.
                    entrySet.add(Long.valueOf(entry.id));
                }
            }
        }
        if (fi != null && fi.size() > 0) {
            for (FileItem item : fi) {
                if (entrySet.contains(Long.valueOf(item.mediaId))) {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    /**
     * Sorts the given list in place and returns it. A null list gives null. sortBy must be
     * non-null, because compareItems calls getValue on it.
     */
    public static ArrayList<SafeItemEntry> sortItems(ArrayList<SafeItemEntry> items, SortOrder sortBy) {
        if (items == null) {
            return null;
        }
        Collections.sort(items, new Comparator<SafeItemEntry>() {
            public int compare(SafeItemEntry a, SafeItemEntry b) {
                return SafeFolderUtils.compareItems(a, b, sortBy);
            }
        });
        return items;
    }

    public static List<SafeBoxEntry2> sortFolders(List<SafeBoxEntry2> folders, SortOrder sortBy) {
        if (folders == null) {
            return null;
        }
        Collections.sort(folders, new Comparator<SafeBoxEntry2>() {
            public int compare(SafeBoxEntry2 a, SafeBoxEntry2 b) {
                return SafeFolderUtils.compareFolders(a, b, sortBy);
            }
        });
        return folders;
    }

    /**
     * DATE_DESC sorts newest first: Long.compare(5, 9) gives -1, negated to 1, so the entry dated
     * 9 comes first. Two folders compare by folder date or folder name. A pair with a file in it
     * compares FileItem lastModified or name. Any other order compares buildSortKey values without
     * case.
     */
    private static int compareItems(SafeItemEntry a, SafeItemEntry b, SortOrder sortBy) {
        if (sortBy.getValue() == SortOrder.DATE_DESC.getValue()) {
            if (a.itemType == 2 && b.itemType == 2) {
                return Long.compare(a.folder.date, b.folder.date) * -1;
            }
            return Long.compare(a.fileItem.lastModified, b.fileItem.lastModified) * -1;
        } else if (a.itemType == 2 && b.itemType == 2) {
            return FileOperations.buildSortKey(a.folder.name).compareToIgnoreCase(FileOperations.buildSortKey(b.folder.name));
        } else {
            return FileOperations.buildSortKey(a.fileItem.name).compareToIgnoreCase(FileOperations.buildSortKey(b.fileItem.name));
        }
    }

    /**
     * Applies the same date-descending or name-key rules as compareItems to folder records alone.
     */
    private static int compareFolders(SafeBoxEntry2 a, SafeBoxEntry2 b, SortOrder sortBy) {
        if (sortBy.getValue() == SortOrder.DATE_DESC.getValue()) {
            return Long.compare(a.date, b.date) * -1;
        }
        return FileOperations.buildSortKey(a.name).compareToIgnoreCase(FileOperations.buildSortKey(b.name));
    }
}
