package com.ixlalor.smart.ui.util;

import android.content.Context;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileOperations;

import java.io.File;

public final class FileOperationHelper {

    public static void removeFile(Context context, File file) {
        // The delete acts on this FileItem, not on the File directly.
        final FileItem item = FileOperations.createItem(file);
        item.delete(context);
    }
}
