/*
 * A SwitchPreference subclass that adds no behavior. All four constructors hand their arguments to
 * the matching platform constructor; the four-argument form also takes a default style resource.
 */
package com.ixlalor.lib.widget.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * The widget kit's a preference row with a switch, on the platform's SwitchPreference.
 */
public class OPSwitchPreference extends SwitchPreference {

    public OPSwitchPreference(Context context) {
        super(context);
    }

    public OPSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OPSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
