/*
 * Acts as a plain helper rather than a Fragment: it builds a two-page pager holding a browse
 * fragment and a directory fragment, and forwards most public calls to the directory fragment.
 * initAll must run first with the inflated root view. It finds the views, restores the last tab
 * from shared preferences, attaches the fragments, binds pager and tabs, and defers mode-listener
 * registration and intent handling until after layout. Mode changes from the ModeController switch
 * the screen between the normal tab strip and a locked editor bar. The current tab is written back
 * to preferences on save and destroy.
 */
package com.ixlalor.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.filemanager.cache.RootCacheManager;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.directory.DirectoryFragment;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.LocalUtil;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.TabPagerBinder;
import com.ixlalor.filemanager.view.FragmentListPagerAdapter;
import com.ixlalor.filemanager.view.ControlledViewPager;
import com.ixlalor.lib.widget.OPTabLayout;

import java.util.ArrayList;
import java.util.List;

public class ManagerFragment {

    /**
     * Intent actions checked in parseIntent: the document-root browse action and the
     * directory-browse action only switch to the directory tab, while the create-file action also
     * enters CreateFile mode.
     */
    private static final String BROWSE_DOCUMENT_ROOT = "android.provider.action.BROWSE_DOCUMENT_ROOT";
    /**
     * Tags let initFragments find fragments the FragmentManager already holds, so a recreated
     * activity reuses them instead of adding second copies.
     */
    private static final String BROWSE_FRAGMENT_TAG = "browse_fragment";
    private static final String DIRECTORY_FRAGMENT_TAG = "directory_fragment";
    private static final String ONEPLUS_FILEMANAGER = "android.intent.action.ONEPLUS_BROWSER_DIR";
    private static final String ONNEPLUS_CREATE_FILE = "android.intent.action.ONEPLUS_CREATE_FILE";

    /**
     * Page positions in the pager; they match the order in which initFragments fills mFragments
     * and mFragmentTitles.
     */
    public static final int BROWSE_FRAGMENT_INDEX = 0;
    public static final int DIRECTORY_FRAGMENT_INDEX = 1;
    private final Context mContext;
    private final Intent mIntent;
    private final Resources mResources;

    private DirectoryHistory mPathController;

    private BrowseFragment mBrowseFragment;
    private DirectoryFragment mDirectoryFragment;

    /**
     * Starts at the browse tab but is overwritten by the saved preference in initData before
     * initTabLayout selects the page.
     */
    private int mCurrentIndex = BROWSE_FRAGMENT_INDEX;
    private TextView mEditorTitle;
    private OPTabLayout mTabLayout;
    private ControlledViewPager mViewPager;
    private FragmentListPagerAdapter mPagerAdapter;
    /**
     * Parallel lists indexed by page position; both are cleared and refilled together in
     * initFragments, and the titles feed the tab labels.
     */
    private final List<String> mFragmentTitles = new ArrayList<>();
    private final List<Fragment> mFragments = new ArrayList<>();

    private ViewGroup mEditorContainer;

    private ModeController mModeController;

    private ActionCallback mUpdateActionBarListener;

    /**
     * Only stores collaborators; no view or fragment work happens until initAll is called with the
     * inflated root view.
     */
    public ManagerFragment(Context context, Intent intent, ModeController modeController, DirectoryHistory pathController, ActionCallback updateActionBarListener) {
        mModeController = modeController;
        mPathController = pathController;
        mUpdateActionBarListener = updateActionBarListener;
        mContext = context;
        mIntent = intent;
        mResources = mContext.getResources();
    }

    /**
     * Order matters: views must be found before anything uses them, the saved index must be read
     * before initTabLayout selects it, and the pager adapter needs the filled fragment list.
     */
    public void initAll(View rootView) {
        initViews(rootView);
        initData();
        initFragments();
        initViewPager();
        initTabLayout();
        lazyLoading(rootView);
    }

    private void initTabLayout() {
        TabPagerBinder.setupWithViewPager(mTabLayout, mViewPager, new TabPagerBinder.TabConfigurator() {
            @Override
            public void configureTab(int position, OPTabLayout.Tab tab) {
                tab.setText(mFragmentTitles.get(position));
            }
        });
        // Applies the index read by initData, so the screen reopens on the tab last stored by
        // markTabIndex.
        mViewPager.setCurrentItem(mCurrentIndex);
    }

