package com.oplus.tool.trackinglib;

import android.util.Log;

/** Stands in for the vendor media-tracking library's logger (com.oplus.tool.trackinglib), which can't be had: writes to the Android log. */
public final class GLog {
    private GLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
