package com.ixlalor.filemanager.util;

import android.content.Context;
import android.util.TypedValue;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.app.AppContextHolder;

/**
 * The color resources the current theme gives its color attributes.
 */
public class ThemeColorRes {

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeAttrRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The selected (highlighted) background. */
    public static int getClassificationBackgroundRes() {
        return resolveThemeAttrRes(AppContextHolder.getContext(), R.attr.primary_color1);
    }

    /** The plain background. */
    public static int getFileBackgroundRes() {
        return resolveThemeAttrRes(AppContextHolder.getContext(), R.attr.color_window_background);
    }

    public static int getHintColorRes() {
        return resolveThemeAttrRes(AppContextHolder.getContext(), R.attr.hint_color);
    }

    public static int getControlIconActiveRes() {
        return resolveThemeAttrRes(AppContextHolder.getContext(), R.attr.primary_color1);
    }
}
