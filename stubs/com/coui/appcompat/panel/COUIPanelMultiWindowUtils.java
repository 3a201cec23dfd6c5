package com.coui.appcompat.panel;

import android.content.Context;

/**
 * Stand-in for the com.coui widget kit's COUIPanelMultiWindowUtils: window measures a panel
 * needs, here the status bar height from the platform's dimension.
 */
public final class COUIPanelMultiWindowUtils {
    private COUIPanelMultiWindowUtils() {
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
