package com.coui.appcompat.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Stand-in for the com.coui widget kit's COUISwitchPreference: a SwitchPreferenceCompat.
 */
public class COUISwitchPreference extends SwitchPreferenceCompat {
    public COUISwitchPreference(Context context) {
        super(context);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUISwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Integer barCheckedColor;

    /** The colour of the switch's track while it is on. */
    public void setBarCheckedColor(int color) {
        barCheckedColor = color;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View switchView = holder.findViewById(androidx.preference.R.id.switchWidget);
        if (barCheckedColor != null && switchView instanceof SwitchCompat) {
            int[][] states = {{android.R.attr.state_checked}, {}};
            ((SwitchCompat) switchView).setTrackTintList(
                    new ColorStateList(states, new int[]{barCheckedColor, android.graphics.Color.LTGRAY}));
        }
    }
}
