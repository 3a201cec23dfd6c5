/*
 * Answers version questions from two sources: OS version codes from the compat helpers
 * PropertyCompat and OsVersionUtil, and the platform SDK level from Build.VERSION.SDK_INT. Each
 * isOsAtLeast and isAtLeastOs check compares a fresh PropertyCompat read against a fixed code, and
 * the isSdkAtLeast checks compare SDK_INT against an API level.
 */
package com.velvatra.common.utils;

import android.os.Build;

import app.compat.OsVersionUtil;
import app.compat.PropertyCompat;

public abstract class VersionUtils {
    /**
     * This getter and the next two pass straight through to OsVersionUtil, each to a differently
     * named method.
     */
    public static int getColorOsMajor() {
        return OsVersionUtil.getSdkSubVersion();
    }

    public static int getColorOsMinor() {
        return OsVersionUtil.getSdkVersion();
    }

    public static int getColorOsRevision() {
        return OsVersionUtil.getOsVersion();
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isOsAtLeast23() {
        return PropertyCompat.getColorOsVersionCode() >= 23;
    }

    public static boolean isOsAtLeast26() {
        return PropertyCompat.getColorOsVersionCode() >= 26;
    }

    public static boolean isOsAtLeast27() {
        return PropertyCompat.getColorOsVersionCode() >= 27;
    }

    public static boolean isOsAtLeast33() {
        return PropertyCompat.getColorOsVersionCode() >= 33;
    }

    /**
     * Logs the code it reads; 34 or higher passes, so a code of 33 returns false here while
     * isOsAtLeast33 returns true.
     */
    public static boolean isAtLeastOs15() {
        int colorOsVersionCode = PropertyCompat.getColorOsVersionCode();
        FileManagerLog.debug("isAtLeastOS15 os:" + colorOsVersionCode);
        return colorOsVersionCode >= 34;
    }

    public static boolean isAtLeastOs16() {
        int colorOsVersionCode = PropertyCompat.getColorOsVersionCode();
        FileManagerLog.debug("isAtLeastOS16 os:" + colorOsVersionCode);
        return colorOsVersionCode >= 37;
    }

    public static boolean isSdkAtLeast30() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isSdkAtLeast31() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isSdkAtLeast33() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isSdkAtLeast34() {
        return Build.VERSION.SDK_INT >= 34;
    }
}
