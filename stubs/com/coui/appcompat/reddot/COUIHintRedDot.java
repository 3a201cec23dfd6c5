package com.coui.appcompat.reddot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the com.coui widget kit's COUIHintRedDot: a red dot drawn with or without a number.
 */
public class COUIHintRedDot extends View {
    public COUIHintRedDot(Context context) {
        super(context);
    }

    public COUIHintRedDot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIHintRedDot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stored here, never drawn; the kit's view paints the dot from them.
     */
    private int pointMode;
    private int pointNumber;

    public void setPointMode(int mode) {
        pointMode = mode;
        invalidate();
    }

    public int getPointMode() {
        return pointMode;
    }

    public void setPointNumber(int number) {
        pointNumber = number;
        invalidate();
    }

    public int getPointNumber() {
        return pointNumber;
    }
}
