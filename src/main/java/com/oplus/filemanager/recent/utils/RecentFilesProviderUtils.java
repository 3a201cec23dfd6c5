/*
 * Reads and writes recent-file records held by an external content provider. queryRecentFiles
 * pulls rows in a last_modified window and drops rows that lack anothername or parent_date or fail
 * isPathValid. It groups the rest through RecentUtils, removes duplicate paths, caps the list and
 * hands each rejected path to RecentDataManager. deleteInvalidRecords and uploadRecentFiles turn
 * paths or FileItem2 operation flags into ContentProviderOperation batches against the same
 * authority. Each method except isPathValid catches Exception and logs it.
 */
package com.oplus.filemanager.recent.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velvatra.common.utils.FileManagerLog;
import com.velvatra.common.utils.VersionUtils;

import app.filelist.FileItem2;
import model.RecentFilesResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class RecentFilesProviderUtils {
    /**
     * Both URIs are the provider authority plus a table segment, joined with File.separator, which
     * is "/" on Android.
     */
    public static final Uri RECENT_FILES_URI = Uri.parse("content://com.coloros.providers.fileinfo" +
            java.io.File.separator + "recent_files");

    public static final Uri RECENT_FILTER_FILES_URI = Uri.parse("content://com.coloros.providers.fileinfo" +
            java.io.File.separator + "recent_filter_files");

    /**
     * startTime and endTime are the start and end of the last_modified range in seconds, both inclusive
     * (BETWEEN). Any Exception gives null. Otherwise the result holds the grouped, deduplicated
     * files and a map from path to list index.
     */
    public static RecentFilesResult queryRecentFiles(Context context, String startTime, String endTime) {
        // Declared outside the try so that every exit path, including rethrown errors, can close
        // it.
        Cursor cursorQuery = null;
        List<FileItem2> list = new ArrayList<>();
        List<FileItem2> listGroupRecentFiles = new ArrayList<>();
        List<String> listInvalid_path = new ArrayList<>();
        HashMap<String, Integer> map = new HashMap<>();
        try {
            try {
                FileManagerLog.debugWithTag("RecentFilesProviderUtils", "getRecentFiles startTime =" + startTime + "; endTime =" + endTime);
                ContentResolver contentResolver = context.getContentResolver();
                StringBuilder sb = new StringBuilder();
                sb.append("last_modified");
                sb.append(" between ? and ?");
                // Column order matters because the loop reads by index: 5 is absolute_path, 6
                // anothername, 7 parent_date and 8 type, while 0 to 4 go straight into FileItem2.
                // Rows come newest first, with display_name descending to break ties.
                cursorQuery = contentResolver.query(RECENT_FILES_URI, new String[]{"relative_path", "volume_name", "last_modified",
                        "size", "display_name", "absolute_path", "anothername", "parent_date", "type"},
                        sb.toString(), new String[]{startTime, endTime}, "last_modified DESC, display_name DESC");
                if (cursorQuery != null) {
                    FileManagerLog.debugWithTag("RecentFilesProviderUtils", "getRecentFiles cursor size = " + cursorQuery.getCount());
                    while (cursorQuery.moveToNext()) {
                        String absolutePath = cursorQuery.getString(5);
                        String parentDate = cursorQuery.getString(7);
                        String anotherName = cursorQuery.getString(6);
                        int expandedType = cursorQuery.getInt(8);
                        // Rows lacking anothername or parent_date, or failing isPathValid, are
                        // left out of the result, but their paths are collected for
                        // RecentDataManager.
                        if (TextUtils.isEmpty(anotherName) || TextUtils.isEmpty(parentDate) || !isPathValid(absolutePath)) {
                            listInvalid_path.add(absolutePath);
                        } else {
                            list.add(new FileItem2(cursorQuery.getString(0), cursorQuery.getString(1), cursorQuery.getLong(2),
                                    cursorQuery.getLong(3), cursorQuery.getString(4), absolutePath, anotherName,
                                    parentDate, expandedType));
                        }
                    }
                    // Grouping is delegated to RecentUtils. A null result leaves the output list
                    // empty, and the invalid paths are still reported.
                    List groupedFiles = RecentUtils.groupRecentFiles(list);
                    if (groupedFiles != null) {
                        int count = 0;
                        for (Object item : groupedFiles) {
                            FileItem2 recentFile = (FileItem2) item;
                            // The map also serves as a seen-set, so a path already kept is treated
                            // as invalid. Example: grouped paths a, b, a give the list [a, b], the
                            // map {a=0, b=1}, and a added to the invalid list.
                            if (map.containsKey(recentFile.getAbsolutePath())) {
                                listInvalid_path.add(recentFile.getAbsolutePath());
                            } else {
                                listGroupRecentFiles.add(recentFile);
                                map.put(recentFile.getAbsolutePath(), count);
                                count++;
                                // count rises after each add, so the loop stops once it passes 100.
                                // At most 101 files are kept, with map values 0 to 100.
                                if (count > 100) {
                                    break;
                                }
                            }
                        }
                    }
                    FileManagerLog.debugWithTag("RecentFilesProviderUtils", "getRecentFiles after size = " + listGroupRecentFiles.size() + " invalid size =" + listInvalid_path.size());
                    // Called whenever the cursor is non-null, even when the invalid list is empty.
                    RecentDataManager.getInstance().setMediaItems(listInvalid_path);
                }
                if (cursorQuery != null) {
                    cursorQuery.close();
                }
                // A null cursor skips all reading and still returns a non-null, empty result.
                return new RecentFilesResult(listGroupRecentFiles, map);
            } catch (Exception e) {
                FileManagerLog.errorWithTag("RecentFilesProviderUtils", e.getMessage());
                if (cursorQuery != null) {
                    cursorQuery.close();
                }
                return null;
            }
        } catch (Throwable throwable) {
            if (cursorQuery != null) {
                cursorQuery.close();
            }
            throw throwable;
        }
    }

    public static void deleteInvalidRecords(Context context, List<String> list) {
        // A null context or a null or empty list returns at once, with no provider call.
        if (context == null || list == null || list.isEmpty()) {
            return;
        }
        FileManagerLog.debugWithTag("RecentFilesProviderUtils", "deleteInvalidRecentFiles start:" + list.size());
        ArrayList arrayList = new ArrayList();
        try {
            // Null or empty paths are skipped; if every path is skipped, applyBatch still runs
            // with no operations.
            for (String path : list) {
                if (!TextUtils.isEmpty(path)) {
                    arrayList.add(ContentProviderOperation.newDelete(RECENT_FILES_URI).withSelection("absolute_path = ?", new String[]{path}).build());
                }
            }
            FileManagerLog.debugWithTag("RecentFilesProviderUtils", "deleteInvalidRecentFiles operations:" + arrayList.size());
            // All deletes go in one applyBatch call. A failure is logged and the method returns
            // normally, so callers cannot tell whether records were removed.
            context.getContentResolver().applyBatch("com.coloros.providers.fileinfo", arrayList);
            FileManagerLog.debugWithTag("RecentFilesProviderUtils", "deleteInvalidRecentFiles end");
        } catch (Exception e) {
            FileManagerLog.errorWithTag("RecentFilesProviderUtils", e.getMessage());
        }
    }

    public static void uploadRecentFiles(Context context, List<FileItem2> list) {
        if (context == null || list == null || list.isEmpty()) {
            return;
        }
        FileManagerLog.debugWithTag("RecentFilesProviderUtils", "uploadRecentFiles start:" + list.size());
        ArrayList arrayList = new ArrayList();
        try {
            for (FileItem2 fileItem : list) {
                // Items lacking anothername, parent_date or absolute_path, or with a size of 0 or
                // less, are skipped whatever their operation type.
                if (!TextUtils.isEmpty(fileItem.getAnotherName()) && !TextUtils.isEmpty(fileItem.getParentDate()) && !TextUtils.isEmpty(fileItem.getAbsolutePath()) && fileItem.getSize() > 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("relative_path", fileItem.getRelativePath());
                    contentValues.put("volume_name", fileItem.getVolumeName());
                    contentValues.put("size", Long.valueOf(fileItem.getSize()));
                    contentValues.put("last_modified", Long.valueOf(fileItem.getLastModified()));
                    contentValues.put("display_name", fileItem.getDisplayName());
                    contentValues.put("type", Integer.valueOf(fileItem.getMediaType()));
                    contentValues.put("absolute_path", fileItem.getAbsolutePath());
                    contentValues.put("parent_date", fileItem.getParentDate());
                    contentValues.put("anothername", fileItem.getAnotherName());
                    // operationType 0 deletes and 1 updates the row matched by absolute_path, 2
                    // inserts, and any other value adds nothing. The values are built for each
                    // kept item, but a delete ignores them.
                    int operationType = fileItem.getOperationType();
                    if (operationType != 0) {
                        if (operationType != 1) {
                            if (operationType == 2) {
                                arrayList.add(ContentProviderOperation.newInsert(RECENT_FILES_URI).withValues(contentValues).build());
                            }
                        } else {
                            arrayList.add(ContentProviderOperation.newUpdate(RECENT_FILES_URI).withSelection("absolute_path = ?", new String[]{fileItem.getAbsolutePath()}).withValues(contentValues).build());
                        }
                    } else {
                        arrayList.add(ContentProviderOperation.newDelete(RECENT_FILES_URI).withSelection("absolute_path = ?", new String[]{fileItem.getAbsolutePath()}).build());
                    }
                }
            }
            // One batch holds all operations in list order; a failure is caught and logged.
            context.getContentResolver().applyBatch("com.coloros.providers.fileinfo", arrayList);
            FileManagerLog.debugWithTag("RecentFilesProviderUtils", "uploadRecentFiles end");
        } catch (Exception e) {
            FileManagerLog.errorWithTag("RecentFilesProviderUtils", e.getMessage());
        }
    }

    public static boolean isPathValid(String path) {
        // When isSdkAtLeast30 returns true, every path counts as valid, even null or empty.
        // Otherwise the path must be non-empty and exist on disk.
        return VersionUtils.isSdkAtLeast30() || (!TextUtils.isEmpty(path) && new java.io.File(path).exists());
    }
}
