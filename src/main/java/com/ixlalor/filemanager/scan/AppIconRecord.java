/*
 * Holds one app folder row: a package name and an icon stored as bytes, which may be null.
 */
package com.ixlalor.filemanager.scan;

import android.database.Cursor;

import java.io.Serializable;

public class AppIconRecord implements Serializable {
    public String packageName;
    public byte[] folderIcon;

    /**
     * Reads by position, so column 0 must be the package name and column 1 the icon blob; the
     * query projection must use that order.
     */
    public static AppIconRecord fromCursor(Cursor cursor) {
        AppIconRecord record = new AppIconRecord();
        record.packageName = cursor.getString(0);
        record.folderIcon = cursor.getBlob(1);
        return record;
    }
}
