/*
 * Reads and writes flags and timestamps in one private shared-preferences file named
 * "smart_preferences". A missing boolean reads as false and a missing time as 0. Each write uses
 * commit, which writes synchronously on the calling thread; the returned success value is ignored.
 */
package com.ixlalor.smart.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SmartPreferences {

    // key in flag ops
    public static final String ALLOW_GET_APP_LIST = "allow_get_app_list";
    public static final String ALLOW_ACCESS_NETWORK = "allow_access_network";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("smart_preferences", Context.MODE_PRIVATE);
    }

    public static long getLastUpdateModuleTime(Context context) {
        return getPreferences(context).getLong("last_update_module_time", 0L);
    }

    /**
     * The stored key is the prefix plus the permission key, e.g.
     * "has_show_permission_allow_get_app_list".
     */
    public static boolean hasShownPermission(Context context, String key) {
        return getPreferences(context).getBoolean("has_show_permission_" + key, false);
    }

    public static long getLastUpdateRuleTime(Context context) {
        return getPreferences(context).getLong("last_update_rule_time", 0L);
    }

    /**
     * The permission key itself is the preference name, read as a boolean that defaults to false.
     */
    public static boolean isPermissionAllowed(Context context, String permKey) {
        if (!permKey.equals(ALLOW_GET_APP_LIST)) {
            permKey.equals("allow_phone_info_permission");
        }
        return getPreferences(context).getBoolean(permKey, false);
    }

    /**
     * Flags set here are what isPermissionAllowed reads back under the same key.
     */
    public static void setFlag(Context context, String key, boolean yes) {
        getPreferences(context).edit().putBoolean(key, yes).commit();
    }

    public static void setLastUpdateModuleTime(Context context, long time) {
        getPreferences(context).edit().putLong("last_update_module_time", time).commit();
    }

    public static void setLastUpdateRuleTime(Context context, long time) {
        getPreferences(context).edit().putLong("last_update_rule_time", time).commit();
    }

    public static void setPermissionShown(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean("has_show_permission_" + key, value).commit();
    }
}
