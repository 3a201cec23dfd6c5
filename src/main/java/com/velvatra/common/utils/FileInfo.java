/*
 * Describes one file by path, name, MIME type, extension, size and modification time, with a
 * file-type code derived from the path. All fields are public, and only type and name have
 * setters.
 */
package com.velvatra.common.utils;

import com.velvatra.common.helper.FileTypeHelper;

public class FileInfo {
    public Long dateModified;
    public int fileType;
    public int flag;
    public String mimeType;
    public String name;
    public String path;
    public int size;
    public int type;
    public String extension;

    /**
     * fileType is computed here from path by FileTypeHelper, and flag always starts at 1; a
     * dataModified of 120 is stored as 120000.
     */
    public FileInfo(String path, int type, String name, String mimeType, String extension, int size, long dataModified) {
        this.path = path;
        this.type = type;
        this.name = name;
        this.mimeType = mimeType;
        this.extension = extension;
        this.size = size;
        // The given time is in seconds; it is stored in milliseconds.
        this.dateModified = Long.valueOf(dataModified * 1000);
        this.fileType = FileTypeHelper.Companion.getFileType(path);
        this.flag = 1;
    }

    public String getExtension() {
        return this.extension;
    }

    public int getType() {
        return this.type;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Unboxes dateModified; the constructor always sets it, so it is null only if the public field
     * is cleared.
     */
    public long getDateModified() {
        return this.dateModified.longValue();
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getName() {
        return this.name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return this.size;
    }

    public int getFileType() {
        return this.fileType;
    }

    public int getFlag() {
        return this.flag;
    }
}
