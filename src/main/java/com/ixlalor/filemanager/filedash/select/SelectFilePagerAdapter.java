/*
 * Pages over fragments held in a list of TabItems. Fragments are never added or removed here;
 * instantiateItem shows one and destroyItem hides it. These operations collect in one transaction,
 * which finishUpdate commits and runs at once. setPrimaryItem tracks the primary fragment, so only
 * that fragment has the user-visible hint set.
 */
package com.ixlalor.filemanager.filedash.select;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SelectFilePagerAdapter extends PagerAdapter {

    private List<TabItem> items = new ArrayList<TabItem>();
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by the first show or hide and closed in finishUpdate, so one pager update
     * produces one commit.
     */
    private FragmentTransaction currentTransaction = null;
    private Fragment primaryFragment;

    public SelectFilePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    private Fragment getFragment(int position) {
        return items.get(position).fragment;
    }

    public void setItems(List<TabItem> newItems) {
        if (newItems != null) {
            // The given list is used as is. A null argument empties the current list instead.
            items = newItems;
        } else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        currentTransaction.hide((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            // Runs the committed show and hide right away instead of at the next frame.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        Fragment f = getFragment(position);
        currentTransaction.show(f);
        // The hint is true only for the fragment already recorded as primary.
        f.setUserVisibleHint(f == primaryFragment);
        return f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page view to the fragment whose root view it is.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the primary fragment and moves the visible hint to it.
        Fragment f = items.get(position).fragment;
        if (f != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setUserVisibleHint(false);
            }
            f.setUserVisibleHint(true);
            primaryFragment = items.get(position).fragment;
        }
    }

}
