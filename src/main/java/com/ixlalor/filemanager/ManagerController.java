/*
 * Runs the main screen of the file manager. It owns a bottom navigation bar and several fragments
 * that share one container, and it switches which fragment is visible while animating the bar in
 * and out. onViewCreated must run first: it finds the layout and the bar, adds the fragments or
 * reuses them by tag, restores the saved tab, and posts intent handling until later. Tab changes
 * all go through selectNavItem, which updates currentNavItem and currentFragment, ends and starts
 * the analytics stay timers, and moves the container's bottom edge. Mode changes from the
 * ModeController come back through a listener into handleAction, which hides the bar for
 * directory-picking modes.
 */
package com.ixlalor.filemanager;

import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.filemanager.monitor.TitleHolder;
import com.ixlalor.filemanager.directory.DirectoryFragment;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.share.ShareFragment;
import com.ixlalor.filemanager.storagedetail.StorageDetailFragment;
import com.ixlalor.filemanager.storagedetail.StorageDetailView;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.util.AnalyticsTracker;
import com.ixlalor.filemanager.util.DeviceChecker;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.smart.ui.util.SystemInfoUtils;
import app.data.ProposalFragment;
import ui.util.AnimationInterpolators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;

import android.support.design.widget.BottomNavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The StorageDetailView methods only forward to the proposal fragment, and they do nothing when
 * that fragment was never created.
 */
public class ManagerController implements StorageDetailView {

    /**
     * Reaches the controller only through the WeakModeListener referent and checks isReferentAlive
     * before each call, so a mode change that arrives when no referent is alive is dropped instead
     * of reaching handleAction.
     */
    private static class ControllerCallback
            extends ModeController.WeakModeListener<ManagerController> {
        public ControllerCallback(ManagerController referent) {
            super(referent);
        }

        @Override
        public void onModeChanged(Mode mode) {
            if (isReferentAlive()) getReferent().handleAction(mode);
        }
    }

    /**
     * Positions of items in the inflated bottom menu, passed to getItem to set the checked item.
     * They depend on the order in the menu resource, so reordering that menu changes which item
     * gets checked. The space item is looked up by id instead.
     */
    private static final int NAVIGATION_CATEGORY_INDEX = 0;

    private static final int NAVIGATION_STORAGE_INDEX = 1;

    private static final int NAVIGATION_CLOUD_INDEX = 2;

    private static final int NAVIGATION_APP_INDEX = 3;

    /**
     * Tab chosen when the bar is first set up. It defaults to home and is replaced by the id saved
     * under "save_index" when state is restored.
     */
    private int selectedNavItem = R.id.navigation_home;

    /**
     * Menu id of the tab now shown. It starts at 0, which no resource id uses, so the first
     * selectNavItem call is never skipped as a repeat and the timer-ending switch falls to its
     * default branch.
     */
    private int currentNavItem = 0;

    private final Activity activity;


    private final Resources resources;

    private BrowseFragment browseFragment;

    private DirectoryFragment directoryFragment;

    /**
     * Fragment now in view. Each show*Tab method hides it in the same transaction that shows the
     * next one, so the swap happens in a single commit.
     */
    private Fragment currentFragment;

    private ShareFragment shareFragment;

    private ProposalFragment proposalFragment;

    private StorageDetailFragment storageFragment;

    private BottomNavigationView bottomNavigation;

    private ConstraintLayout mainLayout;

    private ModeController actionHost;

    private DirectoryHistory storageHost;

    private ActionCallback actionBus;

    private TitleHolder titleHost;

    private final Intent launchIntent;

    /**
     * Animation now running on the bar, or null once it ends. Each new show or hide cancels it
     * first, so two translations never run at the same time.
     */
    private ViewPropertyAnimator bottomNavAnimator;

