/*
 * Writes Android log entries under tags prefixed with "FileManager::", filtered by the static
 * logLevel. Each level method logs only when logLevel is at or below its Android priority (verbose
 * 2, debug 3, info 4, warn 5, error 6). Each one routes the message through nonEmptyOrPlaceholder,
 * so null or empty text still shows up. extractQuery trims text to its query part, and logBundle
 * renders a Bundle's entries and logs them at debug level.
 */
package com.velvatra.common.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.compat.PropertyCompat;

import java.util.Iterator;
import java.util.Set;

public abstract class FileManagerLog {
    static {
        // Level 2 is the lowest threshold any method checks, so every level is logged by default.
        logLevel = 2;
        if (!PropertyCompat.isLogEnabled()) {
            logLevel = 2;
        }
    }

    public static void debug(String msg) {
        // Raising logLevel to 4 or more silences this and both verbose methods.
        if (logLevel <= 3) {
            Log.d("FileManager::", nonEmptyOrPlaceholder(msg));
        }
    }

    public static void debugWithTag(String tag, String msg) {
        if (logLevel <= 3) {
            Log.d("FileManager::" + tag, nonEmptyOrPlaceholder(msg));
        }
    }

    public static String extractQuery(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // The ? is escaped because split takes a regex. For "a?b?c" this returns "b". For "a?" the
        // trailing empty piece is dropped, leaving one element, so the input comes back unchanged.
        String[] split = text.split("\\?");
        return split.length > 1 ? split[1] : text;
    }

    public static void error(String msg) {
        if (logLevel <= 6) {
            Log.e("FileManager::", nonEmptyOrPlaceholder(msg));
        }
    }

    public static void errorWithTag(String tag, String msg) {
        if (logLevel <= 6) {
            Log.e("FileManager::" + tag, nonEmptyOrPlaceholder(msg));
        }
    }

    public static void errorWithTagAndThrowable(String tag, String msg, Throwable throwable) {
        if (logLevel <= 6) {
            Log.e("FileManager::" + tag, nonEmptyOrPlaceholder(msg), throwable);
        }
    }

    public static void errorWithThrowable(String msg, Throwable throwable) {
        if (logLevel <= 6) {
            Log.e("FileManager::", nonEmptyOrPlaceholder(msg), throwable);
        }
    }

    public static String nonEmptyOrPlaceholder(String msg) {
        return TextUtils.isEmpty(msg) ? "null or empty" : msg;
    }

    public static void info(String tag, String msg) {
        if (logLevel <= 4) {
            Log.i("FileManager::" + tag, nonEmptyOrPlaceholder(msg));
        }
    }

    public static void logBundle(String tag, Bundle bundle) {
        // A null bundle throws here.
        Set<String> keySet = bundle.keySet();
        // Index of the last key, used to skip the separator after it; an empty bundle gives -1 and
        // the output "Bundle {}".
        int size = keySet.size() - 1;
        StringBuilder sb = new StringBuilder("Bundle {");
        Iterator<String> it = keySet.iterator();
        int i = 0;
        while (it.hasNext()) {
            String key = it.next();
            Object value = bundle.get(key);
            sb.append(key);
            sb.append(":");
            sb.append(value);
            sb.append(", type:");
            // Two keys might render as "Bundle {a:1, type:java.lang.Integer; b:null, type:Null}".
            sb.append(value != null ? value.getClass().getTypeName() : "Null");
            if (i != size) {
                sb.append("; ");
            }
            i++;
        }
        sb.append("}");
        // The string is built even when a logLevel above 3 then drops the entry.
        debugWithTag(tag, "logBundle: " + sb);
    }

    public static void verbose(String msg) {
        if (logLevel <= 2) {
            Log.v("FileManager::", nonEmptyOrPlaceholder(msg));
        }
    }

    public static void verboseWithTag(String tag, String msg) {
        if (logLevel <= 2) {
            Log.v("FileManager::" + tag, nonEmptyOrPlaceholder(msg));
        }
    }

    public static void warn(String msg) {
        if (logLevel <= 5) {
            Log.w("FileManager::", nonEmptyOrPlaceholder(msg));
        }
    }

    public static void warnWithTag(String tag, String msg) {
        if (logLevel <= 5) {
            Log.w("FileManager::" + tag, nonEmptyOrPlaceholder(msg));
        }
    }

    public static void warnWithTagAndThrowable(String tag, String msg, Throwable throwable) {
        if (logLevel <= 5) {
            Log.w("FileManager::" + tag, nonEmptyOrPlaceholder(msg), throwable);
        }
    }

    // Short names the callers use for the tagged forms above.
    public static void debug(String tag, String msg) {
        debugWithTag(tag, msg);
    }

    public static void error(String tag, String msg) {
        errorWithTag(tag, msg);
    }

    public static void warn(String tag, String msg) {
        warnWithTag(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        verboseWithTag(tag, msg);
    }

    public static void d(String tag, String msg) {
        debugWithTag(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warnWithTag(tag, msg);
    }

    public static void e(String tag, String msg) {
        errorWithTag(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        errorWithTagAndThrowable(tag, msg, throwable);
    }

    public static void v(String tag, String msg) {
        verboseWithTag(tag, msg);
    }

    /**
     * Minimum priority that gets logged; public and non-final, so a change by any caller affects
     * filtering everywhere.
     */
    public static int logLevel;
}
