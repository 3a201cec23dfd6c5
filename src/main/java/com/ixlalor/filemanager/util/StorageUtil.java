/*
 * Answers storage questions for the file manager: fixed app directories on external storage, free
 * and total bytes for a path or for the private volume, size formatting, which known volume a path
 * lies on, and a video's duration from MediaStore. The volume lookups read the list that
 * LoadStateCache keeps under the external-storage documents authority. While that list is null,
 * each method falls back to its own empty, false or true answer.
 */
package com.ixlalor.filemanager.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.LoadStateCache;

import java.io.File;
import java.util.List;

public class StorageUtil {
    /**
     * Computed once at class load from the primary external storage directory. appDataDir, dashDir
     * and compressionDir all sit under .fileManager there, and the last two end with a slash.
     */
    public final static String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public final static String appDataDir = Environment.getExternalStorageDirectory() + "/.fileManager";
    public final static String dashDir = Environment.getExternalStorageDirectory() + "/.fileManager/dash/";
    public final static String compressionDir = Environment.getExternalStorageDirectory() + "/.fileManager/compression/";

    static {
        String safeDir = Environment.getExternalStorageDirectory() + "/.fileManager/safe/";
        String safeTempDir = Environment.getExternalStorageDirectory() + "/.fileManager/safe/temp/";
        String safeFileDir = Environment.getExternalStorageDirectory() + "/.fileManager/safe/files/";
    }

    public static long getPrivateStorageBytes(final Context context) {
        // This method and getPrivateStorageTotal make the same HiddenApiCompat call on the
        // "private" volume and differ only in the flag, which is false here and true there.
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        return HiddenApiCompat.getVolumeSpace(storageManager, "private", false);
    }

    public static long getPrivateStorageTotal(final Context context) {
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        return HiddenApiCompat.getVolumeSpace(storageManager, "private", true);
    }

    public static String formatFileSize(final Context context, final long size) {
        String result = Formatter.formatFileSize(context, size);
        return result;
    }

    public static String formatFileSizeCompat(final Context context, final long size) {
        String result;
        // Above API 26 FileSizeFormatter is used; on 26 and below the platform Formatter.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            result = FileSizeFormatter.formatFileSize(context, size);
        } else {
            result = Formatter.formatFileSize(context, size);
        }

