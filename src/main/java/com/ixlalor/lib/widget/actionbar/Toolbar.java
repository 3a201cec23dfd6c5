/*
 * Extends the platform Toolbar without changes. Each constructor forwards its arguments to the
 * superclass, so it works in code and in layout XML alike.
 */
package com.ixlalor.lib.widget.actionbar;

import android.content.Context;

import android.util.AttributeSet;

/**
 * The widget kit's action bar.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
