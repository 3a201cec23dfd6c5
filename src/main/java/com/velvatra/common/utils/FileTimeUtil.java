/*
 * Reads a file's last-modified and last-access times through java.nio basic attributes, in
 * milliseconds. getFileTimeData does the read and returns null on an empty path or any
 * IOException, logging why; getFileTimeMillis builds on it to pick one of the two times.
 */
package com.velvatra.common.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileTimeUtil {
    public static final FileTimeUtil INSTANCE = new FileTimeUtil();

    /**
     * Prefers the access time and falls back to the modified time, so access 0 with modified 5000
     * gives 5000; returns null when both are 0 or the read failed.
     */
    public static final Long getFileTimeMillis(String path) {
        FileTimeData fileTimeData = getFileTimeData(path);
        if (fileTimeData == null) {
            return null;
        }
        if (fileTimeData.getDateAccess() != 0L) {
            return Long.valueOf(fileTimeData.getDateAccess());
        }
        if (fileTimeData.getDateModified() != 0L) {
            return Long.valueOf(fileTimeData.getDateModified());
        }
        return null;
    }

    public static final FileTimeData getFileTimeData(String path) {
        if (path == null || path.length() == 0) {
            FileManagerLog.warnWithTag("FileTimeUtil", "getFileTimeData path is null or empty");
            return null;
        }
        FileManagerLog.debugWithTag("FileTimeUtil", "getFileTimeData start");
        try {
            BasicFileAttributes basicFileAttributes = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
            long modifiedMillis = basicFileAttributes.lastModifiedTime().toMillis();
            long accessMillis = basicFileAttributes.lastAccessTime().toMillis();
            FileManagerLog.debugWithTag("FileTimeUtil", "getFileTimeData END  dateModified " + modifiedMillis + ", dateAccess: " + accessMillis);
            return new FileTimeData(modifiedMillis, accessMillis);
        } catch (NoSuchFileException e) {
            FileManagerLog.warnWithTagAndThrowable("FileTimeUtil", "getFileTimeData File not found: " + path, e);
            return null;
        } catch (IOException e) {
            FileManagerLog.warnWithTagAndThrowable("FileTimeUtil", "getFileTimeData Failed to read attributes for path: " + path, e);
            return null;
        }
    }
}