    private void lazyLoading(View rootView) {
        // defer listener setup and intent handling until the view has been laid out
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // The context is cast to FragmentActivity; if that activity is destroyed or
                // finishing by the time the posted task runs, listener registration and intent
                // handling are skipped.
                FragmentActivity activity = (FragmentActivity) mContext;
                if (activity == null || activity.isDestroyed()
                        || activity.isFinishing()) {
                    return;
                }
                setupListener();

                // When called from here, the mode listener is already registered, so any setMode
                // call made while parsing reaches changedMode and updates the editor bar.
                if (mIntent != null) {
                    parseIntent(mIntent);
                    parseNewIntent(mIntent);
                }
            }
        });
    }

    private void setupListener() {

        //listen for mode change
        mModeController.addListener(
                new MyModeChangedListener(this));
    }

    public void initViews(View rootView) {
        mTabLayout = (OPTabLayout) rootView.findViewById(R.id.tabs);
        mViewPager = (ControlledViewPager) rootView.findViewById(R.id.tab_viewpager);
        mEditorTitle = (TextView) rootView.findViewById(R.id.editor_title);
        mEditorContainer = (ViewGroup) rootView.findViewById(R.id.editor_container);
    }

    private void initData() {
        mCurrentIndex = SharePreferenceUtil.readTabPreference(mContext);
    }

    /**
     * Reuses fragments found by tag or adds new ones to the pager container, then hides both in
     * the same transaction. commitAllowingStateLoss avoids the exception a plain commit throws
     * after state is saved. executePendingTransactions applies the adds before initViewPager hands
     * the list to the adapter.
     */
    private void initFragments() {
        FragmentActivity activity = (FragmentActivity) mContext;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mFragmentTitles.clear();
        mFragments.clear();

        mBrowseFragment = (BrowseFragment) fm.
                findFragmentByTag(BROWSE_FRAGMENT_TAG);
        if (mBrowseFragment == null) {
            mBrowseFragment = new BrowseFragment();
            ft.add(R.id.tab_viewpager, mBrowseFragment, BROWSE_FRAGMENT_TAG);
        }
        mFragments.add(mBrowseFragment);
        mFragmentTitles.add(mResources.getString(R.string.tab_browse));
        ft.hide(mBrowseFragment);

        mDirectoryFragment = (DirectoryFragment) fm.
                findFragmentByTag(DIRECTORY_FRAGMENT_TAG);
        if (mDirectoryFragment == null) {
            mDirectoryFragment = new DirectoryFragment();
            ft.add(R.id.tab_viewpager, mDirectoryFragment, DIRECTORY_FRAGMENT_TAG);
        }
        // Called whether the fragment was found or created, so a reused instance also receives
        // this object's controllers.
        mDirectoryFragment.setStorageDependencies(mModeController, mPathController, mUpdateActionBarListener);
        mFragments.add(mDirectoryFragment);
        mFragmentTitles.add(mResources.getString(R.string.tab_directory));
        ft.hide(mDirectoryFragment);

        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    private void initViewPager() {
        FragmentActivity activity = (FragmentActivity) mContext;
        mPagerAdapter = new FragmentListPagerAdapter(activity.getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.setFragments(mFragments);

        // Every page change asks the action bar callback to refresh, so menu items can follow the
        // visible tab.
        mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
    }

    public void onDestroy() {
        markTabIndex();
    }

    public void onSaveInstanceState(Bundle outState) {
        markTabIndex();
    }

    /**
     * Saves the pager's current position, which initData reads back on the next initAll; called
     * from both onDestroy and onSaveInstanceState.
     */
    private void markTabIndex() {
        SharePreferenceUtil.writeTabPreference(mContext, mViewPager.getCurrentItem());
    }

    /**
     * Modes fall into two groups: Editor, Copy, Crop, UnZip, MoveSafe and CreateFile show the
     * editor bar, and any other mode restores the tabs. For example Copy runs entryMode and then
     * sets the select-directory title, while Editor runs entryMode only and leaves the title to
     * updateEditorTitle.
     */
    private void changedMode(ModeController.Mode newMode) {

        // The action bar is refreshed on every mode change, before the views are switched.
        if (mUpdateActionBarListener != null) {
            mUpdateActionBarListener.onAction();
        }

        if (newMode != ModeController.Mode.Editor
                && newMode != ModeController.Mode.Copy
                && newMode != ModeController.Mode.Crop
                && newMode != ModeController.Mode.UnZip
                && newMode != ModeController.Mode.MoveSafe
                && newMode != ModeController.Mode.CreateFile) {
            exitMode();
        }

        // enter mode
        if (newMode == ModeController.Mode.Editor
                || newMode == ModeController.Mode.Copy
                || newMode == ModeController.Mode.CreateFile
                || newMode == ModeController.Mode.Crop
                || newMode == ModeController.Mode.UnZip
                || newMode == ModeController.Mode.MoveSafe) {
            entryMode();
            if (newMode == ModeController.Mode.Copy
                    || newMode == ModeController.Mode.Crop
                    || newMode == ModeController.Mode.CreateFile
                    || newMode == ModeController.Mode.UnZip
                    || newMode == ModeController.Mode.MoveSafe) {
                entrySelectPathMode();
            }
        }
    }

    private void entrySelectPathMode() {
        mEditorTitle.setText(R.string.please_select_directory);
    }

    private void entryMode() {
        // Paging is locked while the editor container replaces the tab strip, so the user stays on
        // the current tab until exitMode unlocks it.
        mViewPager.setCanSlip(false);
        mEditorContainer.setVisibility(View.VISIBLE);
        mTabLayout.setVisibility(View.GONE);
    }

    private void exitMode() {
        mViewPager.setCanSlip(true);
        mEditorContainer.setVisibility(View.GONE);
        mTabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Zero shows the select-file prompt. Otherwise the count fills the selected-files format
     * string, e.g. 3 becomes the text "3", and LocalUtil.getFormatString receives both the
     * formatted text and the number.
     */
    public void updateEditorTitle(int selectedNum) {
        if (selectedNum == 0) {
            mEditorTitle.setText(mResources.getString(R.string.please_select_file));
        } else {
            String value = String.format(mResources.getString(R.string.selected_files), "" + selectedNum);
            mEditorTitle.setText(LocalUtil.getFormatString(value, selectedNum));
        }
    }

    public void updateDirectoryView() {
        mDirectoryFragment.notifyDataChanged();
    }

    public void refreshNow() {
        mDirectoryFragment.refreshList();
    }

    public void selectAll() {
        mDirectoryFragment.toggleView();
    }

    /**
     * Reads the pager directly; mCurrentIndex is only set from preferences in initData and does
     * not track later swipes.
     */
    public boolean isBrowseFragment() {
        return mViewPager.getCurrentItem() == BROWSE_FRAGMENT_INDEX;
    }

    public boolean isInDirectory() {
        return mDirectoryFragment.isListVisible();
    }

    private void updateDirectoryVisible(boolean visible) {
        mDirectoryFragment.setRootsVisible(visible);
    }

    private void switchDirectoryTab() {
        mViewPager.setCurrentItem(DIRECTORY_FRAGMENT_INDEX);
    }

    public void performSortByMode(SortOrder fileSortMode) {
        mDirectoryFragment.applyOption(fileSortMode);
    }

    public void refreshCache(String updatePath) {
        mDirectoryFragment.setPath(updatePath);
    }

    public void refreshDeletedCache() {
        mDirectoryFragment.clearSelection();
    }

    public void refreshReNamedCache(String filePath) {
        mDirectoryFragment.highlightPath(filePath);
    }

    public void markPosition() {
        mDirectoryFragment.startRefresh();
    }

    /**
     * Both tabs are asked to reload: the browse tab schedules its reload and the directory tab is
     * reset.
     */
    public void refreshFilesLater() {
        mBrowseFragment.scheduleReload();
        mDirectoryFragment.reset();
    }

    public boolean isSelectAll() {
        return mDirectoryFragment.isActionModeActive();
    }

    /**
     * The listener is static and reaches this object only through the base class owner. Mode
     * changes are dropped once isReferentAlive() returns false.
     */
    private static class MyModeChangedListener extends ModeController.WeakModeListener<ManagerFragment> {

        public MyModeChangedListener(ManagerFragment owner) {
            super(owner);
        }

        @Override
        public void onModeChanged(ModeController.Mode newMode) {
            if (!isReferentAlive()) {
                return;
            }

            ManagerFragment owner = getReferent();
            owner.changedMode(newMode);
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mUpdateActionBarListener.onAction();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public void parseIntent(Intent intent) {
        // A missing "type" extra defaults to 0, which means no directory handling from the extra;
        // any nonzero value forces the directory tab.
        int type = intent.getIntExtra("type", 0);
        if (ONEPLUS_FILEMANAGER.equals(intent.getAction()) || BROWSE_DOCUMENT_ROOT.equals(intent.getAction())
                || type != 0) {
            switchDirectoryTab();
        }
        // Create-file requests show the roots, switch to the directory tab, enter CreateFile mode
        // and open the fixed Download path under primary storage.
        if (ONNEPLUS_CREATE_FILE.equals(intent.getAction())) {
            updateDirectoryVisible(true);
            switchDirectoryTab();
            mModeController.setMode(ModeController.Mode.CreateFile);
            mDirectoryFragment.navigateToStoragePath("/storage/emulated/0/Download");
        }
    }

    public void parseNewIntent(Intent intent) {
        String path = intent.getStringExtra("file_path");
        int type = intent.getIntExtra("type", 0);
        // Only intents with a nonzero "type" are handled; the target directory comes from the
        // "file_path" extra.
        if (type != 0) {
            mDirectoryFragment.navigateToStoragePath(path);
            boolean unzipNow = intent.getBooleanExtra("unzip_now", false);
            int mode =  intent.getIntExtra("mode", 0);

            // Sums the cached roots over every authority in DocumentProviderUtil.sAuthoritys. Only
            // when that total is above one do the mode branches call
            // updateDirectoryVisible(false); with a single root, visibility is left unchanged.
            int size = 0;
            for(String authority:DocumentProviderUtil.sAuthoritys) {
                size += RootCacheManager.getInstance().getRootsByAuthority(authority).size();
            }

            // The "mode" extra maps 4 to Copy, 5 to Crop, 6 to UnZip and 7 to MoveSafe; any other
            // value, including the default 0, shows the roots without changing mode. For example,
            // mode 6 with two roots and unzip_now false calls updateDirectoryVisible(false), but
            // with unzip_now true it does not.
            if ((mode == 4)) {
                mModeController.setMode(ModeController.Mode.Copy);
                if (size > 1) {
                    updateDirectoryVisible(false);
                }
            } else if (mode == 5) {
                mModeController.setMode(ModeController.Mode.Crop);
                if (size > 1) {
                    updateDirectoryVisible(false);
                }
            } else if (mode == 6) {
                mModeController.setMode(ModeController.Mode.UnZip);
                if (size > 1 && !unzipNow) {
                    updateDirectoryVisible(false);
                }
            } else if (mode == 7) {
                mModeController.setMode(ModeController.Mode.MoveSafe);
                if (size > 1) {
                    updateDirectoryVisible(false);
                }
            } else {
                updateDirectoryVisible(true);
            }
        }
    }

    public void setLoadEnable(boolean loadEnable) {
        mDirectoryFragment.setSelectionMode(loadEnable);
    }

    public boolean isRootPath() {
        return mDirectoryFragment.hasNoRoot();
    }

    /**
     * Passes the changed authority to both tabs so each reloads its own view of the storage roots.
     */
    public void refreshRoots(String authority) {
        mBrowseFragment.onExternalStorageChanged(authority);
        mDirectoryFragment.reloadRoot(authority);
    }

    public void backToParentPath() {
        mDirectoryFragment.refreshPath();
    }

    public void backToRootView() {
        updateDirectoryVisible(false);
    }

    public boolean inGoogleYun() {
        return mDirectoryFragment.isSearching();
    }

    public boolean hasMoreOneStack() {
        return mDirectoryFragment.canNavigateBack();
    }
}
