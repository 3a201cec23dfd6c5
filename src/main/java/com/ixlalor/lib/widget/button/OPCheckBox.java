/*
 * A CheckBox subclass that changes nothing. Its three constructors forward to CheckBox, so
 * checking, styling and XML inflation work as for the platform CheckBox.
 */
package com.ixlalor.lib.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The widget kit's check box.
 */
public class OPCheckBox extends CheckBox {

    public OPCheckBox(Context context) {
        super(context);
    }

    public OPCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
