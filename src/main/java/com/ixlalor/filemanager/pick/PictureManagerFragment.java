/*
 * Hosts two picture tabs in a LockableViewPager under an OPTabLayout: the "all" grid and the
 * "group" PictureListFragment. onCreateView runs in a fixed order. initViews loads the resources,
 * and setupTabs finds or creates both child fragments by tag and commits them at once.
 * setupAdapter then hands them to the pager, and bindTabTitles labels the tabs from mTabTitles, so
 * it must run after setupTabs.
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
import com.ixlalor.filemanager.view.LockableViewPager;
import com.ixlalor.lib.widget.OPTabLayout;

import java.util.ArrayList;
import java.util.List;

public class PictureManagerFragment extends Fragment {
    /**
     * Tab titles, matched to mTabFragments by index.
     */
    private final List<String> mTabTitles = new ArrayList<>();
    private final List<Fragment> mTabFragments = new ArrayList<>();

    private Context mContext;
    private OPTabLayout mTabLayout;
    private LockableViewPager mViewPager;
    private FragmentListPagerAdapter mPagerAdapter;
    private PictureListFragment mImageListFragment;
    private PictureGridFragment mImageGridFragment;

    private Resources mResources;

    // =================================================
    //                   Initialization
    // =================================================

    private void initViews(View view) {
        mTabLayout = view.findViewById(R.id.tabs);
        mViewPager = view.findViewById(R.id.tab_viewpager);
        mResources = mContext.getResources();
    }

    private void setupTabs() {
        FragmentManager childFM = getChildFragmentManager();
        FragmentTransaction fmt = childFM.beginTransaction();
        // The fragment list is rebuilt on every view creation.
        mTabFragments.clear();
        // add image grid fragment
        mImageGridFragment = (PictureGridFragment) childFM.findFragmentByTag("picture_grid_fragment");
        if (mImageGridFragment == null) {
            mImageGridFragment = new PictureGridFragment();
            fmt.add(R.id.tab_viewpager, mImageGridFragment, "picture_grid_fragment");
        }
        mTabFragments.add(mImageGridFragment);
        mTabTitles.add(mResources.getString(R.string.tab_all));
        // Both fragments start out hidden in the transaction.
        fmt.hide(mImageGridFragment);
        // add image list fragment
        mImageListFragment = (PictureListFragment) childFM.findFragmentByTag("picture_list_fragment");
        if (mImageListFragment == null) {
            mImageListFragment = new PictureListFragment();
            fmt.add(R.id.tab_viewpager, mImageListFragment, "picture_list_fragment");
        }
        mTabFragments.add(mImageListFragment);
        mTabTitles.add(mResources.getString(R.string.tab_group));
        fmt.hide(mImageListFragment);
        // submit
        fmt.commitAllowingStateLoss();
        childFM.executePendingTransactions();
    }

    private void bindTabTitles() {
        TabPagerBinder.setupWithViewPager(mTabLayout, mViewPager, new TabPagerBinder.TabConfigurator() {
            @Override
            public void configureTab(int position, OPTabLayout.Tab tab) {
                // The tab's position indexes the title list filled in setupTabs.
                tab.setText(mTabTitles.get(position));
            }
        });
    }

    private void setupAdapter() {
        // Uses the same child FragmentManager that added the tab fragments.
        mPagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.setFragments(mTabFragments);
    }

    // =================================================
    //                   Lifecycle
    // =================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for reading resources in initViews.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.la_pickfile_picturemanager_fragment, null);
        initViews(view);
        // setupTabs fills the fragment and title lists that setupAdapter and bindTabTitles then
        // read.
        setupTabs();
        setupAdapter();
        bindTabTitles();
        return view;
    }
}
