package com.ixlalor.filemanager.model;

import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.utils.FileUtil;

import java.util.Locale;

/**
 * A file the older list screens show: a plain path or a documents provider row (authority and
 * document id), its media store id (mFileId, -1 when it has none), and the texts the rows show.
 * mSortName and mSortType (the extension) are the keys FileUtil sorts by.
 */
public class OPFile implements Comparable<OPFile> {

    public String mPath;

    public String mName;

    public long mSize;

    public long mModifyTime;

    public String mSortName;

    public String mSortType;

    public String mMimeType;

    public long mFileId = -1L;

    public String mAuthority;

    public String mDocumentId;

    public int mFlag;

    public long mBucketId;

    public String mBucketName;

    public String mDuration;

    public long mSafeId;

    public String mSafeName;

    public String mSafePath;

    public byte[] mImage;

    public int mFolderCount;

    public int mFileCount;

    public String mFormatSize;

    public String mModifyFormatTime;

    /** The day of mModifyTime as yyyyMMdd, set by formatTime; rows of one day share a header. */
    public long mTimeSection;

    public OPFile() {
    }

    public OPFile(String path, String name, long size, long modifyTime) {
        mPath = path;
        mSize = size;
        mModifyTime = modifyTime;
        setName(name);
    }

    private void setName(String name) {
        mName = name;
        mSortName = name == null ? "" : name;
        int dot = mSortName.lastIndexOf('.');
        mSortType = dot < 0 ? "" : mSortName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mSortType);
        mMimeType = type != null ? type : mMimeType;
    }

    /** A row of a documents provider's children cursor; folders come back as OPDirectory. */
    public static OPFile formDocumentCursor(Context context, Cursor cursor, String authority) {
        String mime = string(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE);
        String name = string(cursor, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        long modified = number(cursor, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        OPFile file = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)
                ? new OPDirectory(null, name, 0L, modified)
                : new OPFile(null, name, number(cursor, DocumentsContract.Document.COLUMN_SIZE), modified);
        file.mAuthority = authority;
        file.mDocumentId = string(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        file.mFlag = (int) number(cursor, DocumentsContract.Document.COLUMN_FLAGS);
        if (mime != null) {
            file.mMimeType = mime;
        }
        return file;
    }

    public boolean isFolder() {
        return false;
    }

    /** The same file as an item of the newer lists (a folder as a FolderItem). */
    public FileItem toFileItem() {
        FileItem item = isFolder() ? new FolderItem(mPath, mName, mSize, mModifyTime)
                : new FileItem(mPath, mName, mSize, mModifyTime);
        if (mMimeType != null) {
            item.mimeType = mMimeType;
        }
        item.mediaId = mFileId;
        item.bucketId = mBucketId;
        item.bucketName = mBucketName;
        return item;
    }

    /** mSize from the disk (a folder: all it holds) and its text. */
    public void loadFileSize(Context context, CancellationSignal signal) {
        if (mPath != null) {
            mSize = FileUtil.getFileSize(mPath, signal);
        }
        mFormatSize = FileUtil.getHumanReadableSize(context, mSize);
    }

    public void formatTime(CancellationSignal signal) {
        if (signal != null && signal.isCanceled()) {
            return;
        }
        mModifyFormatTime = DateTimeUtil.paserTime(mModifyTime);
        mTimeSection = Long.parseLong(mModifyFormatTime.replaceAll("\\D", ""));
    }

    /** Looks up mFileId, the media store row of mPath; it stays -1 when there is none. */
    public void loadFileId(Context context) {
        if (mPath == null) {
            return;
        }
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{mPath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                mFileId = cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            mFileId = -1L;
        }
    }

    @Override
    public int compareTo(OPFile other) {
        return mSortName.compareToIgnoreCase(other.mSortName);
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }
}
