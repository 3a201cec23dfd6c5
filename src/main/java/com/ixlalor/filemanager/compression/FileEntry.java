/*
 * Describes one archive entry: its name, its path inside the archive, its byte size and a size
 * text formatted once in the constructor. Ordering, equality and hashing all go by name alone, so
 * two entries with the same name but different paths or sizes are equal.
 */
package com.ixlalor.filemanager.compression;

import android.content.Context;

import com.ixlalor.filemanager.util.StorageUtil;

import java.io.Serializable;

public class FileEntry implements Serializable, Comparable<FileEntry> {
    public String name;
    public long size;
    public String path;
    public String sizeText;

    public FileEntry(Context context, String name, long size, String path) {
        this.name = name;
        this.size = size;
        this.path = path;
        this.sizeText = StorageUtil.formatFileSize(context, size);
    }

    @Override
    public int compareTo(FileEntry entry) {
        // Case-sensitive String order; a null name throws NullPointerException.
        return name.compareTo(entry.name);
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) {
            return true;
        }
        if(object == null) {
            return false;
        }
        FileEntry entry = (FileEntry)object;
        if(name == null) {
            if(entry.name != null) {
                return false;
            }
        } else if(!this.name.equals(entry.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : super.hashCode();
    }
}
