package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the com.coui widget kit's COUIDividerAppBarLayout: an AppBarLayout (with a divider line in the kit).
 */
public class COUIDividerAppBarLayout extends AppBarLayout {
    public COUIDividerAppBarLayout(Context context) {
        super(context);
    }

    public COUIDividerAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIDividerAppBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
