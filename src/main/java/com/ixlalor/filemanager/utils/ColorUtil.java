/*
 * Builds ARGB color ints from an RGB color plus an alpha, given either directly or as a percentage
 * applied to a color resource, and renders a color as a CSS rgba() string.
 */
package com.ixlalor.filemanager.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

public class ColorUtil {

    public static int createColor(int rgb,int alpha) {
        return Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    public static int createColorById(Context context,int resId,int percent) {
        int rgb = context.getResources().getColor(resId);
        // Percent maps to alpha by integer division, so 50 gives 12750/100 = 127 and 100 gives
        // 255.
        return createColor(rgb,(percent*0xff)/100);
    }
    public static int createColorById(Resources resources,int resId,int percent) {
        int rgb = resources.getColor(resId);
        return createColor(rgb,(percent*0xff)/100);
    }

    /** A color as CSS writes it, for the pages FileDash serves: rgba(r,g,b,alpha). */
    public static String toColorString(int argb) {
        // Alpha becomes a three-decimal fraction, so 128 gives 0.502; Locale.ROOT keeps the
        // decimal separator a dot.
        return String.format(java.util.Locale.ROOT, "rgba(%d,%d,%d,%.3f)", Color.red(argb), Color.green(argb),
                Color.blue(argb), Color.alpha(argb) / 255f);
    }
}
