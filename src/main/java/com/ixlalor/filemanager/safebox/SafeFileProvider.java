/*
 * Serves single safe-box files to other apps through content URIs, where the encoded path of the
 * URI is used as the file system path. buildUri turns a FileItem path into such a URI. getType,
 * openFile and query each map a URI back to a File through getFile. attachInfo requires the
 * provider to be non-exported with URI grants and then takes its authority from the manifest.
 * Deletes, inserts and updates throw UnsupportedOperationException.
 */
package com.ixlalor.filemanager.safebox;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.safebox.database.SafeProvider;

import java.io.File;
import java.io.FileNotFoundException;

public class SafeFileProvider extends SafeProvider {
    /**
     * Columns that query reports when the caller passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = new String[]{"_display_name", "_size"};
    /**
     * attachInfo replaces this with the manifest authority. The public buildUri passes no
     * provider, so it uses the literal default string rather than this field.
     */
    private String authority = "cn.oneplus.filemanager.Safebox";

    // Maps a file mode string to ParcelFileDescriptor mode flags.
    private static int toOpenMode(String mode) {
        // Only r, w, wt, wa, rw and rwt are accepted, and w and wt give the same flags. Any other
        // string, including null, reaches the IllegalArgumentException.
        if ("r".equals(mode)) {
            return 268435456;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return 738197504;
        } else {
            if ("wa".equals(mode)) {
                return 704643072;
            }
            if ("rw".equals(mode)) {
                return 939524096;
            }
            if ("rwt".equals(mode)) {
                return 1006632960;
            }
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }

    /**
     * The path is set encoded, so the FileItem path goes into the URI as it is, without escaping.
     * A null provider selects the default authority.
     */
    private static Uri buildUri(SafeFileProvider provider, FileItem fileItem) {
        return new Uri.Builder().scheme("content").authority(provider == null ? "cn.oneplus.filemanager.Safebox" : provider.authority).encodedPath(fileItem.path).build();
    }

    /**
     * No provider instance is passed, so the URI always carries the default authority, even after
     * attachInfo has replaced the field.
     */
    public static Uri buildUri(FileItem fileItem) {
        return buildUri(null, fileItem);
    }

    /**
     * Returns null only when no provider is given. Otherwise the encoded path of the URI becomes
     * the File path, so a URI from buildUri maps back to the path it was built from.
     */
    private static File getFile(SafeFileProvider provider, Uri uri) {
        if (provider == null) {
            return null;
        }
        return new File(uri.getEncodedPath());
    }

    /**
     * Copies the first size elements. query uses it to trim arrays to the kept columns, and a size
     * beyond the array length makes arraycopy throw.
     */
    private static Object[] copyObjects(Object[] array, int size) {
        Object[] result = new Object[size];
        System.arraycopy(array, 0, result, 0, size);
        return result;
    }

    private static String[] copyStrings(String[] array, int size) {
        String[] result = new String[size];
        System.arraycopy(array, 0, result, 0, size);
        return result;
    }

    /**
     * super.attachInfo runs before the checks. An exported provider, or one without URI permission
     * grants, throws SecurityException. Only a provider that passes both checks takes the manifest
     * authority.
     */
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        } else if (info.grantUriPermissions) {
            this.authority = info.authority;
        } else {
            throw new SecurityException("Provider must grant uri permissions");
        }
    }

    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Nullable
    public String getType(@NonNull Uri uri) {
        // The extension is the text after the last dot of the name, so "a.tar.gz" gives "gz". A
        // name with no dot, or an extension MimeTypeMap does not know, gives
        // application/octet-stream.
        File file = getFile(this, uri);
        if (file != null) {
            int lastDot = file.getName().lastIndexOf('.');
            if (lastDot >= 0) {
                String extension = file.getName().substring(lastDot + 1);
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (type != null) {
                    return type;
                }
            }
            return "application/octet-stream";
        }
        throw new IllegalArgumentException("Error Uri: " + uri);
    }

    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    public boolean onCreate() {
        return super.onCreate();
    }

    @Nullable
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        File file = getFile(this, uri);
        if (file != null) {
            // toOpenMode runs first, so an unknown mode throws IllegalArgumentException before any
            // file is touched. Open failures from ParcelFileDescriptor.open surface as
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file, toOpenMode(mode));
        }
        throw new FileNotFoundException("File not found for URI: " + uri);
    }

    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        int index;
        int i;
        // Answers with a single-row cursor that knows only two columns: _display_name, the file
        // name, and _size, the byte length from File.length.
        File file = getFile(this, uri);
        if (file != null) {
            Object[] values;
            int requestedLength;
            if (projection == null) {
                projection = DEFAULT_PROJECTION;
            }
            String[] cols = new String[projection.length];
            Object[] values2 = new Object[projection.length];
            int kept = 0;
            int columnCount = projection.length;
            // kept advances only on a matched name, so cols and values2 stay aligned index by
            // index. A name requested twice is kept twice, for example {"_size","_size"} gives two
            // _size columns.
            for (index = 0; index < columnCount; index++) {
                String col = projection[index];
                values = values2;
                requestedLength = columnCount;
                if ("_display_name".equals(col)) {
                    cols[kept] = "_display_name";
                    i = kept + 1;
                    values[kept] = file.getName();
                } else if ("_size".equals(col)) {
                    cols[kept] = "_size";
                    i = kept + 1;
                    values[kept] = Long.valueOf(file.length());
                } else {
                    // Unknown column names are dropped rather than rejected. kept counts only the
                    // columns kept.
                    i = kept;
                }
                kept = i;
                values2 = values;
                columnCount = requestedLength;
            }
            // cols and values are trimmed to the kept matched entries. For example, {"_size",
            // "title"} gives a one-column cursor holding only _size. An empty projection gives one
            // empty row.
            Object[] copyObjects = copyObjects(values2, kept);
            MatrixCursor matrixCursor = new MatrixCursor(copyStrings(cols, kept), 1);
            matrixCursor.addRow(copyObjects);
            return matrixCursor;
        }
        throw new IllegalStateException("Error for URL: " + uri.toString());
    }

    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
