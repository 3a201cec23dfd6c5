package com.ixlalor.filemanager.utils;

import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.util.MimeUtil;

/**
 * Mime types of the older list screens: a file's type from its name, and whether a file can be
 * picked while a category (pictures, music, video) is being picked.
 */
public class MimeTypeUtil {

    public static String getFileMimeType(String fileName) {
        return MimeUtil.getMimeTypeFromFileName(fileName);
    }

    /** Folders and, outside the media categories, every file can be picked. */
    public static boolean getEnable(FileCategoryUtil.FileCategory category, OPFile file) {
        if (file == null || file.isFolder() || category == null) {
            return true;
        }
        String mime = file.mMimeType != null ? file.mMimeType : getFileMimeType(file.mName);
        switch (category) {
            case Picture:
                return mime != null && mime.startsWith("image/");
            case Music:
                return mime != null && mime.startsWith("audio/");
            case Video:
                return mime != null && mime.startsWith("video/");
            default:
                return true;
        }
    }
}
