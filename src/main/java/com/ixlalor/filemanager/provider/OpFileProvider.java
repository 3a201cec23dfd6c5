/*
 * Routes queries on the single "picture" path of its authority to a new PictureFileProvider
 * handler, after the caller passes PermissionCheckUtil. Disallowed callers and unmatched URIs get
 * null. delete and update return 0, while getType and insert return null.
 */
package com.ixlalor.filemanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixlalor.filemanager.util.PermissionCheckUtil;
import com.ixlalor.filemanager.util.Logger;

public class OpFileProvider extends ContentProvider {
    private static final String TAG = "OpFileProvider";

    private static final String AUTHORITY = "com.ixlalor.filemanager.opfile";
    private static final String URL_PICTURE = "picture";
    /**
     * Built once at class load; code 1 stands for the picture path.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, URL_PICTURE, 1);
        return matcher;
    }

    /**
     * Creates a handler per query: code 1 gives a PictureFileProvider, NO_MATCH gives null, and
     * any other code throws IllegalArgumentException.
     */
    private CursorQueryHandler createHandler(Uri uri) {
        CursorQueryHandler handler = null;
        int method = matchUri(uri);
        if (method == 1) {
            handler = new PictureFileProvider();
        } else if (method != UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return handler;
    }

    private static int matchUri(Uri uri) {
        return uriMatcher.match(uri);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // A disallowed caller gets null instead of an exception, before the URI is even matched.
        if (!PermissionCheckUtil.isCallerAllowed(getContext(), getCallingPackage())) {
            return null;
        }
        Logger.logDebugIfEnabled(TAG, "query -> uri = " + uri.toString());
        CursorQueryHandler handler = createHandler(uri);
        return handler != null ? handler.query(uri, projection, selection, selectionArgs, sortOrder) : null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
