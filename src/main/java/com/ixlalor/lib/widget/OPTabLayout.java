/*
 * A TabLayout subclass with no behavior of its own. Its three constructors forward unchanged to
 * the design library's TabLayout, so it works from code or layout XML.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * The widget kit's tab row: the design library's TabLayout.
 */
public class OPTabLayout extends TabLayout {

    public OPTabLayout(Context context) {
        super(context);
    }

    public OPTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
