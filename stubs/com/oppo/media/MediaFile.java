// Stand-in for the older vendor framework's media file table (outside code, can't be had): the
// framework's own hidden table (android.media.MediaFile) answers by extension and MIME type;
// documents, which it gives no file type, get one of their own here.
package com.oppo.media;

public class MediaFile {
    private static final int FILE_TYPE_DOC = 1000;

    public static class MediaFileType {
        public final int fileType;

        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    public static MediaFileType getFileType(String path) {
        String mimeType = getMimeTypeForFile(path);
        int fileType = android.media.MediaFile.isDocumentMimeType(mimeType)
                ? FILE_TYPE_DOC : android.media.MediaFile.getFileTypeForMimeType(mimeType);
        return new MediaFileType(fileType, mimeType);
    }

    public static String getMimeTypeForFile(String path) {
        return android.media.MediaFile.getMimeTypeForFile(path);
    }

    public static boolean isApkMimeType(String mimeType) {
        return "application/vnd.android.package-archive".equals(mimeType);
    }

    public static boolean isAudioFileType(int fileType) {
        return android.media.MediaFile.isAudioFileType(fileType);
    }

    public static boolean isDocFileType(int fileType) {
        return fileType == FILE_TYPE_DOC;
    }

    public static boolean isImageFileType(int fileType) {
        return android.media.MediaFile.isImageFileType(fileType);
    }

    public static boolean isVideoFileType(int fileType) {
        return android.media.MediaFile.isVideoFileType(fileType);
    }
}
