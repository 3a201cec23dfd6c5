package com.coui.appcompat.grid;

import android.content.Context;
import com.coui.responsiveui.config.UIConfig;

/**
 * Stand-in for the com.coui widget kit's COUIResponsiveUtils: the size-class checks on a window width in dp.
 */
public final class COUIResponsiveUtils {
    private COUIResponsiveUtils() {
    }

    public static boolean isSmallScreenDp(int widthDp) {
        return UIConfig.windowTypeOf(widthDp) == UIConfig.WindowType.SMALL;
    }

    public static boolean isSmallScreen(Context context, int widthDp) {
        return isSmallScreenDp(widthDp);
    }

    public static boolean isMediumScreen(Context context, int widthDp) {
        return UIConfig.windowTypeOf(widthDp) == UIConfig.WindowType.MEDIUM;
    }

    public static boolean isLargeScreen(Context context, int widthDp) {
        return UIConfig.windowTypeOf(widthDp) == UIConfig.WindowType.LARGE;
    }
}
