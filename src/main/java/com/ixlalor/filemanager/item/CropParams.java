package com.ixlalor.filemanager.item;

/**
 * A folder on the way through a storage root: where it is (provider authority, document id and
 * path), its name, and the folder it was entered from.
 */
public class CropParams implements java.io.Serializable {

    public String authority;

    public String documentId;

    public String path;

    public String name;

    public String extra;

    public String displayPath;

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

    /** The same place: same provider, document and path. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CropParams)) {
            return false;
        }
        CropParams params = (CropParams) other;
        return java.util.Objects.equals(authority, params.authority)
                && java.util.Objects.equals(documentId, params.documentId)
                && java.util.Objects.equals(path, params.path);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(authority, documentId, path);
    }
}
