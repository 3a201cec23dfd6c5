package com.coui.appcompat.preference;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.preference.PreferenceFragmentCompat;
import com.coui.appcompat.toolbar.COUIToolbar;
import com.google.android.material.appbar.COUIDividerAppBarLayout;

/**
 * Stand-in for the com.coui widget kit's COUIPreferenceWithAppbarFragment: a PreferenceFragmentCompat
 * whose view is an app bar (id appbar_layout, a toolbar titled getTitle()) above the preference list.
 * Screens that have their own toolbar remove the app bar and add their preferences in onCreateView.
 */
public abstract class COUIPreferenceWithAppbarFragment extends PreferenceFragmentCompat {

    /** The title the app bar shows. */
    public abstract String getTitle();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        COUIDividerAppBarLayout appBar = new COUIDividerAppBarLayout(context);
        appBar.setId(couires.R.id.appbar_layout);
        COUIToolbar toolbar = new COUIToolbar(context);
        toolbar.setTitle(getTitle());
        appBar.addView(toolbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(appBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }
}
