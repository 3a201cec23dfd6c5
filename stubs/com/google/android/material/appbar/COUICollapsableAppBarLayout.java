package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the com.coui widget kit's COUICollapsableAppBarLayout: an AppBarLayout with a collapse mode and an auto-expand switch.
 */
public class COUICollapsableAppBarLayout extends AppBarLayout {
    public COUICollapsableAppBarLayout(Context context) {
        super(context);
    }

    public COUICollapsableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICollapsableAppBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int mode;
    private boolean autoExpand = true;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void enableAutoExpand(boolean enable) {
        autoExpand = enable;
    }

    public boolean isAutoExpandEnabled() {
        return autoExpand;
    }

    /** Without a divider the bar never lifts (the kit draws its divider on a lifted bar). */
    public void setHasDivider(boolean hasDivider) {
        setLiftable(hasDivider);
    }
}
