/*
 * Describes one compressed entry by name, byte size and path, and formats a display size string
 * once at construction through StorageUtil. Ordering, equality and hash code all depend only on
 * mName, so entries with the same name but different paths or sizes count as equal and sort
 * together.
 */
package com.ixlalor.filemanager.compression;

import android.content.Context;


import java.io.Serializable;
import com.ixlalor.filemanager.util.StorageUtil;

public class CompressionFile implements Serializable, Comparable<CompressionFile> {
    private static final long serialVersionUID = -571144166609728395L;
    public String mName;
    public long mSize;
    public String mFormatSize;
    public String mPath;

    public CompressionFile(Context context, String name, long size, String path) {
        mName = name;
        mSize = size;
        mPath = path;
        // Formatted only here, so changing mSize later leaves mFormatSize showing the old size.
        mFormatSize = StorageUtil.formatFileSize(context, mSize);
    }

    @Override
    public int compareTo(CompressionFile another) {
        // A null mName on either side throws NullPointerException here, while equals treats two
        // null names as equal.
        return this.mName.compareTo(another.mName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        CompressionFile  other = (CompressionFile) obj;
        // Two null names are equal; otherwise String.equals decides, so a CompressionDirectory and
        // a CompressionFile with the same name are equal, matching hashCode.
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

}
