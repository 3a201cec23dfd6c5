/*
 * Writes safe-box rows through the content resolver at SafeContanse.CONTENT_URI. insert stores an
 * OPFile's original name, metadata and thumbnail beside its stored name and path, while delete and
 * update target a single row by the file's mSafeId.
 */
package com.ixlalor.filemanager.safebox.database;

import android.content.ContentValues;
import android.content.Context;

import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.MediaStorageUtil;

public class SafeDBManager {

    public static void insert(Context context, OPFile file, String safeName) {
        ContentValues values = new ContentValues();
        values.put(SafeContanse.COLUMN_FILE_NAME, file.mName);
        // The stored path is SAFE_DIR_FILES followed directly by safeName, with no separator added
        // here.
        values.put(SafeContanse.COLUMN_SAFE_FILE_PATH, MediaStorageUtil.SAFE_DIR_FILES + safeName);  // 加密后文件路径
        values.put(SafeContanse.COLUMN_SAFE_FILE_NAME, safeName);  // 加密后文件名称
        values.put(SafeContanse.COLUMN_SAFE_FILE_MODIFY, file.mModifyTime);
        values.put(SafeContanse.COLUMN_SAFE_FILE_SIZE, file.mSize);
        values.put(SafeContanse.COLUMN_SAFE_FILE_TYPE, file.mMimeType);
        values.put(SafeContanse.COLUMN_SAFE_FILE_THUMBNAIL, file.mImage);

        context.getContentResolver().insert(SafeContanse.CONTENT_URI, values);
    }

    public static void delete(Context context, OPFile file) {
        // The selection is built as text with no arguments, so for mSafeId 12 it becomes " _id =
        // 12".
        context.getContentResolver().delete(SafeContanse.CONTENT_URI, " " + SafeContanse.COLUMN_ID + " = " + file.mSafeId, null);
    }

    /**
     * Changes only the original-name column; the stored name and path stay as they were. Returns
     * the row count the resolver reports.
     */
    public static int update(Context context, OPFile file, String newName) {
        ContentValues values = new ContentValues();
        values.put(SafeContanse.COLUMN_FILE_NAME, newName);
        return context.getContentResolver().update(SafeContanse.CONTENT_URI, values, " " + SafeContanse.COLUMN_ID + " = " + file.mSafeId, null);
    }

}
