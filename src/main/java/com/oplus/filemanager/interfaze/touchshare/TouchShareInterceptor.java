package com.oplus.filemanager.interfaze.touchshare;

import android.app.Activity;

import com.velvatra.common.utils.FileManagerLog;

import app.callback.FileListCallback;
import app.filelist2.FileActionCallback;

public final class TouchShareInterceptor {
    /**
     * Stateless, so one shared instance is enough.
     */
    public static final TouchShareInterceptor INSTANCE = new TouchShareInterceptor();

    public final boolean shouldIntercept(Activity activity, FileActionCallback fileActionCallback) {
        boolean z = false;
        // Activities that are not FileListCallback count as not loading.
        boolean z2 = activity instanceof FileListCallback ? ((FileListCallback) activity).isLoading() : false;
        // A null callback counts as disabled.
        boolean z3 = fileActionCallback == null ? false : fileActionCallback.isEnabled();
        FileManagerLog.debugWithTag("TouchShareSupplier", "intercept showPanel:" + z2 + " showDialog:" + z3);
        // Intercepts when either flag is true.
        if (z2 || z3) {
            z = true;
        }
        return z;
    }
}
