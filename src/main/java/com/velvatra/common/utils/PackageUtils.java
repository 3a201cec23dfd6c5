/*
 * Wraps PackageManager lookups for installed packages and APK archives, plus the current app's own
 * package name, version code and BuildConfig fields. Most failures are logged and turned into
 * fallback values such as false, null, 0 or an empty string, so callers cannot tell a missing
 * package from a lookup error. getApkInfo uses drawableToBitmap to turn the archive's icon into a
 * bitmap.
 */
package com.velvatra.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.velvatra.common.MyApplication;
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils;

public abstract class PackageUtils {
    public static final String TAG = "d";

    /**
     * Only NameNotFoundException is caught and mapped to false; any other exception from the
     * lookup reaches the caller.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            FileManagerLog.errorWithTag(TAG, "isPkgInstalled " + packageName + "Not Found");
        }
        return packageInfo != null;
    }

    /**
     * A null context or empty name returns false without a lookup, and every exception maps to
     * false; the package name is passed to CollectPrivacyUtils only when the package is found.
     */
    public static boolean isApkInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 1);
            if (packageInfo == null || TextUtils.isEmpty(packageInfo.packageName)) {
                return false;
            }
            FileManagerLog.verboseWithTag(TAG, "checkApkInstalledByPackageName=" + packageInfo.packageName);
            CollectPrivacyUtils.collectPackageName(packageInfo.packageName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the package is unknown or has no ApplicationInfo; other exceptions
     * propagate.
     */
    public static Drawable loadAppIcon(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 128);
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                return null;
            }
            return packageInfo.applicationInfo.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "getAppIcon error, pkg:" + packageName, e);
            return null;
        }
    }

    /**
     * Always returns an ApkInfo, whose fields stay null when the archive cannot be parsed.
     */
    public static ApkInfo getApkInfo(Context context, String sourceDir) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(sourceDir, 1);
        ApkInfo apkInfo = new ApkInfo();
        if (packageArchiveInfo != null) {
            ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
            // Pointing sourceDir and publicSourceDir at the archive lets the label and icon calls
            // below load resources from the APK file itself.
            applicationInfo.sourceDir = sourceDir;
            applicationInfo.publicSourceDir = sourceDir;
            apkInfo.setLabel(packageManager.getApplicationLabel(applicationInfo).toString());
            Drawable applicationIcon = packageManager.getApplicationIcon(applicationInfo);
            if (applicationIcon == null) {
                applicationIcon = applicationInfo.loadIcon(packageManager);
            }
            apkInfo.setIcon(applicationIcon != null ? drawableToBitmap(applicationIcon) : null);
            apkInfo.setVersionName(packageArchiveInfo.versionName);
            apkInfo.setAppName(applicationInfo.packageName);
            apkInfo.setAppInfo(applicationInfo);
        }
        return apkInfo;
    }

    /**
     * Uses the application context; 0 is returned both for a missing package and for any other
     * failure.
     */
    public static int getVersionCodeByPackage(String packageName) {
        try {
            return MyApplication.getContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            FileManagerLog.errorWithTag(TAG, e.getMessage());
            return 0;
        }
    }

    /**
     * Needs a positive intrinsic size, so a drawable reporting -1 yields null; a 48x48 drawable
     * becomes a 48x48 ARGB_8888 bitmap, with bounds set to the whole canvas so the drawing fills
     * it.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return null;
        }
        Bitmap createBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return createBitmap;
    }

    /**
     * Reads a public static field from the app package's BuildConfig class by reflection; a
     * missing class or field, or a non-String value, gives an empty string.
     */
    public static String getBuildConfigField(String fieldName) {
        try {
            return (String) Class.forName(MyApplication.getContext().getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (Exception e) {
            FileManagerLog.errorWithTag(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * On failure falls back to the APPLICATION_ID BuildConfig field, which can itself come back
     * empty.
     */
    public static String getAppPackageName() {
        try {
            return MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0).packageName;
        } catch (Exception e) {
            FileManagerLog.errorWithTag(TAG, e.getMessage());
            return getBuildConfigField("APPLICATION_ID");
        }
    }

    /**
     * Empty string when the archive cannot be parsed.
     */
    public static String getApkPackageName(Context context, String archivePath) {
        PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(archivePath, 1);
        return packageArchiveInfo != null ? packageArchiveInfo.packageName : "";
    }

    public static int getAppVersionCode() {
        try {
            return MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            FileManagerLog.errorWithTag(TAG, e.getMessage());
            return 0;
        }
    }

    public static String getDevice() {
        return Build.DEVICE;
    }
}
