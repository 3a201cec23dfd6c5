package ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * The app's own version (name and code) and the version code saved at the last start, so the
 * application can tell that it was updated.
 */
public class AppVersionUtils {
    private static final String PREFERENCES_NAME = "app_version";
    private static final String KEY_VERSION_CODE = "version_code";

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getCurrentVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    /** The code saved by saveCurrentVersionCode; 0 before the first save. */
    public static int getPreviousVersionCode(Context context) {
        return getPreferences(context).getInt(KEY_VERSION_CODE, 0);
    }

    public static boolean isVersionChanged(Context context) {
        return getPreviousVersionCode(context) != getCurrentVersionCode(context);
    }

    public static void saveCurrentVersionCode(Context context) {
        getPreferences(context).edit().putInt(KEY_VERSION_CODE, getCurrentVersionCode(context)).apply();
    }

    /** True while the system navigates by gestures (navigation_mode 2). */
    public static boolean isGestureButtonEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == 2;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
