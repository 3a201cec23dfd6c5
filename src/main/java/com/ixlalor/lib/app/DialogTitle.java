/*
 * Measures the text once as usual, and if the last laid-out line ends in an ellipsis, lets the
 * text wrap onto up to four lines. It then applies a text size read from the
 * StyleAttrs.OPTextAppearance attributes, when one is set, and measures again.
 */
package com.ixlalor.lib.app;

import app.drawable.StyleAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DialogTitle extends TextView {
    public DialogTitle(Context context) {
        super(context);
    }

    public DialogTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no layout there is nothing to inspect, so the first measurement stands.
        Layout l = getLayout();
        if (l != null) {
            if (l.getLineCount() > 0) {
                // An ellipsized last line means the title did not fit; allow wrapping instead
                int ellipsisCount = l.getEllipsisCount(l.getLineCount() - 1);
                if (ellipsisCount > 0) {
                    setSingleLine(false);
                    setMaxLines(4);
                    TypedArray a = getContext().obtainStyledAttributes(null, StyleAttrs.OPTextAppearance);
                    // A missing attribute yields 0, which the check below takes as keeping the
                    // current size.
                    int textSize = a.getDimensionPixelSize(StyleAttrs.OPTextAppearance_android_textSize, 0);
                    if (textSize != 0) {
                        // In pixels, matching the pixel size read above.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
                    }
                    a.recycle();
                    // A second pass is needed because line count and size changed after the first
                    // one; without it the view would keep the single-line dimensions.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }
}