        return result;
    }

    public static String formatSizeFull(final Context context, final long size) {
        // This method and formatSizeShort both call HiddenApiCompat.getFileIcon with the size,
        // each returning one field of the result: unit here and displayValue there.
        String result = HiddenApiCompat.getFileIcon(context, size).unit;
        return result;
    }

    public static String formatSizeShort(final Context context, final long size) {
        String result = HiddenApiCompat.getFileIcon(context, size).displayValue;
        return result;
    }

    public static long getAvailableBytes(final Context context, final String path) {
        long result = 0;
        try {
            StatFs fs = new StatFs(path);
            // Free bytes are block size times available blocks, for example 4096 × 1,000,000 =
            // 4,096,000,000. A bad path or any StatFs failure gives 0, the same answer as a full
            // volume.
            result = fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
        } catch (Exception ex) {
            result = 0;
        }

        return result;
    }

    public static long getTotalBytes(final Context context, final String path) {
        long result = 0;
        try {
            StatFs fs = new StatFs(path);
            // Works like getAvailableBytes but counts every block, and a failure likewise gives 0.
            result = fs.getBlockSizeLong() * fs.getBlockCountLong();
        } catch (Exception ex) {
            result = 0;
        }

        return result;
    }

    // True when more than 10 MB are free on the storage holding the path
    public static boolean hasStorageRoom(final Context context, final String path) {
        boolean hasRoom = false;
        // Paths under the app's internal files directory are checked against that directory. Any
        // other path must fall on a cached volume; the loop doesn't stop early, so the last
        // matching volume in list order is used. No list, or no matching volume, gives false.
        if (path.startsWith(context.getFilesDir().getAbsolutePath())) {
            hasRoom = getAvailableBytes(context, context.getFilesDir().getAbsolutePath()) > 10485760L;
        } else {
            StorageVolume2 volume = null;
            List<StorageVolume2> volumes = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");
            if (volumes == null) {
                return hasRoom;
            }

            for (StorageVolume2 v : volumes) {
                final String volRootPath = v.path;
                if (path.startsWith(volRootPath)) {
                    volume = v;
                }
            }

            if (volume != null) {
                hasRoom = getAvailableBytes(context, volume.path) > 10485760L;
            }
        }

        return hasRoom;
    }

    public static boolean matchesAnyVolume(final List<StorageVolume2> volumes, final String path) {
        // A null list counts as a match, so nothing is filtered out before the volumes load. A
        // path matches if it contains the volume's rootId anywhere or starts with its root path.
        if (volumes == null) {
            return true;
        }
        boolean isMatch = false;
        for (StorageVolume2 v : volumes) {
            final String volName = v.rootId;
            final String volRootPath = v.path;
            if (path.contains(volName) || (volRootPath != null && path.startsWith(volRootPath))) {
                isMatch = true;
                break;
            }
        }

        return isMatch;
    }

    public static boolean isPathInVolume(final StorageVolume2 volume, final String path) {
        // A volume without a root path contains no path.
        final String volRootPath = volume.path;
        boolean isPathInVolume = volRootPath != null && path.startsWith(volRootPath);
        return isPathInVolume;
    }

    public static String[] splitVolumePath(final Context context, final String path) {
        // Returns the pair of rootId and relative path, both "" when the list is not loaded or no
        // volume matches. Volume path "/storage/emulated/0" with path
        // "/storage/emulated/0/DCIM/a.jpg" gives "DCIM/a.jpg", dropping one separator, and the
        // root itself gives "". If several volumes match, the last one wins.
        String[] volPathPair = new String[2];
        volPathPair[0] = "";
        volPathPair[1] = "";

        List<StorageVolume2> volumes = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");
        if (volumes == null) {
            return volPathPair;
        }

        for (StorageVolume2 v : volumes) {
            final String volRootPath = v.path;
            if (path != null && volRootPath != null && path.startsWith(volRootPath)) {
                volPathPair[0] = v.rootId;
                if (v.path.length() >= path.length()) {
                    volPathPair[1] = "";
                } else {
                    volPathPair[1] = path.substring(v.path.length() + 1);
                }
            }
        }

        return volPathPair;
    }

    /** The documents provider of a path on a storage volume; null for a path on none. */
    public static String getAuthority(final Context context, final String path) {
        String[] volPathPair = splitVolumePath(context, path);
        // A matching volume whose rootId is empty also yields null.
        return volPathPair[0].isEmpty() ? null : "com.android.externalstorage.documents";
    }

    public static String getVolumeNameForPath(final Context context, final String path) {
        // Unlike splitVolumePath, this returns the title of the first matching volume, and "" when
        // the list is not loaded or nothing matches.
        String volName = "";
        List<StorageVolume2> volumes = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");
        if (volumes == null) {
            return volName;
        }

        for (StorageVolume2 v : volumes) {
            final String volRootPath = v.path;
            if (path != null && volRootPath != null && path.startsWith(volRootPath)) {
                return v.title;
            }
        }

        return volName;
    }

    public static String getRelativePathInExternal(final Context context, final String sourcePath) {
        String relativePath = null;
        // Strips the external root plus one separator: with root "/storage/emulated/0",
        // "/storage/emulated/0/Music/a.mp3" becomes "Music/a.mp3". Null, the root itself, or a
        // path outside it returns null.
        if (sourcePath != null && sourcePath.startsWith(externalRoot) && sourcePath.length() > externalRoot.length()) {
            relativePath = sourcePath.substring(externalRoot.length() + 1, sourcePath.length());
        }
        return relativePath;
    }

    public static String getVideoDuration(final Context context, final File file) {
        String durationStr = null;
        Cursor cursor = null;
        final String[] duration_projection = {MediaStore.Video.Media.DURATION};
        try {
            // Finds the video row whose DATA column equals the absolute path and formats the first
            // row's duration with FileOperations.formatDuration. A null cursor or no row returns
            // null. Query exceptions are not caught, but the finally block closes any cursor that
            // was opened.
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, duration_projection,
                    MediaStore.Video.Media.DATA + " = ?", new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToNext()) {
                int duration = cursor.getInt(0);
                durationStr = String.valueOf(FileOperations.formatDuration(duration));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return durationStr;
    }
}
