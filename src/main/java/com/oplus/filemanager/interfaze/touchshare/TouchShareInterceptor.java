/*
 * Stateless singleton that decides whether a touch-share request is intercepted. It returns true
 * when the activity reports loading or the action callback is enabled.
 */
package com.oplus.filemanager.interfaze.touchshare;

import android.app.Activity;

import com.velvatra.common.utils.FileManagerLog;

import app.callback.FileListCallback;
import app.filelist2.FileActionCallback;

public final class TouchShareInterceptor {
    public static final TouchShareInterceptor INSTANCE = new TouchShareInterceptor();

    public final boolean shouldIntercept(Activity activity, FileActionCallback fileActionCallback) {
        boolean intercept = false;
        // A null activity, or one not implementing FileListCallback, counts as not loading.
        boolean isLoading = activity instanceof FileListCallback ? ((FileListCallback) activity).isLoading() : false;
        // A null callback counts as disabled; for example, with both of these false the method
        // returns false.
        boolean isActionEnabled = fileActionCallback == null ? false : fileActionCallback.isEnabled();
        FileManagerLog.debugWithTag("TouchShareSupplier", "intercept showPanel:" + isLoading + " showDialog:" + isActionEnabled);
        if (isLoading || isActionEnabled) {
            intercept = true;
        }
        return intercept;
    }
}
