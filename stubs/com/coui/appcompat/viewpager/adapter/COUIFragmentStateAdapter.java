package com.coui.appcompat.viewpager.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Stand-in for the com.coui widget kit's COUIFragmentStateAdapter: a FragmentStateAdapter.
 */
public abstract class COUIFragmentStateAdapter extends FragmentStateAdapter {
    public COUIFragmentStateAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public COUIFragmentStateAdapter(Fragment fragment) {
        super(fragment);
    }
}
