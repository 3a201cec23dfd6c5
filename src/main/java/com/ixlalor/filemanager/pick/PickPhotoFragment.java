/*
 * Hosts the two photo-picking views, an all-photos grid and a grouped list, as pages of a
 * ViewPager with a tab strip above it. onCreateView builds everything in a fixed order. The views
 * and resources come first, then the child fragments are found or created, then the pager adapter
 * receives them, and last the tabs are bound to the pager. mFragments and mFragmentTitles are
 * parallel lists, so page position n takes its fragment and its tab text from index n of each.
 */
package com.ixlalor.filemanager.pick;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.TabPagerBinder;
import com.ixlalor.filemanager.view.FragmentListPagerAdapter;
import com.ixlalor.filemanager.view.ControlledViewPager;
import com.ixlalor.lib.widget.OPTabLayout;

import java.util.ArrayList;
import java.util.List;

public class PickPhotoFragment extends Fragment {
    private static final String List_FRAGMENT = "picture_list_fragment";
    private static final String GRID_FRAGMENT = "picture_grid_fragment";
    private Context mContext;
    private ControlledViewPager mViewPager;
    private final List<String> mFragmentTitles = new ArrayList<String>();
    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    private OPTabLayout mTabLayout;
    private FragmentListPagerAdapter mPagerAdapter;
    private Resources mResources;
    private PickPhotoGridFragment mGridFragment;
    private PickPhotoListFragment mListFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for initViews, which reads resources from it, so onCreateView depends on onAttach
        // having run first.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parentView = inflater.inflate(R.layout.la_pickfile_picturemanager_fragment,
                null);
        // initViews must run first because initFragments reads mResources to build the tab titles.
        initViews(parentView);
        initFragments();
        // The pager needs the fragment list filled, and the tab binder needs the pager's adapter
        // set, which fixes this order.
        initViewPager();
        initTabLayout();
        return parentView;
    }

    private void initTabLayout() {
        TabPagerBinder.setupWithViewPager(mTabLayout, mViewPager,
                new TabPagerBinder.TabConfigurator() {
                    @Override
                    public void configureTab(int position, OPTabLayout.Tab tab) {
                        // Position 0 reads the grid's title and position 1 the list's, following
                        // the order initFragments added them.
                        tab.setText(mFragmentTitles.get(position));
                    }
                });
    }

    private void initViewPager() {
        mPagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.setFragments(mFragments);
    }

    private void initFragments() {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction transaction = fm
                .beginTransaction();
        mFragments.clear();
        // 添加Grid fragment
        mGridFragment = (PickPhotoGridFragment) fm
                .findFragmentByTag(GRID_FRAGMENT);
        if (mGridFragment == null) {
            mGridFragment = new PickPhotoGridFragment();
            transaction.add(R.id.tab_viewpager, mGridFragment,
                    GRID_FRAGMENT);
        }
        mFragments.add(mGridFragment);
        mFragmentTitles.add(mResources.getString(R.string.tab_all));
        // Both fragments are hidden after being added; which page is visible is left to the pager
        // adapter.
        transaction.hide(mGridFragment);
        
        // 添加list fragment
        mListFragment = (PickPhotoListFragment) fm
                .findFragmentByTag(List_FRAGMENT);
        if (mListFragment == null) {
            mListFragment = new PickPhotoListFragment();
            transaction.add(R.id.tab_viewpager, mListFragment,
                    List_FRAGMENT);
        }
        mFragments.add(mListFragment);
        mFragmentTitles.add(mResources.getString(R.string.tab_group));
        transaction.hide(mListFragment);
        
        // Allows the commit even if state was already saved, so the setup does not throw at that
        // point.
        transaction.commitAllowingStateLoss();
        // Runs the transaction at once, so both fragments are attached before the adapter is given
        // them.
        fm.executePendingTransactions();
    }

    private void initViews(View parentView) {
        mTabLayout = (OPTabLayout) parentView.findViewById(R.id.tabs);
        mViewPager = (ControlledViewPager) parentView.findViewById(R.id.tab_viewpager);
        mResources = mContext.getResources();
    }
}
