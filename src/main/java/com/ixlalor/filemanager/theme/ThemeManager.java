/*
 * Chooses one of three theme providers for the whole process and applies its styles to activities.
 * A static initializer reads the system property persist.sys.theme.status through reflection to
 * set the starting themeId and provider. After that, every applyTheme call selects again, from the
 * night-mode bit above Android Q or by rereading the property otherwise. getThemeRes and
 * isBlackTheme report whatever the last selection left in the shared static fields.
 */
package com.ixlalor.filemanager.theme;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.StyleRes;
import android.text.TextUtils;

import com.ixlalor.filemanager.util.Logger;

import java.lang.reflect.Method;

public class ThemeManager {
    /**
     * A parsed value such as 5 is kept unchanged, which selects the default provider and makes
     * isBlackTheme false.
     */
    private static int themeId = 2; // 0: white, 1: black, otherwise default
    private static ThemeProvider provider;

    static {
        try {
            // A failed reflection lookup, or a value that parseInt rejects, ends in the catch and
            // leaves themeId at 2.
            Method m = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
            String themeStatus = (String) m.invoke(null, "persist.sys.theme.status");
            if (!TextUtils.isEmpty(themeStatus)) {
                themeId = Integer.parseInt(themeStatus);
            }
        } catch (Exception e) {
            Logger.logErrorTagged("ThemeResourcesCompat", "init# unable to get method: SystemProperties.get()");
        }
        Logger.logDebugIfEnabled("ThemeResourcesCompat", "ThemeResourcesCompat -> themeId = " + themeId);
        provider = themeId == 0 ? new WhiteThemeProvider() : themeId == 1 ? new BlackThemeProvider() : new DefaultThemeProvider();
    }

    @StyleRes
    public static int getThemeRes() {
        // Before any applyTheme call, this reflects the static initializer's choice.
        return provider.getThemeRes();
    }

    public static void applyTheme(Activity activity) {
        // Above Android Q the property is ignored: a night configuration selects black and sets
        // themeId to 1, and anything else selects white and sets it to 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            boolean nightMode = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES) != 0;
            if (nightMode) {
                provider = new BlackThemeProvider();
                themeId = 1;
            } else {
                provider = new WhiteThemeProvider();
                themeId = 0;
            }
        } else {
            initTheme();
        }
        provider.applyTheme(activity);
    }

    /**
     * Resetting to 2 first means an unreadable or unparsable property yields the default provider
     * rather than a value left over from an earlier call.
     */
    private static void initTheme() {
        themeId = 2;
        try {
            Method m = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
            String themeStatus = (String) m.invoke(null, "persist.sys.theme.status");
            if (!TextUtils.isEmpty(themeStatus)) {
                themeId = Integer.parseInt(themeStatus);
            }
        } catch (Exception e) {
            Logger.logErrorTagged("ThemeResourcesCompat", "init# unable to get method: SystemProperties.get()");
        }
        Logger.logDebugIfEnabled("ThemeResourcesCompat", "ThemeResourcesCompat -> themeId = " + themeId);
        provider = themeId == 0 ? new WhiteThemeProvider() : themeId == 1 ? new BlackThemeProvider() : new DefaultThemeProvider();
    }

    public static boolean isBlackTheme() {
        return themeId == 1;
    }
}
