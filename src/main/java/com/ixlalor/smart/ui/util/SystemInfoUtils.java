/*
 * Static helpers that query the system for app and device facts. It resolves a package's uid and
 * storage use through StorageStatsManager, checks whether usage-stats access is granted, and
 * matches the device model against a fixed pattern. Failed lookups are logged and replaced by
 * defaults (-1 for a uid, 0 for a size) instead of being thrown.
 */
package com.ixlalor.smart.ui.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.FilemanagerApplication;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

public final class SystemInfoUtils {
    /**
     * find() is used against this pattern, so a model only has to contain one of the alternatives
     * somewhere. For example, "X6000Y" matches.
     */
    public static final Pattern specialModelPattern = Pattern.compile("GM1901|GM1911|6000|6010|7000");

    private static int getUid(Context context, String pkgName) {
        // Stays -1 when the package is not installed.
        int uid = -1;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo pkgInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            uid = pkgInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static long getStorageSize(String packageName) {
        Context context = FilemanagerApplication.getInstance();
        StorageStatsManager statsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);

        UUID UUID_DEFAULT = StorageManager.UUID_DEFAULT;
        String pkgName = packageName;
        int uid = getUid(context, pkgName);
        long storageCache = 0;

        if (statsManager != null) {
            try {
                // The user handle is derived from the package's own uid.
                StorageStats stats = statsManager.queryStatsForPackage(UUID_DEFAULT, pkgName, UserHandle.getUserHandleForUid(uid));
                long dataSize = stats.getDataBytes();
                long appSize = stats.getAppBytes();

                storageCache = dataSize + appSize;
            } catch (NullPointerException | PackageManager.NameNotFoundException | IOException e) {
                e.printStackTrace();
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }
        return storageCache;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean hasUsageStatsPermission(@NonNull Context context) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        // If the AppOpsManager service is missing, the method reports the permission as granted.
        boolean granted = true;
        if (appOps != null) {
            int mode = appOps.checkOpNoThrow("", android.os.Process.myUid(), context.getPackageName());
            // MODE_DEFAULT means the app-op gives no decision, so the manifest permission check
            // decides. Any other mode counts as granted only when it is MODE_ALLOWED; ignored or
            // errored modes return false.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
        }

        return granted;
    }

    public static boolean isSpecialModel(Context context) {
        boolean isMatch = specialModelPattern.matcher(getDeviceModel()).find();
        return isMatch;
    }

    public static boolean isFeatureDisabled(Context context) {
        // Always returns false, whatever the context.
        return false;
    }
}
