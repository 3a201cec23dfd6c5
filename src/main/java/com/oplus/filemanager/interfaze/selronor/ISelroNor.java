/*
 * Declares access to file-open records: a Bundle query, a Cursor query with content-provider style
 * arguments, and path-keyed record, update and remove operations. It also binds to a
 * LifecycleOwner. Only onFileCopied has a body; it builds timestamps and hands them to
 * mergeOpenRecords.
 */
package com.oplus.filemanager.interfaze.selronor;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;

import fileinfo.ApkFileInfo;

public interface ISelroNor {
    @Keep
    Bundle getAllFile(String type, Bundle bundle);

    Cursor queryOpenRecords(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    void recordOpenDuration(String path, long startTime, long endTime);

    void recordOpenTimes(List<String> paths, List<String> times);

    void removeOpenRecord(String path);

    void saveOpenTime(String path, String value);

    void updateOpenTime(String path, long time);

    String getLastOpenedPath();

    void deleteOpenRecords(List<ApkFileInfo> paths);

    void clearOpenRecords();

    void bindLifecycle(LifecycleOwner lifecycleOwner);

    void mergeOpenRecords(List<String> paths, List<Long> times);

    /** Copied files: the copies (newPaths, index-aligned with oldPaths) get open records with their modified times. */
    default void onFileCopied(List<String> newPaths, List<String> oldPaths) {
        // Timestamps are built as a list parallel to newPaths, so both lists passed to
        // mergeOpenRecords have the same length; an empty list yields two empty lists, and a null
        // list throws here.
        List<Long> times = new java.util.ArrayList<>(newPaths.size());
        for (String path : newPaths) {
            // File.lastModified returns 0 for a path that does not exist, so a missing copy is
            // merged with time 0.
            times.add(new java.io.File(path).lastModified());
        }
        mergeOpenRecords(newPaths, times);
    }
}
