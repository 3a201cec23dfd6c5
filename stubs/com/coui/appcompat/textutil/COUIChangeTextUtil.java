package com.coui.appcompat.textutil;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Stand-in for the com.coui widget kit's COUIChangeTextUtil: a text size that follows the
 * system font scale only up to the largest scale allowed for the level.
 */
public final class COUIChangeTextUtil {
    /** The largest font scale kept for levels 0..5; a larger system scale is cut back to it. */
    private static final float[] MAX_SCALES = {1.0f, 1.0f, 1.15f, 1.3f, 1.45f, 1.6f};

    private COUIChangeTextUtil() {
    }

    /**
     * @param textSize the size already scaled by the system font scale
     * @param fontScale the system font scale
     * @param level the highest level of scaling allowed
     */
    public static float getSuitableFontSize(float textSize, float fontScale, int level) {
        if (level < 0 || fontScale <= 0f) {
            return textSize;
        }
        float max = MAX_SCALES[Math.min(level, MAX_SCALES.length - 1)];
        return fontScale > max ? textSize / fontScale * max : textSize;
    }

    /** Sets the text view's size to the one allowed for the level (see getSuitableFontSize). */
    public static void adaptFontSize(TextView textView, int level) {
        if (textView == null) {
            return;
        }
        float fontScale = textView.getResources().getConfiguration().fontScale;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getSuitableFontSize(textView.getTextSize(), fontScale, level));
    }
}
