package com.coui.appcompat.tips.def;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the com.coui widget kit's COUIDefaultTopTips: a row of tips shown at the top of a list.
 */
public class COUIDefaultTopTips extends LinearLayout {
    public COUIDefaultTopTips(Context context) {
        super(context);
    }

    public COUIDefaultTopTips(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIDefaultTopTips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
