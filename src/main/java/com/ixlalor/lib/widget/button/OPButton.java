/*
 * A plain Button under its own class name. The three constructors pass their arguments unchanged
 * to Button and add no behavior or styling.
 */
package com.ixlalor.lib.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The widget kit's button.
 */
public class OPButton extends Button {

    public OPButton(Context context) {
        super(context);
    }

    public OPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
