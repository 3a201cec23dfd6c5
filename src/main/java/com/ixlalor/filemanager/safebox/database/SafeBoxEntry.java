package com.ixlalor.filemanager.safebox.database;

/**
 * A stored file's place in a safe box folder: the file's row (id and fileId) and the folder's id.
 */
public class SafeBoxEntry {

    public long id;

    public long fileId;

    public long folderId;

    public SafeBoxEntry(long fileId, long folderId) {
        this.id = fileId;
        this.fileId = fileId;
        this.folderId = folderId;
    }
}
