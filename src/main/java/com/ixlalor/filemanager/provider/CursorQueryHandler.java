/*
 * Single-method contract that OpFileProvider delegates its query calls to, with the same arguments
 * and Cursor result as ContentProvider.query.
 */
package com.ixlalor.filemanager.provider;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface CursorQueryHandler {
    Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                 @Nullable String[] selectionArgs, @Nullable String sortOrder);
}
