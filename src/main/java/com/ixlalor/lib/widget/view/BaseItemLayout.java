package com.ixlalor.lib.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The widget kit's base of a tappable item: a frame that holds the item's own inflated children.
 */
public class BaseItemLayout extends FrameLayout {

    public BaseItemLayout(Context context) {
        super(context);
    }

    public BaseItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
