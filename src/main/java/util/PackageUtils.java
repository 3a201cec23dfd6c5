package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import log.AccessoryLog;

public abstract class PackageUtils {
    private static final String TAG = "PackageUtils";

    /**
     * Returns 0 when the lookup fails, the same value as the root uid. GET_META_DATA does not
     * affect uid.
     */
    public static int getUid(Context context) {
        int uid = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            uid = applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            AccessoryLog.e(TAG, "getUid failed:" + e);
        }
        return uid;
    }
}
