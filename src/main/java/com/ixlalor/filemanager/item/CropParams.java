package com.ixlalor.filemanager.item;

/**
 * A folder on the way through a storage root: where it is (provider authority, document id and
 * path), its name, and the folder it was entered from.
 */
public class CropParams {

    public String authority;

    public String documentId;

    public String path;

    public String name;

    public String extra;

    public CropParams parent;

    public CropParams(String authority, String documentId, String path, String name) {
        this.authority = authority;
        this.documentId = documentId;
        this.path = path;
        this.name = name;
    }

    public boolean isRoot() {
        return parent == null;
    }
}
