/*
 * Holds MediaStore content URIs, a query column list, an SDK-dependent media type value and a file
 * existence check.
 */
package app.helper;

import android.net.Uri;
import android.provider.MediaStore;

import com.velvatra.common.utils.VersionUtils;

import java.io.File;

public abstract class MediaStoreConstants {
    public static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public static final Uri filesUri = MediaStore.Files.getContentUri("external");
    /**
     * Picked once, when the class loads, by the SDK check rather than on each use.
     */
    public static final int filesMediaType = VersionUtils.isSdkAtLeast30() ? 6 : 10003;

    public static final String[] queryColumns = {MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_TAKEN, MediaStore.Files.FileColumns.ORIENTATION,
            MediaStore.Files.FileColumns._ID, "cshot_id"};

    // On newer SDKs the file is assumed to exist without touching the file system
    public static boolean fileExists(String path) {
        // Below SDK 30, a null path makes the File constructor throw NullPointerException.
        boolean hasPermission = true;
        if (!VersionUtils.isSdkAtLeast30()) {
            File file = new File(path);
            return file.exists();
        }
        return hasPermission;
    }
}
