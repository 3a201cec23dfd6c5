/*
 * Pages through a list of fragments by showing and hiding them instead of adding and removing
 * them. Within one pager update, instantiateItem and destroyItem queue shows and hides on one
 * shared transaction, and finishUpdate commits that transaction and runs it at once.
 * setPrimaryItem tracks the current page and sets the user-visible hint. instantiateItem applies
 * the same hint, so only the primary fragment is hinted visible.
 */
package com.ixlalor.filemanager.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter extends PagerAdapter {

    public FragmentListPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private final FragmentManager fragmentManager;

    /**
     * Opened by the first instantiateItem or destroyItem of an update, and set back to null once
     * finishUpdate commits it.
     */
    private FragmentTransaction transaction = null;
    private List<Fragment> fragments = new ArrayList<>();
    private Fragment primaryFragment;

    private Fragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * A non-null list is kept by reference, not copied. Null empties, in place, the list currently
     * held.
     */
    public void setFragments(List<Fragment> fragments) {
        if (fragments != null)
            this.fragments = fragments;
        else
            this.fragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.hide((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the committed transaction now, so the shown and hidden fragments are in place
            // before the pager goes on.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Matches by identity. A fragment no longer in the list gets POSITION_NONE, so the pager
        // drops it after setFragments.
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) == object)
                return i;
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // show does not add the fragment, so each listed fragment must already be added to
        // fragmentManager.
        Fragment fragment = getFragment(position);
        transaction.show(fragment);
        fragment.setUserVisibleHint(fragment == primaryFragment);
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (fragments.get(position) != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setUserVisibleHint(false);
            }
            primaryFragment = fragments.get(position);
            primaryFragment.setUserVisibleHint(true);
        }
    }
}
