package com.coui.appcompat.textutil;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Stand-in for the com.coui widget kit's COUIChangeTextUtil: keeps a text from growing past the
 * largest font scale its level allows (level 1 never scales, higher levels up to 2.0).
 */
public final class COUIChangeTextUtil {
    private static final float[] MAX_SCALES = {1.0f, 1.0f, 1.15f, 1.35f, 1.6f, 2.0f};

    private COUIChangeTextUtil() {
    }

    public static void adaptFontSize(TextView textView, int level) {
        if (textView == null) {
            return;
        }
        Configuration config = textView.getResources().getConfiguration();
        float fontScale = config.fontScale <= 0f ? 1f : config.fontScale;
        float maxScale = MAX_SCALES[Math.max(0, Math.min(level, MAX_SCALES.length - 1))];
        if (fontScale <= maxScale) {
            return;
        }
        float baseSize = textView.getTextSize() / fontScale;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * maxScale);
    }
}
