/*
 * Represents a directory entry inside a compressed archive: everything CompressionFile holds, plus
 * a second path string, mPathPre, given at construction.
 */
package com.ixlalor.filemanager.compression;

import android.content.Context;

public class CompressionDirectory extends CompressionFile {

    private static final long serialVersionUID = -571144166609728397L;
    public String mPathPre;

    public CompressionDirectory(Context context, String name, long size, String path, String pathPre) {
        super(context, name, size, path);
        mPathPre = pathPre;
    }

}
