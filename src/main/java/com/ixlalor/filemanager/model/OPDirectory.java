/*
 * Folder entry with the directory MIME type and an empty extension sort key, so a dotted folder
 * name gives no type.
 */
package com.ixlalor.filemanager.model;

/**
 * A folder in a list of OPFile.
 */
public class OPDirectory extends OPFile {

    public OPDirectory(String path, String name, long size, long modifyTime) {
        super(path, name, size, modifyTime);
        mMimeType = android.provider.DocumentsContract.Document.MIME_TYPE_DIR;
        mSortType = "";
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
