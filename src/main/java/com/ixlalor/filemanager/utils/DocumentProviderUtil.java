/*
 * Helps work with Android document providers and storage paths. It acquires provider clients,
 * classifies and sorts roots by authority, and converts a filesystem path into a document URI, a
 * file URI or a database path. Each path conversion starts from StorageUtil.splitVolumePath,
 * reading element 0 as a volume id and element 1 as the path inside that volume. The volume id
 * "primary" (and, in two of the methods, an empty id) keeps the original path. Any other volume
 * has its path rebuilt under /storage/<volume>/.
 */
package com.ixlalor.filemanager.utils;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixlalor.filemanager.model.OPRootInfo;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.ixlalor.filemanager.util.StorageUtil;

public class DocumentProviderUtil {

    public static final Uri MY_DOWNLOAD_URI = Uri.parse("content://downloads/my_downloads");
    public static final Uri ALL_DOWNLOAD_URI = Uri.parse("content://downloads/all_downloads");

    public static String INTERNAL_PATH = "/storage/emulated/0";
    public static String EXTERNAL_PATH = "/storage/sdcard1";

    public static final String EXTERNAL_AUTHORITY = "com.android.externalstorage.documents";
    public static final String DOWNLOAD_AUTHORITY = "com.android.providers.downloads.documents";
    public static final String GOOGLE_AUTHORUTY = "com.google.android.apps.docs.storage";
    public static final String DOWNLOAD_ID = "downloads";
    public static final String DOCUMENT = "content://com.android.externalstorage.documents/document/";

    public static String[] sAuthoritys = new String[]{EXTERNAL_AUTHORITY,GOOGLE_AUTHORUTY};

    /**
     * Acquire a {@link android.content.ContentProviderClient}, throwing an exception if the provider
     * failed to respond.
     */
    public static ContentProviderClient acquireProviderOrThrow(ContentResolver resolver, String authority)
            throws RemoteException {
        // An unstable client keeps a crash in the provider process from taking this process down;
        // the caller owns the returned client and must release it.
        final ContentProviderClient client = resolver.acquireUnstableContentProviderClient(authority);
        if (client != null) {
            return client;
        } else {
            // A null client, meaning the provider is missing or did not respond, becomes a checked
            // RemoteException so callers handle it like other IPC failures.
            throw new RemoteException("Failed to acquire provider for " + authority);
        }
    }

    public static boolean isExternalStorage(String authority) {
        return EXTERNAL_AUTHORITY.equals(authority);
    }

    public static boolean isGoogle(String authority) {
        return GOOGLE_AUTHORUTY.equals(authority);
    }

    /**
     * Sorts external storage roots first, then primary roots, then the rest by title.
     */
    public static List<OPRootInfo> sortRoots(List<OPRootInfo> roots) {

        // Sorts the caller's list in place and returns that same list, not a copy.
        Collections.sort(roots, new Comparator<OPRootInfo>() {
            @Override
             public int compare(OPRootInfo lhs, OPRootInfo rhs) {
            // root is described as external storage, then priotize it before
            // other providers.
            final boolean lhsExternalStorage = isExternalStorage(lhs.authority);
            final boolean rhsExternalStorage = isExternalStorage(rhs.authority);

            // Two external-storage roots compare as equal, and Collections.sort is stable, so they
            // keep their original relative order.
            if (lhsExternalStorage) {
                return rhsExternalStorage ? 0 : -1;
            } else if (rhsExternalStorage) {
                return 1;
            } else {
                // Among non-external roots, root id "primary" wins. For example, A (external), D
                // titled "beta", B (primary) and C titled "Alpha" sort as A, B, C, D, because
                // titles are compared ignoring case.
                final boolean lhsPrimary = "primary".equals(lhs.rootId);
                final boolean rhsPrimary = "primary".equals(rhs.rootId);

                if (lhsPrimary) {
                    return rhsPrimary ? 0 : -1;
                } else if (rhsPrimary) {
                    return 1;
                } else {
                    return lhs.title.compareToIgnoreCase(rhs.title);
                }
            }
            }
        });
            return roots;
    }

    public static Uri getDocumentUriBypath(Context context, String path){
        StringBuilder documentBuilder = new StringBuilder();
        String[] filePoint = StorageUtil.splitVolumePath(context,path);
        // If splitVolumePath returns {"primary", "DCIM/a.jpg"}, the result is the DOCUMENT prefix
        // followed by "primary%3ADCIM%2Fa.jpg", since Uri.encode escapes both the colon and the
        // slashes.
        documentBuilder.append(DOCUMENT).append(filePoint[0])
                .append(Uri.encode(":" + filePoint[1]));
        return Uri.parse(documentBuilder.toString());
    }


    public static Uri getFileUriByPath(Context context, String path){
        Uri outUri = null;
        String[] filePoint = StorageUtil.splitVolumePath(context,path);
        if(TextUtils.isEmpty(filePoint[0]) || "primary".equals(filePoint[0])){
            outUri = Uri.fromFile(new File(path));
        }else{
            StringBuilder fileBuilder = new StringBuilder();
            fileBuilder.append("/storage/").append(filePoint[0])
                    .append("/").append(filePoint[1]);
            outUri = Uri.fromFile(new File(fileBuilder.toString()));
        }
        return outUri;
    }

    public static String getDBFilePath(Context context, String path){
        String filePath = null;
        String[] filePoint = StorageUtil.splitVolumePath(context,path);
        // Applies the same rule as getFileUriByPath but returns the plain path string instead of a
        // file URI.
        if(TextUtils.isEmpty(filePoint[0]) || "primary".equals(filePoint[0])){
            filePath = path;
        }else{
            StringBuilder fileBuilder = new StringBuilder();
            fileBuilder.append("/storage/").append(filePoint[0])
                    .append("/").append(filePoint[1]);
            filePath = fileBuilder.toString();
        }
        return filePath;
    }

    public static String getFileDBPathByPath(Context context,String path) {
        String dbPath = path;
        String[] filePoint =  StorageUtil.splitVolumePath(context,path);
        // Only "primary" keeps the path here; an empty volume id is rebuilt as well, which gives
        // "/storage//" followed by the rest.
        if(!"primary".equals(filePoint[0])) {
            dbPath = "/storage/" + filePoint[0] + "/" +filePoint[1];
        }
        return dbPath;
    }
}
