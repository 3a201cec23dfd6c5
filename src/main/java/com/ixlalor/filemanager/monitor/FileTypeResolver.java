package com.ixlalor.filemanager.monitor;

import android.content.Context;

import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MimeUtil;

/**
 * A file's type as the index of its media category (picture, music, video, ...), from its name;
 * a file of no media category counts as All.
 */
public final class FileTypeResolver {

    private FileTypeResolver() {
    }

    public static int getFileType(Context context, String path) {
        MediaCategories.Category category = MimeUtil.categoryForMime(MimeUtil.getMimeTypeFromFileName(path));
        return MediaCategories.getCategoryIndex(category != null ? category : MediaCategories.Category.All);
    }
}
