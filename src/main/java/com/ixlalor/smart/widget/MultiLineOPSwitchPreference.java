/*
 * A switch preference whose title can wrap onto several lines instead of being cut to one.
 */
package com.ixlalor.smart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.lib.widget.preference.OPSwitchPreference;

public class MultiLineOPSwitchPreference extends OPSwitchPreference {
    public MultiLineOPSwitchPreference(Context context) {
        super(context);
    }

    public MultiLineOPSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLineOPSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiLineOPSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        // The parent's binding runs first, so the single-line setting below is not overwritten by
        // it.
        super.onBindView(view);
        TextView titleText = (TextView) view.findViewById(android.R.id.title);
        // Layouts without a standard title view are left untouched.
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }
}
