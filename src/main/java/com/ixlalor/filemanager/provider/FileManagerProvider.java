/*
 * Serves local files through content URIs whose encoded path is the file path, and forwards paths
 * containing the GOOGLE_DOCS_AUTHORITY string to that documents provider. The static builders
 * create such URIs; openFile and query resolve them back, the first into a file descriptor and the
 * second into a one-row cursor with display name and size. insert, update and delete throw, and
 * attachInfo rejects an exported declaration or one without URI permission grants.
 */
package com.ixlalor.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.File;
import java.io.FileNotFoundException;

public class FileManagerProvider extends ContentProvider {
    /**
     * Matched as a substring anywhere in the URI path; the document id is then cut from the path
     * at an offset of this string's length plus one.
     */
    private static String GOOGLE_DOCS_AUTHORITY = "com.google.android.apps.docs.storage";
    /**
     * Columns reported when query receives a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = new String[]{"_display_name", "_size"};

    public static Uri getUriForFile(FileItem fileItem) {
        // The path is set as already encoded, so its characters are not escaped.
        Uri build = new Uri.Builder().scheme("content").authority("com.ixlalor.filemanager").encodedPath(fileItem.path).build();
        Logger.logInfo("FileManagerProvider getUriForFile file ");
        return build;
    }

    public static Uri getUriForPath(String path) {
        Uri build = new Uri.Builder().scheme("content").authority("com.ixlalor.filemanager").encodedPath(path).build();
        Logger.logInfo("FileManagerProvider getUriForFile path  ");
        return build;
    }

    public static Uri getUriForPathPrefix(String authority, String path) {
        // The authority argument is only concatenated in front of the path; the URI's own
        // authority stays fixed.
        Uri build = new Uri.Builder().scheme("content").authority("com.ixlalor.filemanager").encodedPath(authority + path).build();
        Logger.logInfo("FileManagerProvider getUriForFile authority ");
        return build;
    }

    private static File toFile(Uri uri) {
        // The encoded path is used as the file path without decoding.
        return new File(uri.getEncodedPath());
    }

    /**
     * Both copy helpers trim an array to its filled slots so the cursor carries only recognised
     * columns.
     */
    private static Object[] copyObjects(Object[] array, int size) {
        Object[] copy = new Object[size];
        System.arraycopy(array, 0, copy, 0, size);
        return copy;
    }

    private static String[] copyStrings(String[] array, int size) {
        String[] copy = new String[size];
        System.arraycopy(array, 0, copy, 0, size);
        return copy;
    }

    /**
     * Maps ContentProvider mode strings to the int flags handed to ParcelFileDescriptor.open; "w"
     * and "wt" share one value, and any other string throws IllegalArgumentException.
     */
    private static int parseMode(String mode) {
        if ("r".equals(mode)) {
            return 268435456;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return 738197504;
        } else if ("wa".equals(mode)) {
            return 704643072;
        } else if ("rw".equals(mode)) {
            return 939524096;
        } else if ("rwt".equals(mode)) {
            return 1006632960;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        } else if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        } else {
            String authority = info.authority;
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        File file = toFile(uri);
        if (file != null) {
            // The suffix after the last matched character is looked up in MimeTypeMap; a name
            // without it, or with an unknown suffix, falls back to application/octet-stream.
            int extensionIndex = file.getName().lastIndexOf(46);
            if (extensionIndex >= 0) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(extensionIndex + 1));
                if (mime != null) {
                    return mime;
                }
            }
            return "application/octet-stream";
        }
        throw new IllegalArgumentException("Error Uri: " + uri);
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    @Nullable
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        ParcelFileDescriptor dstFile;
        Logger.logInfo("FileManagerProvider openFile start ");
        String path = uri.getPath();
        if (path.contains(GOOGLE_DOCS_AUTHORITY)) {
            String docId = path.substring(GOOGLE_DOCS_AUTHORITY.length() + 1);
            Uri docUri = DocumentsContract.buildDocumentUri(GOOGLE_DOCS_AUTHORITY, docId);
            ContentResolver contentResolver = GestureBarApplication.getAppContext().getContentResolver();
            try {
                dstFile = contentResolver.openFile(docUri, mode, null);
                Logger.logInfo("FileManagerProvider openFile dstFile = " + dstFile);
            } catch (Exception e) {
                dstFile = null;
                Logger.logInfo("FileManagerProvider openFile e = " + e);
                throw new FileNotFoundException("Unable to open URI: " + uri + " (" + e + ")");
            }
            return dstFile;
        }
        File file = toFile(uri);
        if (file != null) {
            return ParcelFileDescriptor.open(file, parseMode(mode));
        }
        throw new FileNotFoundException("File not found for URI: " + uri);
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String displayName;
        File file = toFile(uri);
        if (file == null) {
            throw new IllegalStateException("Error for URL: " + uri.toString());
        }
        String path = uri.getPath();
        if (path.contains(GOOGLE_DOCS_AUTHORITY)) {
            displayName = FileOperations.getNameFromDocumentId(GOOGLE_DOCS_AUTHORITY, path.substring(GOOGLE_DOCS_AUTHORITY.length() + 1));
            Logger.logInfo("FileManagerProvider query getNameFromDucumentId for google doc ");
        } else {
            displayName = file.getName();
        }
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        // Arrays are sized for the whole projection while index counts filled slots; unknown
        // columns are dropped, so projection {"_size", "title"} yields a single _size column.
        String[] reportCols = new String[projection.length];
        Object[] reportData = new Object[projection.length];
        int index = 0;
        for (String col : projection) {
            if ("_display_name".equals(col)) {
                reportCols[index] = "_display_name";
                reportData[index] = displayName;
                index++;
            } else if ("_size".equals(col)) {
                reportCols[index] = "_size";
                reportData[index] = Long.valueOf(file.length());
                index++;
            }
        }
        MatrixCursor cursor = new MatrixCursor(copyStrings(reportCols, index), 1);
        cursor.addRow(copyObjects(reportData, index));
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