    /**
     * Only stores collaborators; no views or fragments exist until onViewCreated. The action
     * callback also serves as the title holder when it implements TitleHolder. Otherwise titleHost
     * stays null and setSelectDirectoryTitle does nothing.
     */
    public ManagerController(Activity activity,Intent launchIntent,ModeController modeController,DirectoryHistory scheduler,ActionCallback actionCallback) {
        this.actionHost = modeController;
        this.storageHost = scheduler;
        this.actionBus = actionCallback;
        if (actionCallback instanceof TitleHolder) {
            this.titleHost = (TitleHolder) actionCallback;
        }
        this.activity = activity;
        this.launchIntent = launchIntent;
        this.resources = activity.getResources();
    }

    /**
     * 显示底部导航
     */
    private void showBottomNavigation() {
        animateShowBottomNav();
    }

    /**
     * Looks up each fragment by tag before creating it, so after the activity is recreated the
     * instances the fragment manager restored are reused and no duplicates pile up in the
     * container. New fragments are added hidden, so only selectNavItem decides which one shows.
     * The share and proposal fragments are created only when their device or model checks pass;
     * otherwise their fields stay null, and later code checks for that.
     */
    private void initFragments() {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        // Directory Fragment - Already initialized, do not create it again
        directoryFragment = (DirectoryFragment) fragmentManager.findFragmentByTag("directory_fragment");
        if (directoryFragment == null) {
            directoryFragment = new DirectoryFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, directoryFragment, "directory_fragment")
                    .hide(directoryFragment)
                    .commit();
        }

