/*
 * Builds a storage root from one row of a documents provider's roots cursor. Each column is read
 * by name, so a missing column gives null, 0 or a fallback instead of an error. fromCursor fills
 * the fields and derives usedBytes. loadIcon later resolves iconRes from this program's resources
 * or from the provider's own package, chosen by the providerIcon flag that fromCursor sets.
 */
package com.ixlalor.filemanager.item;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * One storage root of a documents provider (a row of its roots cursor) or a mounted volume.
 */
public class StorageVolume2 {

    public String authority;

    public String rootId;

    public String documentId;

    public String title;

    public String summary;

    public String path;

    /**
     * -1 marks an unknown free space; fromCursor keeps it when the column is absent or null.
     */
    public long availableBytes = -1L;

    public long totalBytes;

    public long usedBytes;

    public int iconRes;

    /** True when iconRes is a resource of the documents provider's own package. */
    private boolean providerIcon;

    /** Root for a storage root; a category entry of the pickers otherwise. */
    public com.ixlalor.filemanager.util.MediaCategories.Category category =
            com.ixlalor.filemanager.util.MediaCategories.Category.Root;

    public static StorageVolume2 fromCursor(Context context, String authority, Cursor cursor) {
        StorageVolume2 root = new StorageVolume2();
        root.authority = authority;
        root.rootId = getString(cursor, DocumentsContract.Root.COLUMN_ROOT_ID);
        root.documentId = getString(cursor, DocumentsContract.Root.COLUMN_DOCUMENT_ID);
        root.title = getString(cursor, DocumentsContract.Root.COLUMN_TITLE);
        root.summary = getString(cursor, DocumentsContract.Root.COLUMN_SUMMARY);
        root.iconRes = getInt(cursor, DocumentsContract.Root.COLUMN_ICON);
        root.providerIcon = true;
        if ("com.android.externalstorage.documents".equals(authority)) {
            // The provider's icon is a resource of its own package; the storage list draws the
            // program's own (vector) icon for these roots.
            root.iconRes = com.ixlalor.filemanager.R.drawable.dr_file_folder;
            root.providerIcon = false;
        }
        root.availableBytes = getLong(cursor, DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, -1L);
        root.totalBytes = getLong(cursor, DocumentsContract.Root.COLUMN_CAPACITY_BYTES, 0L);
        // Capacity 1000 and available 400 give 600 used; an unknown available (-1) counts as 0,
        // giving 1000.
        root.usedBytes = root.totalBytes - Math.max(root.availableBytes, 0L);
        // Not a standard roots column; it is null unless the provider adds it.
        root.path = getString(cursor, "path");
        // Only the primary root falls back to the external storage directory when no path column
        // is given.
        if (root.path == null && "primary".equals(root.rootId)) {
            root.path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return root;
    }

    public boolean isLocalStorage() {
        return "com.android.externalstorage.documents".equals(authority);
    }

    public Drawable loadIcon(Context context) {
        if (iconRes == 0) {
            return null;
        }
        // This program's own drawables load from the context; provider icons come from the
        // provider's package, and are null when the authority resolves to no provider.
        if (!providerIcon) {
            return context.getDrawable(iconRes);
        }
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, 0);
        return info == null ? null : pm.getDrawable(info.packageName, iconRes, info.applicationInfo);
    }

    /**
     * Each getter returns its default (null, 0, or the fallback) when the cursor lacks the column.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    private static long getLong(Cursor cursor, String column, long fallback) {
        int index = cursor.getColumnIndex(column);
        // A null cell also gives the fallback, so an unknown free space stays -1 rather than
        // reading as 0.
        return index < 0 || cursor.isNull(index) ? fallback : cursor.getLong(index);
    }
}
