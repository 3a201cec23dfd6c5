package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import log.AccessoryLog;

public abstract class PackageUtils {
    private static final String TAG = "PackageUtils";

    /**
     * Returns 0 when the lookup fails, the same value as the root uid. Flag 128 is GET_META_DATA,
     * which does not affect uid.
     */
    public static int getUid(Context context) {
        int uid = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
            uid = applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            AccessoryLog.e(TAG, "getUid failed:" + e);
        }
        return uid;
    }
}
