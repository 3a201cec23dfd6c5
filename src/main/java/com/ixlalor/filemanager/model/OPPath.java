package com.ixlalor.filemanager.model;

/**
 * A place in a browsed tree: the provider authority and document id (empty for plain file paths),
 * the path and name shown, and the place it was entered from.
 */
public class OPPath {

    public String mAuthority;

    public String mDocumentId;

    public String mPath;

    public String mName;

    public int mFlag;

    public OPPath mParent;

    public OPPath(String authority, String documentId, String path, String name) {
        mAuthority = authority;
        mDocumentId = documentId;
        mPath = path;
        mName = name;
    }

    public boolean isRoot() {
        return mParent == null;
    }
}
