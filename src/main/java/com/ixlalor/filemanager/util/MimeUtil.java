/*
 * Maps file names to MIME types through Android's MimeTypeMap, and maps MIME types to a
 * MediaCategories.Category. Each pattern check compares the leading characters of a type, up to
 * the index that indexOf(47) gives, with the same span of a fixed pattern string. matchesCategory
 * joins the two mappings so that file lists can be filtered by category.
 */
package com.ixlalor.filemanager.util;

import android.webkit.MimeTypeMap;

import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.MediaCategories.Category;

public final class MimeUtil {
    public static String getMimeTypeFromFileName(final String fileName) {
        String mimeType = null;
        // The extension is lowercased before the lookup, so "PHOTO.JPG" and "photo.jpg" resolve
        // alike. An unknown extension gives null, which FileOpener answers with its type-choice
        // dialog.
        String suffix = FileOperations.getFileExtension(fileName);
        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (suffix != null) {
            suffix = suffix.toLowerCase();
        }

        mimeType = mimeTypeMap.getMimeTypeFromExtension(suffix);
        return mimeType;
    }

    public static Category categoryForMime(final String mimeType) {
        // Checks run in the order image, audio, video, then wildcard; a type matching none of them
        // returns null.
        if (isImagePattern(mimeType)) {
            return Category.Picture;
        }

        if (isAudioPattern(mimeType)) {
            return Category.Music;
        }

        if (isVideoPattern(mimeType)) {
            return Category.Video;
        }

        if (isAllMimePattern(mimeType)) {
            return Category.All;
        }

        return null;
    }

    public static Category categoryForNames(final String[] mimeTypes) {
        // The first entry matching any pattern decides, in array order. An empty array, or one
        // with no match, falls back to All rather than to the null that categoryForMime returns.
        for (final String mime : mimeTypes) {
            if (isImagePattern(mime)) {
                return Category.Picture;
            }

            if (isAudioPattern(mime)) {
                return Category.Music;
            }

            if (isVideoPattern(mime)) {
                return Category.Video;
            }

            if (isAllMimePattern(mime)) {
                return Category.All;
            }
        }

        return Category.All;
    }

    public static boolean matchesCategory(final Category category, final FileItem file) {
        // Folders pass every filter, and All and Down pass every file. Otherwise the category
        // comes from the file name alone, so file.mimeType is ignored, and a name with no known
        // type maps to null and fails any non-null category.
        if (file instanceof FolderItem) {
            return true;
        }

        if (category == Category.All || category == Category.Down) {
            return true;
        } else {
            return category == categoryForMime(getMimeTypeFromFileName(file.name));
        }
    }

    public static boolean isImagePattern(final String mimeType) {
        return mimeType != null && mimeType.regionMatches(0, "image/*", 0, mimeType.indexOf(47));
    }

    private static boolean isAudioPattern(final String mimeType) {
        return mimeType != null && mimeType.regionMatches(0, "audio/*", 0, mimeType.indexOf(47));
    }

    private static boolean isVideoPattern(final String mimeType) {
        return mimeType != null && mimeType.regionMatches(0, "video/*", 0, mimeType.indexOf(47));
    }

    private static boolean isAllMimePattern(final String mimeType) {
        return mimeType != null && mimeType.regionMatches(0, "*/*", 0, mimeType.indexOf(47));
    }
}
