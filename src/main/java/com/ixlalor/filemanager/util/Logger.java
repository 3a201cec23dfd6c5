/*
 * Writes to logcat under the tag FileManager, or FileManager@ followed by the caller's tag for
 * tagged calls. The error and info methods always write. logDebugIfEnabled and logInfoIfEnabled
 * write only when either of two persistent system properties is true, and they check both
 * properties on every call. logVersion writes a version string that is built from package info and
 * manifest metadata and then kept in a static field.
 */
package com.ixlalor.filemanager.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class Logger {

    /**
     * Cached result of getVersionString. Empty means not yet built, so a build that comes out
     * empty is tried again on the next call.
     */
    private static String versionInfo = "";

    public static void logDebugTagged(String tag, String message) {
        Log.d("FileManager@" + tag, message);
    }

    public static void logErrorText(String message) {
        Log.e("FileManager", message);
    }

    private static boolean isDebugEnabled() {
        return isDebugSwitchOn();
    }

    // Reads the logging switches from the system properties via reflection
    @SuppressLint({"PrivateApi"})
    private static boolean isDebugSwitchOn() {
        // The lookup is reflective and nothing is cached, so every gated log call repeats it. Each
        // property is compared with "true" ignoring case, and either one being true enables
        // output. Any reflection failure prints the trace and reports disabled.
        try {
            Class<?> propertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = propertiesClass.getMethod("get", String.class);
            String assertPanic = (String) getMethod.invoke(null, "persist.sys.assert.panic");
            String logToolSwitch = (String) getMethod.invoke(null, "persist.sys.logtool.switch");
            return "true".equalsIgnoreCase(assertPanic) || "true".equalsIgnoreCase(logToolSwitch);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds versionName, then an underscore and the versionCommit metadata, then an underscore
     * and versionDate, skipping empty or non-positive parts: name 2.1, commit ab12 and date 7 give
     * "2.1_ab12_7". Missing metadata throws after the name was appended, so the cached string is
     * then just the name. A null context returns "" and leaves the cache alone.
     */
    private static String getVersionString(Context context) {
        if (context == null) {
            return "";
        } else {
            if (TextUtils.isEmpty(versionInfo)) {
                PackageManager packageManager = context.getPackageManager();
                StringBuilder builder = new StringBuilder();
                if (packageManager != null) {
                    try {
                        String value = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
                        if (!TextUtils.isEmpty(value)) {
                            builder.append(value);
                        }

                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
                        value = applicationInfo.metaData.getString("versionCommit");
                        if (!TextUtils.isEmpty(value)) {
                            builder.append("_").append(value);
                        }

                        int versionDate = applicationInfo.metaData.getInt("versionDate", 0);
                        if (versionDate > 0) {
                            builder.append("_").append(versionDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                versionInfo = builder.toString();
            }

            return versionInfo;
        }
    }

    public static void logError(String message) {
        Log.e("FileManager", message);
    }

    public static void logVersion(@NonNull Context context) {
        // Goes through logError, so the version is written at error level whatever the debug
        // switches say.
        logError(getVersionString(context));
    }

    public static void logInfo(String message) {
        Log.i("FileManager", message);
    }

    public static void logDebugIfEnabled(String tag, String message) {
        if (isDebugEnabled()) {
            logDebugTagged(tag, message);
        }

    }

    public static void logInfoIfEnabled(String tag, String message) {
        if (isDebugEnabled()) {
            Log.i("FileManager@" + tag, message);
        }

    }

    public static void logErrorTagged(String tag, String message) {
        Log.e("FileManager@" + tag, message);
    }
}
