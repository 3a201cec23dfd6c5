/*
 * Content provider that only answers queries. insert, update, delete and getType do nothing and
 * return 0 or null, and onCreate always reports success. query checks the URI, the context and the
 * all-files permission, then serves the selected-files cursor built by SelectedDataCursor.
 */
package com.oplus.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velvatra.common.utils.FileManagerLog;
import com.velvatra.common.utils.PermissionUtils;

public class FileDataProvider extends ContentProvider {

    private static final String TAG = "FileDataProvider";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A missing URI path, a missing context or no all-files permission returns null rather
        // than throwing.
        if (uri == null || TextUtils.isEmpty(uri.getPath()) || getContext() == null || !PermissionUtils.INSTANCE.hasAllFilesPermission()) {
            FileManagerLog.debugWithTag(TAG, "query action input param error: " + ("uriEmpty=" + (uri == null || TextUtils.isEmpty(uri.getPath()))) + ", context=" + getContext());
            return null;
        }
        String[] split = uri.getPath().split("/");
        // Example: the path "/file_select_get_all_data" splits into "" and the segment, so
        // split[1] is the first segment and matches. A path like "/" gives fewer than two parts
        // and returns null.
        if (split == null || split.length <= 1 || !"file_select_get_all_data".equals(split[1])) {
            return null;
        }
        return SelectedDataCursor.buildSelectedDataCursor();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
