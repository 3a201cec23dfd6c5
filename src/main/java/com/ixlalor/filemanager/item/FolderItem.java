package com.ixlalor.filemanager.item;

import android.provider.DocumentsContract;

/**
 * A folder in a list of files.
 */
public class FolderItem extends FileItem {

    public FolderItem(String path, String name, long size, long lastModified) {
        super(path, name, size, lastModified);
        this.mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
    }
}
