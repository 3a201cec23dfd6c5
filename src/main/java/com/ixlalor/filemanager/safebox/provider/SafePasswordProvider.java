/*
 * Answers a ContentProvider call that reports the safe box password status to other apps, while
 * query, insert, delete, update and getType do nothing and return null or 0. call first checks the
 * calling package with PermissionCheckUtil, then dispatches on the method name and puts the result
 * of getPasswordStatus under "return_password_status". The status comes from SharePreferenceUtil:
 * -1 when no password is stored, 0 for an empty or non-matching password, and 1 for a match.
 */
package com.ixlalor.filemanager.safebox.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.PermissionCheckUtil;

public class SafePasswordProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Bundle call(@NonNull String authority, @NonNull String method, @Nullable String arg,
                       @Nullable Bundle extras) {
        // A caller rejected by PermissionCheckUtil gets null, the same answer as for an unknown method.
        if (!PermissionCheckUtil.isCallerAllowed(getContext(), this.getCallingPackage())) {
            return null;
        }
        Bundle res = null;
        // An empty method name leaves res null, so the caller gets null without any status lookup.
        if (!TextUtils.isEmpty(method)) {
            res = new Bundle();
            switch (method) {
                case "safe_password_status_method":
                    res.putInt("return_password_status", getPasswordStatus(getContext(), arg));
                    break;
                // Any other method name returns null, so the bundle created above is dropped.
                default:
                    return null;
            }
        }
        return res;
    }

    /**
     * The stored-password check runs before the empty check, so an empty argument on a device with
     * no password still gets -1 rather than 0.
     */
    private int getPasswordStatus(Context context, String passWord) {
        // check if user not set password return -1
        if (!SharePreferenceUtil.hasSafeBoxPassword(context)) {
            return -1;
        }

        // check if passWord is null
        if (TextUtils.isEmpty(passWord)) {
            return 0;
        }

        // check if passWord is right
        return SharePreferenceUtil.verifySafeBoxPassword(context, passWord) ? 1 : 0;
    }
}
