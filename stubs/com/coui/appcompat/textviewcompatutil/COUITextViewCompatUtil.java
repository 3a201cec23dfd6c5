package com.coui.appcompat.textviewcompatutil;

import android.content.res.TypedArray;
import android.widget.TextView;

/**
 * Stand-in for the com.coui widget kit's COUITextViewCompatUtil: gives a text used as a link or
 * button the theme's pressed-state (ripple) background.
 */
public final class COUITextViewCompatUtil {
    private COUITextViewCompatUtil() {
    }

    public static void setPressRippleDrawable(TextView textView) {
        if (textView == null) {
            return;
        }
        TypedArray array = textView.getContext().obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground});
        try {
            textView.setBackground(array.getDrawable(0));
        } finally {
            array.recycle();
        }
    }
}
