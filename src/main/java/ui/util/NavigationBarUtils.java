/*
 * Makes the activity's navigation bar transparent above API level P when the secure
 * navigation_mode setting reads 2. A missing setting reads as 0, so nothing changes.
 */
package ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class NavigationBarUtils {

    public static void setTransparentNavigationBar(Activity activity) {
        if (isGestureNavigation(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            activity.getWindow().setNavigationBarColor(activity.getResources().getColor(android.R.color.transparent));
        }
    }

    private static boolean isGestureNavigation(Context context) {
       return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0) == 2;
    }
}
