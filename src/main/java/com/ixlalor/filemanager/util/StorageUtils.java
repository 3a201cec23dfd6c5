package com.ixlalor.filemanager.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.ixlalor.filemanager.item.StorageVolume2;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The storage document providers the program browses, and the conversions between file paths and
 * their document URIs.
 */
public class StorageUtils {

    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    private static final String GOOGLE_DRIVE = "com.google.android.apps.docs.storage";

    public static final String[] STORAGE_PROVIDER_AUTHORITIES = {EXTERNAL_STORAGE, GOOGLE_DRIVE};

    public static final String[] STORAGE_AUTHORITIES = STORAGE_PROVIDER_AUTHORITIES;

    public static final Uri MY_DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    public static final Uri ALL_DOWNLOADS_URI = Uri.parse("content://downloads/all_downloads");

    private static final String LEGACY_PRIMARY = "/sdcard";

    /** An unstable client of the provider; a provider that does not answer throws. */
    public static ContentProviderClient acquireProviderClient(ContentResolver resolver, String authority)
            throws RemoteException {
        ContentProviderClient client = resolver.acquireUnstableContentProviderClient(authority);
        if (client == null) {
            throw new RemoteException("Failed to acquire provider for " + authority);
        }
        return client;
    }

    public static boolean isExternalStorageDocument(String authority) {
        return EXTERNAL_STORAGE.equals(authority);
    }

    public static boolean isGoogleDriveDocument(String authority) {
        return GOOGLE_DRIVE.equals(authority);
    }

    /** The primary volume first, then the others by title. */
    public static void sortStorageFiles(List<StorageVolume2> volumes) {
        Collections.sort(volumes, (a, b) -> {
            boolean aPrimary = "primary".equals(a.rootId);
            boolean bPrimary = "primary".equals(b.rootId);
            if (aPrimary != bPrimary) {
                return aPrimary ? -1 : 1;
            }
            return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
        });
    }

    /**
     * The external storage document of a path: "primary:Download/a.txt" for a file on the primary
     * volume, "1234-ABCD:a.txt" for one on the volume mounted at /storage/1234-ABCD.
     */
    public static Uri buildDocumentUri(Context context, String path) {
        String full = toStoragePath(context, path);
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        String documentId;
        if (full.equals(primary) || full.startsWith(primary + File.separator)) {
            documentId = "primary:" + trimSeparator(full.substring(primary.length()));
        } else if (full.startsWith("/storage/")) {
            String rest = full.substring("/storage/".length());
            int slash = rest.indexOf(File.separatorChar);
            documentId = slash < 0 ? rest + ":" : rest.substring(0, slash) + ":" + rest.substring(slash + 1);
        } else {
            documentId = "primary:" + trimSeparator(full);
        }
        return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE, documentId);
    }

    public static Uri toFileUri(Context context, String path) {
        return buildDocumentUri(context, path);
    }

    /** The path as the media store keeps it: "/sdcard/x" becomes the primary volume's own path. */
    public static String toStoragePath(Context context, String path) {
        if (path != null && (path.equals(LEGACY_PRIMARY) || path.startsWith(LEGACY_PRIMARY + File.separator))) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring(LEGACY_PRIMARY.length());
        }
        return path;
    }

    /** The other form of a primary volume path: its own path becomes "/sdcard/x". */
    public static String toNonPrimaryPath(Context context, String path) {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path != null && (path.equals(primary) || path.startsWith(primary + File.separator))) {
            return LEGACY_PRIMARY + path.substring(primary.length());
        }
        return path;
    }

    private static String trimSeparator(String path) {
        return path.startsWith(File.separator) ? path.substring(1) : path;
    }
}
