/*
 * Routes file-type questions to one of two platform media-file libraries.
 * DeviceVendor.isNewPlatform is checked again on every call, which picks either the MediaFile
 * classes or the com.oppo.media ones. The same check, made once when the class loads, picks the
 * values of the public type constants. FileTypeInfo copies a library's type code and MIME type
 * into one shape, so callers can handle either library the same way. getFileTypeInfo returns null
 * when the chosen library finds no type for the path.
 */
package app.media;

import com.oplus.media.MediaFile;

import vendor.DeviceVendor;

public abstract class MediaFileUtils {

    public static int TYPE_BASE;

    public static int TYPE_MASK;

    public static int CATEGORY_AUDIO;

    public static int CATEGORY_VIDEO;

    public static int CATEGORY_IMAGE;

    public static int CATEGORY_DOC;

    public static int TYPE_CODE_ONE;

    public static int TYPE_CODE_TWO;

    public static int TYPE_CODE_THREE;

    static {
        // Both branches assign the same values, so these constants do not vary by platform.
        if (DeviceVendor.isNewPlatform()) {
            TYPE_BASE = 100;
            TYPE_MASK = 31;
            CATEGORY_AUDIO = 1;
            CATEGORY_VIDEO = 2;
            CATEGORY_IMAGE = 4;
            CATEGORY_DOC = 8;
            TYPE_CODE_ONE = 10002;
            TYPE_CODE_TWO = 10001;
            TYPE_CODE_THREE = 10003;
        } else {
            TYPE_BASE = 100;
            TYPE_MASK = 31;
            CATEGORY_AUDIO = 1;
            CATEGORY_VIDEO = 2;
            CATEGORY_IMAGE = 4;
            CATEGORY_DOC = 8;
            TYPE_CODE_ONE = 10002;
            TYPE_CODE_TWO = 10001;
            TYPE_CODE_THREE = 10003;
        }
    }

    /**
     * Holds the type code and MIME type copied from either library's file-type result.
     */
    public static class FileTypeInfo {
        public final int fileType;

        public final String mimeType;

        /**
         * Copies the type from the MediaFile library's result.
         */
        public FileTypeInfo(MediaFile.MediaFileType mtype) {

            fileType = mtype.fileType;
            mimeType = mtype.mimeType;
        }

        /**
         * Copies the type from the com.oppo.media library's result.
         */
        public FileTypeInfo(com.oppo.media.MediaFile.MediaFileType ftype) {

            fileType = ftype.fileType;
            mimeType = ftype.mimeType;
        }
    }

    /**
     * Returns null when the chosen library gives no type for the path.
     */
    public static FileTypeInfo getFileTypeInfo(String path) {
        FileTypeInfo fileType = null;
        if (DeviceVendor.isNewPlatform()) {
            MediaFile.MediaFileType mediaFileType = MediaFile.getFileType(path);
            if (mediaFileType != null) {
                fileType = new FileTypeInfo(mediaFileType);
            }
        } else {
            com.oppo.media.MediaFile.MediaFileType mediaFileType = com.oppo.media.MediaFile.getFileType(path);
            if (mediaFileType != null) {
                fileType = new FileTypeInfo(mediaFileType);
            }
        }
        return fileType;
    }

    public static String getMimeType(String path) {
        // Picks the library with the same platform check as the other methods.
        return DeviceVendor.isNewPlatform() ? MediaFile.getMimeTypeForFile(path) : com.oppo.media.MediaFile.getMimeTypeForFile(path);
    }

    public static boolean isApkMime(String mime) {
        if (DeviceVendor.isNewPlatform()) {
            return MediaFile.isApkMimeType(mime);
        } else {
            return com.oppo.media.MediaFile.isApkMimeType(mime);
        }
    }

    /**
     * The type passed here is an integer code, such as FileTypeInfo.fileType.
     */
    public static boolean isAudioType(int type) {
        if (DeviceVendor.isNewPlatform()) {
            return MediaFile.isAudioFileType(type);
        } else {
            return com.oppo.media.MediaFile.isAudioFileType(type);
        }
    }

    public static boolean isDocType(int type) {
        if (DeviceVendor.isNewPlatform()) {
            return MediaFile.isDocFileType(type);
        } else {
            return com.oppo.media.MediaFile.isDocFileType(type);
        }
    }

    public static boolean isImageType(int type) {
        if (DeviceVendor.isNewPlatform()) {
            return MediaFile.isImageFileType(type);
        } else {
            return com.oppo.media.MediaFile.isImageFileType(type);
        }
    }

    public static boolean isVideoType(int type) {
        if (DeviceVendor.isNewPlatform()) {
            return MediaFile.isVideoFileType(type);
        } else {
            return com.oppo.media.MediaFile.isVideoFileType(type);
        }
    }
}
