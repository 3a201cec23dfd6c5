package com.coui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

/**
 * Stand-in for the com.coui widget kit's COUIPreferenceCategory: a PreferenceCategory; its header can
 * carry a text at its end (the kit's "composition", here the summary) and answer a click.
 */
public class COUIPreferenceCategory extends PreferenceCategory {
    public COUIPreferenceCategory(Context context) {
        super(context);
    }

    public COUIPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUIPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private View.OnClickListener compositionClickListener;

    /** Called with the header's view when the header is clicked. */
    public void setOnCompositionClickListener(View.OnClickListener listener) {
        compositionClickListener = listener;
        notifyChanged();
    }

    /** The text at the end of the header. */
    public void setCompositionText(CharSequence text) {
        setSummary(text);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnClickListener(compositionClickListener);
        holder.itemView.setClickable(compositionClickListener != null);
    }
}
