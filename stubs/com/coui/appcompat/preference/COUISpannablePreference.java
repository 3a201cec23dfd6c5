package com.coui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import androidx.preference.Preference;

/**
 * Stand-in for the com.coui widget kit's COUISpannablePreference: a Preference whose summary may hold spans.
 */
public class COUISpannablePreference extends Preference {
    public COUISpannablePreference(Context context) {
        super(context);
    }

    public COUISpannablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUISpannablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUISpannablePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
