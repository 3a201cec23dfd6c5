package com.ixlalor.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.widget.button.OPButton;

/**
 * OPButton that uses the app's fileButtonStyle as its default style.
 */
public class FixBugOPButton extends OPButton {

    public FixBugOPButton(Context context, AttributeSet attrs) {
        // Only the XML inflation constructor exists.
        super(context, attrs, R.attr.fileButtonStyle);
    }
}
