package com.oplus.util;

import com.coui.appcompat.textutil.COUIChangeTextUtil;

/**
 * Stand-in for the vendor ROM's text-size helper: the same limit on the system font scale as the
 * widget kit applies.
 */
public final class OplusChangeTextUtil {
    private OplusChangeTextUtil() {
    }

    public static float getSuitableFontSize(float textSize, float fontScale, int level) {
        return COUIChangeTextUtil.getSuitableFontSize(textSize, fontScale, level);
    }
}
