/*
 * Reads one safe-box row into a SafeFile and converts it for the rest of the app. formCursor reads
 * columns by SafeContanse's fixed positions. transeToOPFile builds an OPFile with formatted time
 * and size. toFileItem builds a list item.
 */
package com.ixlalor.filemanager.safebox.database;

import android.content.Context;
import android.database.Cursor;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.StorageUtil;

public class SafeFile {
    public long id;
    public String name;
    public String safePath;
    public String safeName;
    public long modifyTime;
    public long size;
    public String type;
    public byte[] iamge;

    /**
     * The cursor must already sit on a row and be queried with SafeContanse.sQueryProject, since
     * parseCursor reads by position rather than by column name.
     */
    public static SafeFile formCursor(Cursor cursor) {
        SafeFile safePath = new SafeFile();
        safePath.parseCursor(cursor);
        return safePath;
    }

    private void parseCursor(Cursor cursor) {
        id = cursor.getLong(SafeContanse.ID_INDEX);
        name = cursor.getString(SafeContanse.FILE_NAME_INDEX);
        safeName = cursor.getString(SafeContanse.SAFE_FILE_NAME_INDEX);
        safePath = cursor.getString(SafeContanse.SAFE_FILE_PATH_INDEX);
        modifyTime = cursor.getLong(SafeContanse.SAFE_FILE_MODIFY_INDEX);
        size = cursor.getLong(SafeContanse.SAFE_FILE_SIZE_INDEX);
        type = cursor.getString(SafeContanse.SAFE_FILE_TYPE_INDEX);
        iamge = cursor.getBlob(SafeContanse.SAFE_FILE_THUMBNAIL_INDEX);

    }

    public static OPFile transeToOPFile(Context context, SafeFile safeFile) {
        OPFile opFile = new OPFile();
        opFile.mSafeId = safeFile.id;
        // mPath and mSafePath both get the stored copy's path, while mName keeps the original
        // name, so code that opens mPath reaches the stored file.
        opFile.mPath = safeFile.safePath;
        opFile.mName = safeFile.name;
        opFile.mSafeName = safeFile.safeName;
        opFile.mSafePath = safeFile.safePath;
        opFile.mModifyTime = safeFile.modifyTime;
        opFile.mSize = safeFile.size;
        opFile.mMimeType = safeFile.type;
        opFile.mImage = safeFile.iamge;

        // -1 marks an unknown time or size; in that case the formatted field is left unset instead
        // of showing a formatted -1.
        if (opFile.mModifyTime != -1) {
            opFile.mModifyFormatTime = DateTimeUtil.formatTime(context, opFile.mModifyTime);
        }

        if(opFile.mSize != -1) {
            opFile.mFormatSize = StorageUtil.formatFileSize(context, opFile.mSize);
        }

        return opFile;
    }

    /** The row as a list item: the stored copy's path, the original name, and mediaId the row id. */
    public static FileItem toFileItem(Context context, SafeFile safeFile) {
        FileItem item = new FileItem(safeFile.safePath, safeFile.name, safeFile.size, safeFile.modifyTime);
        item.mediaId = safeFile.id;
        // A null type leaves whatever mimeType FileItem sets by default.
        if (safeFile.type != null) {
            item.mimeType = safeFile.type;
        }
        item.thumbnail = safeFile.iamge;
        return item;
    }
}
