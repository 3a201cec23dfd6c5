/*
 * Converts between pixels and density-independent pixels, reads a ROM version code by reflection,
 * measures a view's rectangle in window coordinates, and rescales TextView text against the system
 * font scale, with a level cap passed to FontSizeUtil.
 */
package app.helper;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.compat.FontSizeUtil;

import com.velvatra.common.utils.FileManagerLog;

import java.lang.reflect.Method;

public abstract class DisplayUtils {
    private static final String TAG_WITHOUT_PACKAGE_NAME = "RomVersionUtil";

    /**
     * Adding 0.5 before truncating rounds half up for positive values: at density 2.75, 100 px
     * gives 100 / 2.75 + 0.5 = 36.86, truncated to 36 dp.
     */
    public static int pxToDp(Context context, int px) {
        if (px == 0) {
            return 0;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int dp = (int) (px / density + 0.5f);
        return dp;
    }

    /**
     * At density 2.75, 16 dp gives 16 × 2.75 + 0.5 = 44.5, truncated to 44 px.
     */
    public static int dpToPx(Context context, int dp) {
        if (dp == 0) {
            return 0;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int px = (int) (dp * density + 0.5f);
        return px;
    }

    /**
     * Calls a no-argument method on a class looked up by name through reflection. Any failure,
     * such as a missing class or method or a non-Integer result, is logged and yields 0.
     */
    public static int getRomVersionCode() {
        int romVersionCode = 0;
        Class<?> osVersionClass;
        try {
            osVersionClass = Class.forName("com.color.os.ColorBuild");
            final Method getColorOSVersion = osVersionClass.getDeclaredMethod("getColorOSVERSION");
            romVersionCode = (Integer) getColorOSVersion.invoke(osVersionClass);
        } catch (Exception e) {
            FileManagerLog.errorWithTag(TAG_WITHOUT_PACKAGE_NAME,
                    "getRomVersionCode failed. error = " + e.getMessage());
        }
        return romVersionCode;
    }

    /**
     * A view at location (10, 200) and sized 300 × 48 gives Rect(10, 200, 310, 248).
     */
    public static Rect getViewRectInWindow(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        int width = view.getWidth();
        int height = view.getHeight();
        return new Rect(left, top, width + left, height + top);
    }

    public static float getScaledFontSize(Context ctx, float originFontSize, int maxLevel) {
        return FontSizeUtil.getFontSize(
                originFontSize, ctx.getResources().getConfiguration().fontScale, maxLevel);
    }

    public static void setLargeTextSize(Context context, TextView textView) {
        setTextSizeWithScale(context, textView, 3);
    }

    /**
     * Starts from the view's current pixel size and writes the result back in pixels, so a second
     * call on the same view scales the already scaled size. The large variant passes level 3 and
     * the medium variant passes level 2.
     */
    public static void setTextSizeWithScale(Context context, TextView textView, int level) {
        float texeSize = textView.getTextSize();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledFontSize(context, texeSize, level));
    }

    /** A name field follows the system font scale only up to the large level, as the list titles do. */
    public static void adaptEditText(Context context, TextView editText) {
        setLargeTextSize(context, editText);
    }

    public static void setMediumTextSize(Context context, TextView textView) {
        setTextSizeWithScale(context, textView, 2);
    }
}
