package com.coui.appcompat.tablayout;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/**
 * Stand-in for the com.coui widget kit's COUITabLayout: a material TabLayout that records whether its
 * indicator follows the selected tab.
 */
public class COUITabLayout extends TabLayout {
    private boolean updateIndicatorPosition = true;

    public COUITabLayout(Context context) {
        super(context);
    }

    public COUITabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUITabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUpdateindicatorposition(boolean update) {
        updateIndicatorPosition = update;
    }

    public boolean isUpdateindicatorposition() {
        return updateIndicatorPosition;
    }
}
