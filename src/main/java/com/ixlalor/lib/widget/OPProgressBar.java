/*
 * A ProgressBar subclass that adds nothing. Each of the four constructors passes its arguments
 * straight to the matching ProgressBar constructor, so it can be created in code or inflated from
 * XML as a plain ProgressBar.
 */
package com.ixlalor.lib.widget;

import android.content.Context;
import android.widget.ProgressBar;
import android.util.AttributeSet;

/**
 * The widget kit's progress bar.
 */
public class OPProgressBar extends ProgressBar {

    public OPProgressBar(Context context) {
        super(context);
    }

    public OPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OPProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
