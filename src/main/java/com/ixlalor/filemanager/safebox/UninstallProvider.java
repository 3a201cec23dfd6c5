/*
 * Answers one "allow_uninstall" call, telling the caller whether uninstalling may proceed based on
 * whether the safe box holds no items. Callers whose uid is neither 0 nor 1000 get an empty
 * Bundle, and other methods from those two uids throw IllegalArgumentException. When uninstall is
 * refused, a notice activity is started from a background HandlerThread created in onCreate. Every
 * data operation throws UnsupportedOperationException.
 */
package com.ixlalor.filemanager.safebox;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixlalor.filemanager.NoticeDialogActivity;
import com.ixlalor.filemanager.safebox.database.SafeProvider;

public class UninstallProvider extends SafeProvider {
    private Handler handler;
    private HandlerThread handlerThread;
    private final Object lock = new Object();

    private boolean countItems() {
        // Asks the parent provider for METHOD_GET_ITEM_COUNT. Returns true only for a count of
        // exactly 0, and a missing count defaults to -1, which gives false.
        return super.call("METHOD_GET_ITEM_COUNT", null, null).getInt("KEY_ITEM_COUNT", -1) == 0;
    }

    private void showNoticeDialog() {
        Intent intent = new Intent();
        intent.setClass(getContext(), NoticeDialogActivity.class);
        // NEW_TASK is required because the activity is started from a provider context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Nullable
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        int callingId = Binder.getCallingUid();
        if (callingId == 0 || callingId == 1000) {
            if ("allow_uninstall".equals(method)) {
                boolean allowed = false;
                Bundle result = new Bundle();
                // allowed stays false unless the caller holds CLEAR_APP_USER_DATA and the item
                // count is 0.
                if (getContext() != null && getContext().checkCallingPermission("android.permission.CLEAR_APP_USER_DATA") == PackageManager.PERMISSION_GRANTED) {
                    allowed = countItems();
                }
                result.putBoolean("allowed", allowed);
                if (!allowed && this.handler != null) {
                    // Posting to the handler thread lets the call return its result without
                    // waiting for the activity to start. No notice is shown if onCreate produced
                    // no handler.
                    this.handler.post(() -> showNoticeDialog());
                }
                return result;
            }
            throw new IllegalArgumentException("Unsupported method " + method);
        }
        return new Bundle();
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    public boolean onCreate() {
        synchronized (this.lock) {
            // The thread is started before getLooper, which waits until the looper exists. A null
            // looper leaves handler null.
            this.handlerThread = new HandlerThread("UninstallProvider", 10);
            this.handlerThread.start();
            Looper looper = this.handlerThread.getLooper();
            if (looper != null) {
                this.handler = new Handler(looper);
            }
        }
        return super.onCreate();
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
