package com.coui.appcompat.panel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;

/**
 * Stand-in for the com.coui widget kit's COUIPanelMultiWindowUtils: window measures a panel
 * needs, read from the platform: status bar height, the window's visible frame, the panel's
 * greatest height.
 */
public final class COUIPanelMultiWindowUtils {
    private COUIPanelMultiWindowUtils() {
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The greatest height of a panel: the screen height of the configuration less the status bar. */
    public static int getPanelMaxHeight(Context context, Configuration configuration) {
        int screenHeight = Math.round(configuration.screenHeightDp * context.getResources().getDisplayMetrics().density);
        return Math.max(0, screenHeight - getStatusBarHeight(context));
    }

    /** The height of a free-form (zoom) window's title bar; the platform draws none here. */
    public static int getFreeFormWindowTitleBarHeight(Context context, Configuration configuration) {
        return 0;
    }

    /** The window's visible frame, or null without a window. */
    public static Rect getCurrentWindowVisibleRect(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    /** Whether the activity sits in the upper window of a split screen (its frame starts at the top). */
    public static boolean isDisplayInUpperWindow(Activity activity) {
        if (activity == null || !activity.isInMultiWindowMode()) {
            return false;
        }
        Rect rect = getCurrentWindowVisibleRect(activity);
        return rect != null && rect.top <= getStatusBarHeight(activity);
    }
}
