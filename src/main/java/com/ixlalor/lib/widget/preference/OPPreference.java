package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The widget kit's a plain preference row, on the platform's Preference.
 */
public class OPPreference extends Preference {

    public OPPreference(Context context) {
        super(context);
    }

    public OPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
