/*
 * One safe-box listing row: a FileItem, plus the folder record and child count when itemType is 2.
 * Files keep the default type 1.
 */
package com.ixlalor.filemanager.safebox;

import android.support.annotation.NonNull;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;

public class SafeItemEntry implements Comparable<SafeItemEntry> {
    public int childCount;
    public FileItem fileItem;
    public SafeBoxEntry2 folder;
    public int itemType = 1;

    public int compareTo(@NonNull SafeItemEntry entry) {
        return 0;
    }
}