        // Storage Detail Fragment - Already initialized, do not create it again
        storageFragment =
                (StorageDetailFragment) fragmentManager.findFragmentByTag("storage_fragment");
        if (storageFragment == null) {
            storageFragment = new StorageDetailFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, storageFragment, "storage_fragment")
                    .hide(storageFragment)
                    .commit();
        }

        // Browse Fragment - Already initialized, do not create it again
        browseFragment = (BrowseFragment) fragmentManager.findFragmentByTag("browse_fragment");
        if (browseFragment == null) {
            browseFragment = BrowseFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, browseFragment, "browse_fragment")
                    .hide(browseFragment)
                    .commit();
        }

        // Normal initialization for fragments that need it
        directoryFragment.setFullScreen(false);
        // Runs whether the fragment was found or newly created, so a reused instance also gets
        // this controller's mode controller, history and callback.
        directoryFragment.setStorageDependencies(actionHost, storageHost, actionBus);

        // Share Fragment - Already initialized, do not create it again
        if (DeviceChecker.isSupportedDevice()) {
            shareFragment = (ShareFragment) fragmentManager.findFragmentByTag("share_fragment");
            if (shareFragment == null) {
                shareFragment = new ShareFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, shareFragment, "share_fragment")
                        .hide(shareFragment)
                        .commit();
            }
        }

        // Setup for special model - Already initialized, do not create it again
        if (SystemInfoUtils.isSpecialModel(activity)) {
            proposalFragment = (ProposalFragment) fragmentManager.findFragmentByTag("proposal_fragment");
            if (proposalFragment == null) {
                proposalFragment = new ProposalFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, proposalFragment, "proposal_fragment")
                        .hide(proposalFragment)
                        .commit();
            }
        }
    }

    /**
     * Called only from the posted block in processIntentAfterLayout, so handleAction receives mode
     * changes only after the bar has been laid out and has a real height.
     */
    private void registerCallback() {
        actionHost.addListener(new ControllerCallback(this));
    }

    private void selectStorageTab() {
        selectNavItem(R.id.navigation_storage);
    }

    /**
     * Example: going from home to storage, the category stay timer ends and currentNavItem becomes
     * navigation_storage. The container is then stretched to the parent's bottom, the directory
     * fragment is shown, and the storage stay timer starts. Choosing the tab already shown returns
     * at once, and nothing changes while the activity is finishing or destroyed.
     */
    private void selectNavItem(int id) {
        if (currentNavItem == id) {
            return;
        }
        FragmentManager fragmentManager;
        // Checked before any state changes, so currentNavItem is not moved to a tab whose
        // transaction could never run.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        else fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        // Update tab view statistics
        switch (currentNavItem) {
            case R.id.navigation_home:
                AnalyticsTracker.endCategoryStay();
                break;
            case R.id.navigation_proposal:
                AnalyticsTracker.endSuggestionStay();
                break;
            case R.id.navigation_share:
                AnalyticsTracker.endCategoryDashStay();
                break;
            case R.id.navigation_storage:
                AnalyticsTracker.endStorageStay();
                break;
            default:
                break;
        }
        // Set even for an id that matches no case below. In that case nothing is shown and the
        // previous fragment stays visible.
        currentNavItem = id;

        // Only the storage tab lets the container reach the parent's bottom. Every other tab ends
        // the container at the top of the bar.
        switch (id) {
            case R.id.navigation_home:
                updateLayoutConstraint(true);
                showHomeTab(fragmentManager);
                AnalyticsTracker.startCategoryStay();
                break;
            case R.id.navigation_storage:
                updateLayoutConstraint(false);
                showDirectoryTab(fragmentManager);
                AnalyticsTracker.startStorageStay();
                break;
            case R.id.navigation_share:
                updateLayoutConstraint(true);
                showShareTab(fragmentManager);
                AnalyticsTracker.startCategoryDashStay();
                break;
            case R.id.navigation_proposal:
                updateLayoutConstraint(true);
                showProposalTab(fragmentManager);
                AnalyticsTracker.startSuggestionStay();
                break;
            case R.id.navigation_space:
                updateLayoutConstraint(true);
                showStorageDetailTab(fragmentManager);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the previous fragment and shows browseFragment in one transaction using the bar's
     * enter and exit animations. commitAllowingStateLoss lets a switch made after state saving go
     * through instead of throwing, at the cost of that change not being in the saved state. The
     * matching menu item is then checked, so the bar also follows switches made from code rather
     * than taps.
     */
    private void showHomeTab(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.oneplus_control_bottom_navigation_anim_in,
                R.anim.oneplus_control_bottom_navigation_anim_out);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        transaction.show(browseFragment);
        transaction.commitAllowingStateLoss();
        currentFragment = browseFragment;
        bottomNavigation.getMenu().getItem(NAVIGATION_CATEGORY_INDEX).setChecked(true);
    }

    /**
     * Slides the bar down by its own height over 225 ms, after stopping any running animation so
     * the new one starts from wherever the old one stopped. getHeight is read at call time; mode
     * changes only arrive after the posted registerCallback, when layout has given the bar a
     * height.
     */
    protected void animateHideBottomNav() {
        final ViewPropertyAnimator animator = bottomNavAnimator;
        if (animator != null) {
            animator.cancel();
            bottomNavigation.clearAnimation();
        }
        animateTranslation(bottomNavigation, bottomNavigation.getHeight(),
                225, AnimationInterpolators.HIDE_INTERPOLATOR);
    }

    /**
     * Moves the bar back to translation 0 with the show interpolator, again stopping any running
     * animation first.
     */
    protected void animateShowBottomNav() {
        final ViewPropertyAnimator animator = bottomNavAnimator;
        if (animator != null) {
            animator.cancel();
            bottomNavigation.clearAnimation();
        }
        animateTranslation(bottomNavigation, 0, 225, AnimationInterpolators.SHOW_INTERPOLATOR);
    }

    /**
     * Makes the view visible first, so a show after the view was hidden still appears. It then
     * starts the animator and keeps it in bottomNavAnimator; the end listener clears that field,
     * so a later call only cancels an animation that is still running.
     */
    private void animateTranslation(View target, int translationY, long duration, TimeInterpolator interpolator){
        target.setVisibility(View.VISIBLE);
        bottomNavAnimator = target.animate()
                .translationY(translationY)
                .setInterpolator(interpolator)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomNavAnimator = null;
                    }
                });
    }

    /**
     * Runs on every mode change. It notifies actionBus first, then hides the bar for Editor, Copy,
     * Crop, UnZip, MoveSafe and CreateFile and shows it for any other mode. Five of those six also
     * set the select-directory title. Editor hides the bar but leaves the title alone.
     */
    private void handleAction(Mode mode) {
        if (actionBus != null) {
            actionBus.onAction();
        }
        if ((mode == Mode.Editor) || (mode == Mode.Copy) || (mode == Mode.Crop)
                || (mode == Mode.UnZip) || (mode == Mode.MoveSafe) || (mode == Mode.CreateFile)) {
            hideBottomNavigation();
            if ((mode == Mode.Copy || mode == Mode.Crop || mode == Mode.CreateFile
                    || mode == Mode.UnZip || mode == Mode.MoveSafe)) {
                setSelectDirectoryTitle();
            }
        } else {
            showBottomNavigation();
        }
    }

    /**
     * Picks the menu resource by the model check, then makes exactly one of the share and space
     * items visible depending on device support. The saved tab, or home when none was saved, is
     * selected before the listener is installed, so this first selection does not call
     * actionBus.onAction.
     */
    private void setupBottomNav(Bundle savedInstanceState) {
        if (SystemInfoUtils.isSpecialModel(activity)) {
            bottomNavigation.inflateMenu(R.menu.navigation_proposal);
        } else {
            bottomNavigation.inflateMenu(R.menu.navigation);
        }
        if (DeviceChecker.isSupportedDevice()) {
            bottomNavigation.getMenu().findItem(R.id.navigation_share).setVisible(true);
            bottomNavigation.getMenu().findItem(R.id.navigation_space).setVisible(false);
        } else {
            bottomNavigation.getMenu().findItem(R.id.navigation_share).setVisible(false);
            bottomNavigation.getMenu().findItem(R.id.navigation_space).setVisible(true);
        }
        // restore
        if (savedInstanceState != null) {
            // The key matches the one saveState writes from the bar's selected id; when the key is
            // missing, the home tab is used.
            selectedNavItem = savedInstanceState.getInt("save_index", R.id.navigation_home);
        }
        selectNavItem(selectedNavItem);
        // Each tap switches the tab, then notifies actionBus. Returning true tells the bar to show
        // the tapped item as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            selectNavItem(item.getItemId());
            actionBus.onAction();
            return true;
        });
    }

    /**
     * Works like showHomeTab, but only when the proposal fragment exists. If it is null, the
     * transaction is never committed, so the hide of the current fragment is dropped as well and
     * the screen stays as it was.
     */
    private void showProposalTab(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.oneplus_control_bottom_navigation_anim_in,
                R.anim.oneplus_control_bottom_navigation_anim_out);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (proposalFragment != null) {
            transaction.show(proposalFragment);
            transaction.commitAllowingStateLoss();
            currentFragment = proposalFragment;
            bottomNavigation.getMenu().getItem(NAVIGATION_APP_INDEX).setChecked(true);
        }
    }

    /**
     * Copies the main layout's current constraints into a new set, reconnects only the container's
     * bottom edge, and applies the set back. When true, the container ends at the top of the bar;
     * when false, it runs to the parent's bottom.
     */
    private void updateLayoutConstraint(boolean navVisible) {
        ConstraintSet navConstraintSet = new ConstraintSet();
        navConstraintSet.clone(mainLayout);
        if (navVisible) {
            navConstraintSet.connect(R.id.fragment_container, ConstraintSet.BOTTOM,
                    R.id.navigation, ConstraintSet.TOP);
        } else {
            navConstraintSet.connect(R.id.fragment_container, ConstraintSet.BOTTOM,
                    ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.BOTTOM);
        }
        navConstraintSet.applyTo(mainLayout);
    }

    /**
     * Same pattern as showProposalTab for the share fragment, which exists only on supported
     * devices. It checks the item at NAVIGATION_CLOUD_INDEX.
     */
    private void showShareTab(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.oneplus_control_bottom_navigation_anim_in,
                R.anim.oneplus_control_bottom_navigation_anim_out);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (shareFragment != null) {
            transaction.show(shareFragment);
            transaction.commitAllowingStateLoss();
            currentFragment = shareFragment;
            bottomNavigation.getMenu().getItem(NAVIGATION_CLOUD_INDEX).setChecked(true);
        }
    }

    /**
     * Posts to the view, so listener registration and intent handling run on a later main-thread
     * pass instead of inside onViewCreated. The launch intent is passed to both handleIntent and
     * handleFileOperationIntent.
     */
    private void processIntentAfterLayout(View mainView) {
        mainView.post(() -> {
            FragmentActivity activity = (FragmentActivity) this.activity;
            // Checked again inside the posted block, because the activity can start finishing
            // between posting and running.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
            registerCallback();
            if (launchIntent != null) {
                handleIntent(launchIntent);
                handleFileOperationIntent(launchIntent);
            }
        });
    }

    private void setDirectoryVisible(boolean show) {
        directoryFragment.setRootsVisible(show);
    }

    /**
     * Acts only when the URI path is exactly /browse. The page parameter, compared without regard
     * to case, picks the tab. Example: page=storage with directory=/sdcard/Download opens that
     * folder if it exists as a directory, while a missing or non-directory value just selects the
     * storage tab. An unknown or absent page value does nothing.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        Logger.logDebugTagged("ManagerFragment", "uri = " + uri.toString());
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if ("/browse".equals(path)) {
            final String name_page = "page";
            String value = uri.getQueryParameter(name_page);
            if ("category".equalsIgnoreCase(value)) {
                selectNavItem(R.id.navigation_home);
                return;
            } else if ("storage".equalsIgnoreCase(value)) {
                final String name_directory = "directory";
                String directoryPath = uri.getQueryParameter(name_directory);
                if (TextUtils.isEmpty(directoryPath)) {
                    selectNavItem(R.id.navigation_storage);
                    return;
                }
                File file = new File(directoryPath);
                if (file.exists() && file.isDirectory()) {
                    openDirectory(directoryPath);
                } else {
                    selectNavItem(R.id.navigation_storage);
                }
            } else if ("filedash".equalsIgnoreCase(value)) {
                selectNavItem(R.id.navigation_share);
                return;
            } else if ("clean".equalsIgnoreCase(value)) {
                selectNavItem(R.id.navigation_proposal);
                return;
            }
        }
    }

    /**
     * Same pattern for the directory fragment, checking the item at NAVIGATION_STORAGE_INDEX. It
     * is the only show method reached through the storage tab, whose container runs to the
     * parent's bottom.
     */
    private void showDirectoryTab(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.oneplus_control_bottom_navigation_anim_in,
                R.anim.oneplus_control_bottom_navigation_anim_out);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (directoryFragment != null) {
            transaction.show(directoryFragment);
            transaction.commitAllowingStateLoss();
            currentFragment = directoryFragment;
            bottomNavigation.getMenu().getItem(NAVIGATION_STORAGE_INDEX).setChecked(true);
        }
    }

    /**
     * Checks the path itself, so callers need not. For an existing directory it turns the roots
     * on, switches to storage, navigates there, then resets browse state. An empty path or a
     * missing directory is ignored.
     */
    private void openDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                setDirectoryVisible(true);
                selectStorageTab();
                directoryFragment.navigateToStoragePath(path);
                resetBrowseState();
            }
        }
    }

    /**
     * Same pattern for the storage detail fragment, but the space item is checked by id rather
     * than by position.
     */
    private void showStorageDetailTab(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.oneplus_control_bottom_navigation_anim_in,
                R.anim.oneplus_control_bottom_navigation_anim_out);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (storageFragment != null) {
            transaction.show(storageFragment);
            transaction.commitAllowingStateLoss();
            currentFragment = storageFragment;
            bottomNavigation.getMenu().findItem(R.id.navigation_space).setChecked(true);
        }
    }

    private void hideBottomNavigation() {
        animateHideBottomNav();
    }

    /**
     * Does nothing when the action callback passed to the constructor was not a TitleHolder.
     */
    private void setSelectDirectoryTitle() {
        if (titleHost != null) {
            titleHost.setTitle(resources.getString(R.string.please_select_directory));
        }
    }

    /**
     * Forwards only when the proposal fragment was created in initFragments; before that, or on
     * models without it, the call does nothing.
     */
    @Override
    public void bindViews(View view) {
        if (proposalFragment != null) {
            proposalFragment.bindViews(view);
        }
    }

    /**
     * Order matters: views must exist before the menu is inflated, fragments must exist before
     * selectNavItem shows one, and intent handling is posted last so it runs after all of these.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // init views
        initViews(view);
        initFragments();
        setupBottomNav(savedInstanceState);
        processIntentAfterLayout(view);
    }

    /**
     * Must run before setupBottomNav and selectNavItem, which use both views found here.
     */
    public void initViews(View view) {
        Logger.logDebugIfEnabled("ManagerFragment", "initViewsBefore");
        mainLayout = view.findViewById(R.id.main_layout);
        bottomNavigation = view.findViewById(R.id.navigation);
        bottomNavigation.setLabelVisibilityMode(activity.isInMultiWindowMode() ? 2 : 1);
    }

    @Override
    public void setupClickListeners() {
        if (proposalFragment != null) {
            proposalFragment.setupClickListeners();
        }
    }

    public void refreshDirectory() {
        directoryFragment.refreshPath();
    }

    public void applyFilter(SortOrder sortOrder) {
        directoryFragment.applyOption(sortOrder);
    }

    /**
     * The checks are separate ifs, so one intent can trigger several of them. A create-file intent
     * turns the roots on, selects storage, sets CreateFile mode and opens Downloads, using
     * documents or storage navigation depending on the create_contact_vcf extra; the deep link is
     * still examined afterwards. Any nonzero "type" extra also selects storage. When this runs
     * after registerCallback, the CreateFile mode reaches handleAction, which hides the bar and
     * sets the title.
     */
    public void handleIntent(Intent intent) {
        final int type = intent.getIntExtra("type", 0);
        if ("oneplus.intent.action.ONEPLUS_BROWSER_DIR".equals(intent.getAction())
                || "android.provider.action.BROWSE_DOCUMENT_ROOT".equals(intent.getAction())
                || type != 0) {
            selectStorageTab();
        }
        if ("oneplus.intent.action.ONEPLUS_CREATE_FILE".equals(intent.getAction())) {
            setDirectoryVisible(true);
            selectStorageTab();
            actionHost.setMode(Mode.CreateFile);
            if (intent.getBooleanExtra("create_contact_vcf", false)) {
                directoryFragment.navigateToDocumentsPath(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
            } else {
                directoryFragment.navigateToStoragePath(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
            }
            resetBrowseState();
        }
        if ("com.ixlalor.filemanager.action.SMART_CLEAN".equals(intent.getAction())) {
            selectNavItem(R.id.navigation_proposal);
        }
        handleDeepLink(intent);
    }

    /**
     * Writes the bar's selected id under the key setupBottomNav reads back. A null bundle is
     * ignored.
     */
    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putInt("save_index", bottomNavigation.getSelectedItemId());
        }
    }

    public StorageDetailFragment getStorageFragment() {
        return storageFragment;
    }

    /**
     * This query and the forwarding methods below it call the directory fragment directly, so they
     * throw a NullPointerException if called before onViewCreated has run initFragments.
     */
    public boolean isDirectoryChecked() {
        return directoryFragment.isActionModeActive();
    }

    public boolean isDirectoryInSelection() {
        return directoryFragment.canNavigateBack();
    }

    public boolean isDirectoryMultiSelect() {
        return directoryFragment.hasNoRoot();
    }

    public boolean isDirectoryEmpty() {
        return directoryFragment.isListVisible();
    }

    public boolean isDirectorySelectionMode() {
        return directoryFragment.isSearching();
    }

    public void setCurrentPath(String path) {
        directoryFragment.highlightPath(path);
    }

    public void setDirectoryPath(String path) {
        directoryFragment.setPath(path);
    }

    public void setDirectoryCheckable(boolean checkable) {
        directoryFragment.setSelectionMode(checkable);
    }

    /**
     * Acts only when "type" is nonzero. It navigates to file_path, then counts storage volumes
     * across all provider authorities in LoadStateCache, skipping providers with no list. Modes 4
     * to 7 set Copy, Crop, UnZip or MoveSafe; any other mode turns the roots on and stops.
     * Example: mode 4 with a count of 2 sets Copy and then hides the roots, while a count of 1 or
     * 0 sets Copy and returns with the roots unchanged.
     */
    public void handleFileOperationIntent(Intent intent) {
        final int type = intent.getIntExtra("type", 0);
        final String path = intent.getStringExtra("file_path");
        if (type != 0) {
            directoryFragment.navigateToStoragePath(path);
            final boolean unzipNow = intent.getBooleanExtra("unzip_now", false);
            final int mode = intent.getIntExtra("mode", 0);
            int sum = 0;
            for (String provider : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
                ArrayList<StorageVolume2> storagesList = LoadStateCache.getInstance().getList(provider);
                if (storagesList != null) {
                    sum += storagesList.size();
                }
            }
            if (mode == 4) {
                actionHost.setMode(Mode.Copy);
                if (sum <= 1) return;
            } else if (mode == 5) {
                actionHost.setMode(Mode.Crop);
                if (sum <= 1) return;
            } else if (mode == 6) {
                actionHost.setMode(Mode.UnZip);
                // For UnZip, unzip_now also returns early, leaving the roots as they were even
                // when there are several volumes.
                if (sum <= 1 || unzipNow) return;
            } else if (mode == 7) {
                actionHost.setMode(Mode.MoveSafe);
                if (sum <= 1) return;
            } else {
                setDirectoryVisible(true);
                return;
            }
            setDirectoryVisible(false);
        }
    }

    /**
     * Sends the same string to both the browse and the directory fragment, so both need to exist.
     */
    public void applySearchQuery(String query) {
        browseFragment.onExternalStorageChanged(query);
        directoryFragment.reloadRoot(query);
    }

    @Override
    public void refresh() {
        if (proposalFragment != null) {
            proposalFragment.refresh();
        }
    }

    @Override
    public void updateVolumes(List<StorageVolume2> volumes) {
        if (proposalFragment != null) {
            proposalFragment.updateVolumes(volumes);
        }
    }

    /**
     * An empty or missing file_path refreshes the list in place. Otherwise it navigates to the
     * given path without the existence check that openDirectory makes.
     */
    public void handleBrowseIntent(Intent intent) {
        String action = intent.getStringExtra("file_path");
        if (TextUtils.isEmpty(action)) {
            directoryFragment.refreshList();
        } else {
            directoryFragment.navigateToStoragePath(action);
        }
    }

    /**
     * Returns false when no proposal fragment exists. Otherwise it returns what stopEditMode
     * reports, and that method runs on every call, so this is more than a read.
     */
    public boolean isProposalActive() {
        if (proposalFragment == null) {
            return false;
        }
        return proposalFragment.stopEditMode();
    }

    /**
     * Reads the bar's selected id, which can differ from currentNavItem, the value selectNavItem
     * keeps.
     */
    public boolean isProposalSelected() {
        return (bottomNavigation.getSelectedItemId() == R.id.navigation_proposal);
    }

    public boolean isStorageSelected() {
        return (bottomNavigation.getSelectedItemId() == R.id.navigation_storage);
    }

    public boolean isHomeSelected() {
        return (bottomNavigation.getSelectedItemId() == R.id.navigation_home);
    }

    public void clearDirectorySelection() {
        directoryFragment.startRefresh();
    }

    public void hideDirectory() {
        setDirectoryVisible(false);
    }

    public void cancelDirectoryAction() {
        directoryFragment.clearSelection();
    }

    public void collapseBrowse() {
        browseFragment.startFavoriteTask();
    }

    /**
     * Called after navigation started from code, in openDirectory and the create-file branch of
     * handleIntent.
     */
    public void resetBrowseState() {
        browseFragment.scheduleReload();
        directoryFragment.reset();
    }

    /**
     * Makes the same call as the empty-path branch of handleBrowseIntent.
     */
    public void scrollDirectoryToTop() {
        directoryFragment.refreshList();
    }

    public void notifyDirectoryChanged() {
        directoryFragment.toggleView();
    }

    public void closeDirectoryPanel() {
        directoryFragment.notifyDataChanged();
    }
}
