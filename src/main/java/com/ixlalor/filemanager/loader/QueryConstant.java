package com.ixlalor.filemanager.loader;

import android.provider.MediaStore;

/**
 * The media store columns LoadFileTask reads: the file's id, path, size and time, and for
 * pictures also the album (bucket) it is in.
 */
public final class QueryConstant {

    public static final String[] FILE_PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED
    };

    public static final String[] IMAGE_PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    private QueryConstant() {
    }
}
