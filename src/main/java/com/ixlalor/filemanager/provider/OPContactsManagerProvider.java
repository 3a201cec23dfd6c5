/*
 * Exposes files by encoded path under its own contacts authority, with URI building, MIME lookup
 * and a one-row name and size query. openFile rejects paths containing "../" and returns null to
 * callers that PermissionCheckUtil does not allow, while call also requires the caller to hold
 * READ_CONTACTS. insert, update and delete throw, and attachInfo only demands URI permission
 * grants.
 */
package com.ixlalor.filemanager.provider;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ixlalor.filemanager.util.PermissionCheckUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;

public class OPContactsManagerProvider extends ContentProvider {
    private static final String TAG = "OPContactsManagerProvider";

    private static final String AUTHORITY = "com.ixlalor.filemanager.contacts";

    private static final String[] DEFAULT_PROJECTION = new String[]{
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    /**
     * @param filePath encoded path of the contacts file.
     */
    public static Uri getUriForPath(String filePath) {
        // filePath is set as already encoded, so it is not escaped; the built URI is logged at
        // debug level.
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .encodedPath(filePath)
                .build();
        Log.d(TAG, "getUriForFile uri = " + uri);
        return uri;
    }

    /**
     * Returns null only when the URI has no encoded path; callers turn that null into an
     * exception.
     */
    private static File toFile(Uri uri) {
        String path = uri.getEncodedPath();
        if (path != null) {
            return new File(path);
        } else {
            return null;
        }
    }

    /**
     * Both copy helpers trim an array to the count of filled slots so the cursor has only
     * recognised columns.
     */
    private static Object[] copyObjects(Object[] src, int length) {
        final Object[] dest = new Object[length];
        System.arraycopy(src, 0, dest, 0, length);
        return dest;
    }

    private static String[] copyStrings(String[] src, int length) {
        final String[] dest = new String[length];
        System.arraycopy(src, 0, dest, 0, length);
        return dest;
    }

    /**
     * Every write mode adds MODE_CREATE, the "t" variants add MODE_TRUNCATE and "wa" appends; "rw"
     * gives READ_WRITE with CREATE and no truncation, and unknown strings throw
     * IllegalArgumentException.
     */
    private static int parseMode(String mode) {
        int modeBits;
        if ("r".equals(mode)) {
            modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_TRUNCATE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("wa".equals(mode)) {
            modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_APPEND
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rw".equals(mode)) {
            modeBits = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            modeBits = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_TRUNCATE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        return modeBits;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // Only URI grants are enforced here; being exported is not checked.
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }
    }

    @Override
    public @Nullable Bundle call(@NonNull String method, @NonNull String arg, @Nullable String extras, @Nullable Bundle bundle) {
        // Two gates before delegating: the calling process must hold READ_CONTACTS and its package
        // must pass isCallerAllowed; failing either returns null rather than throwing.
        if (getContext() == null
                || getContext().checkCallingPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (!PermissionCheckUtil.isCallerAllowed(getContext(), getCallingPackage())) {
            return null;
        }
        // The base ContentProvider.call returns null.
        return super.call(method, arg, extras, bundle);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public @Nullable
    String getType(@NonNull Uri uri) {
        File file = toFile(uri);
        if (file != null) {
            // For "card.vcf" the text "vcf" is looked up in MimeTypeMap; no dot or an unknown
            // extension gives application/octet-stream.
            final int split = file.getName().lastIndexOf('.');
            if (split >= 0) {
                final String ext = file.getName().substring(split + 1);
                final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (type != null) {
                    return type;
                }
            }
            return "application/octet-stream";
        } else {
            throw new IllegalArgumentException("Error Uri: " + uri);
        }
    }

    @Override
    public @Nullable
    Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Order matters: a path with "../" throws first, a disallowed caller then gets null, and
        // only after both is the file resolved; a URI with no path throws NullPointerException
        // from requireNonNull.
        if (Objects.requireNonNull(uri.getPath()).contains("../")) {
            throw new SecurityException("OPContactsManagerProvider may be being maliciously attacked");
        }
        if (!PermissionCheckUtil.isCallerAllowed(getContext(), getCallingPackage())) {
            return null;
        }
        Log.d(TAG, "openFile uri = " + uri);
        final File file = toFile(uri);
        if (file != null) {
            return ParcelFileDescriptor.open(file, parseMode(mode));
        }
        throw new FileNotFoundException("File not found for URI: " + uri);
    }

    @Override
    public @Nullable
    Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // A URI without an encoded path throws IllegalStateException; otherwise queryFile builds
        // the row.
        final File file = toFile(uri);
        if (file != null) {
            return queryFile(file, projection);
        }
        throw new IllegalStateException("Error for URL: " + uri.toString());
    }

    /**
     * Unknown projection columns are dropped and the arrays trimmed to i filled slots; projection
     * {"_size", "title"} yields one _size column, and a null projection reports name and size.
     */
    private Cursor queryFile(File file, String[] projection) {
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        final String[] cols = new String[projection.length];
        final Object[] values = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }
        final MatrixCursor cursor = new MatrixCursor(copyStrings(cols, i), 1);
        cursor.addRow(copyObjects(values, i));
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
