/*
 * Shows the files of one media category chosen from the launching intent, in one fragment for that
 * category, with an action-bar menu whose items act on the current selection. A shared
 * ModeController switches between normal and editor modes. The fragments receive it along with a
 * SelectionListener, and a mode listener invalidates the options menu so onPrepareOptionsMenu
 * rebuilds it for the new mode. The selected files live in the FileSelectionSet singleton, which
 * the menu actions read. Background tasks for favorite, rename, delete, safe box and cloud upload
 * all report back through one OperationCallback, which returns to normal mode, updates the current
 * fragment by operation type and clears the selection.
 */
package com.ixlalor.filemanager.classification;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.annotation.GestureTransparent;
import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.classification.picture.PictureGridFragment;
import com.ixlalor.filemanager.classification.picture.PictureListFragment;
import com.ixlalor.filemanager.classification.picture.PictureManagerFragment;
import com.ixlalor.filemanager.directory.DirectoryFragment;
import com.ixlalor.filemanager.filedash.server.SendFileActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.operation.AddSafeTask;
import com.ixlalor.filemanager.operation.CopyOrCropActivity;
import com.ixlalor.filemanager.operation.DeleteTask;
import com.ixlalor.filemanager.operation.FavoriteTask;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.OperationListener;
import com.ixlalor.filemanager.operation.RenameTask;
import com.ixlalor.filemanager.operation.UnfavoriteTask;
import com.ixlalor.filemanager.operation.UploadCloudTask;
import com.ixlalor.filemanager.safebox.SafeBoxActivity;
import com.ixlalor.filemanager.safebox.SetPasswordActivity;
import com.ixlalor.filemanager.search.SearchActivity;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.util.DeviceChecker;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.FeatureStubs;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.KeyboardUtil;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.lib.widget.OPToast;
import com.ixlalor.lib.widget.actionbar.Toolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@GestureTransparent(transparentGestureButton = true)
public class ClassificationActivity extends BaseFragmentActivity {
    /**
     * Tags let each initXFragment method find the instance that the fragment manager restored
     * after recreation instead of creating a second one; the show methods replace the content
     * under the same tag so the lookup keeps working.
     */
    private static final String NORMAL_FRAGMENT_TAG = "normal_fragment";
    private static final String PICTURE_FRAGMENT_TAG = "picture_fragment";
    private static final String DOWNLOAD_FRAGMENT_TAG = "download_fragment";
    private static final String FAVORITE_FRAGMENT_TAG = "favorite_fragment";
    private static final String RECENT_FRAGMENT_TAG = "recent_fragment";
    private static final String OTHER_FRAGMENT_TAG = "other_directory_fragment";

    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Resolved only in applyThemeFromIntent during onCreate and not reassigned afterwards; every
     * switch below dispatches on it.
     */
    private MediaCategories.Category currentType;
    /**
     * Shared with the current fragment and watched by MenuRefreshListener; its mode id is saved in
     * onSaveInstanceState.
     */
    private ModeController selectionState;
    /**
     * Handed only to the Other category's directory fragment.
     */
    private DirectoryHistory selectionHelper;
    /**
     * Baseline elevation read in initViews; showPictureFragment sets the elevation to 0 and the
     * other show methods put this value back.
     */
    private float defaultElevation;
    private Resources resources;

    private FavoriteTask favoriteTask;
    private UnfavoriteTask unfavoriteTask;
    private RenameTask renameTask;
    /**
     * Holds the DeleteTask started when a deletion is confirmed.
     */
    private DeleteTask newFolderTask;
    private AddSafeTask addSafeTask;
    private UploadCloudTask cloudUploadTask;
    /**
     * Most recent folder check started by prepareEditorMenu; onDestroy cancels it.
     */
    private ShareCheckTask shareCheckTask;

    /**
     * initFragment assigns at most one of these six fields, the one matching currentType; the rest
     * stay null, so any access must first be gated by the category.
     */
    private PictureManagerFragment pictureFragment;
    private FavoriteListFragment favoriteFragment;
    private DownloadListFragment downloadFragment;
    private NormalFileFragment normalFragment;
    private RecentFileFragment recentFragment;
    private DirectoryFragment otherFragment;

    /**
     * Bound in onCreateOptionsMenu; menu preparation and SelectionListener.onToggle dereference
     * them.
     */
    private MenuItem searchItem;
    private MenuItem sortItem;
    private MenuItem selectAllItem;
    private MenuItem shareItem;
    private MenuItem renameItem;
    private MenuItem unfavoriteItem;
    private MenuItem favoriteItem;
    private MenuItem deleteItem;
    private MenuItem addSafeItem;
    private MenuItem cloudUploadItem;
    private MenuItem dashItem;

    /**
     * Main-looper handler used for the delayed rename and the reset that follows the detail
     * dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OperationCallback operationCallback = new OperationCallback();
    /**
     * Set when password setup returns OK, so the next AddSafe completion opens the safe box
     * instead of only clearing the selection; that branch resets it.
     */
    private boolean pendingAddSafe = false;
    /**
     * True from a recreation with a saved bundle until the delayed restore in restoreStateDelayed
     * has run.
     */
    private boolean restoring;

    /**
     * Kept in a field so onOptionsItemSelected can remove a pending post before posting again.
     */
    private final Runnable renameRunnable = this::renameSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView create views, so the
        // category is read from the intent first; Picture gets the tab-layout theme, every other
        // category the plain one.
        applyThemeFromIntent(getIntent());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_classification_activity);
        toolbar = findViewById(R.id.toolbar);
        // After this call getActionBar returns the toolbar, which initViews reads.
        setActionBar(toolbar);
        // Order matters: initViews creates selectionState and selectionHelper, which initFragment
        // hands to the fragment, and reloadContent then needs the fragment field that initFragment
        // assigned.
        initViews();
        initFragment();
        reloadContent();
        registerSelectionListener();
        configureActionBar();
        // The listener is registered first, so switching to Normal here also invalidates the menu.
        ensureNormalSelectionMode();
        // The saved mode is applied 100 ms later on the decor view, not inside onCreate.
        restoreStateDelayed(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.me_classification_activity, menu);
        bindMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only editor and normal modes get a prepared menu; in any other mode the inflated items
        // stay as they are.
        if (selectionState.getMode() == ModeController.Mode.Editor) {
            prepareEditorMenu(menu);
        } else if (selectionState.getMode() == ModeController.Mode.Normal) {
            prepareNormalMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back by restoreMode after recreation.
        outState.putInt("current_mode", selectionState.getModeId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionbar_selectall:
                selectAll();
                break;
            case R.id.actionbar_delete:
                deleteSelected();
                break;
            case R.id.actionbar_copy:
                openCopyPage();
                break;
            case R.id.actionbar_crop:
                openCropPage();
                break;
            case R.id.actionbar_sort:
                showSortDialog();
                break;
            case R.id.actionbar_rename:
                // Removing the pending runnable first coalesces repeated taps within 100 ms into a
                // single rename dialog.
                handler.removeCallbacks(renameRunnable);
                handler.postDelayed(renameRunnable, 100);
                break;
            case R.id.actionbar_addsafe:
                // If the safe box is already set up, adding starts at once; with a device screen
                // lock the app-locker confirmation is shown instead; otherwise a dialog leads to
                // SetPasswordActivity with request code 101, whose OK result starts the add and
                // sets pendingAddSafe.
                if (SharePreferenceUtil.isSafeBoxSetUp(this)) {
                    startAddSafe();
                } else if (SystemUtils.hasScreenLock()) {
                    SystemUtils.launchAppLockerConfirm(this);
                } else {
                    FileOperationDialogs.showPasswordSetDialog(this,
                            target -> {
                                Intent intent = new Intent(target, SetPasswordActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                target.startActivityForResult(intent, 101);
                            });
                }
                break;
            case R.id.actionbar_unfavorite:
                startUnfavorite();
                break;
            case R.id.actionbar_favorite:
                startFavorite();
                break;
            case R.id.actionbar_cloud_belrafen_upload:
                startCloudUpload();
                break;
            case R.id.actionbar_details:
                showSelectedDetails();
                break;
            case R.id.actionbar_search:
                openSearch();
                break;
            case R.id.actionbar_share:
                // Sharing runs only through TermsGuard; after the selection is handed to the share
                // call, the activity leaves editor mode, refreshes and clears the selection.
                TermsGuard.runWithTermsCheck(this, new Runnable() {
                    @Override
                    public void run() {
                        FileOperations.shareFiles(ClassificationActivity.this, FileSelectionSet.getInstance().getList());
                        selectionState.setMode(ModeController.Mode.Normal);
                        refreshAfterOperation();
                        refreshCurrentContent();
                    }
                });
                break;
            case R.id.actionbar_dash:
                // Airplane mode stops the transfer with a warning. With a Wi-Fi hotspot on, the
                // share service not running and the confirmation not turned off, a dialog asks
                // first and opens SendFileActivity on confirm; in all other cases it opens
                // directly.
                if (SystemUtils.isAirplaneModeOn(this)) {
                    DeviceUtils.showAirplaneModeWarning(this);
                } else if (DeviceUtils.isWifiApEnabled(this) && !ShareNetworkUtils.isServiceRunning(this) && !SharePreferenceUtil.isNotShowFileDashConfirm(this)) {
                    DeviceUtils.showOpenFileDialog(this, () -> openSendFile());
                } else {
                    openSendFile();
                }
                break;
            default:
                break;
        }
        // Every branch falls through to super, and its value is returned, including for handled
        // items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Each cancel helper both cancels the AsyncTask and calls the task's own cancelTask, then
        // drops the reference.
        cancelRenameTask();
        cancelNewFolderTask();
        cancelFavoriteTask();
        cancelUnfavoriteTask();
        cancelAddSafeTask();
        cancelCloudUploadTask();
        // Input method views are cleared here only below Android P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            KeyboardUtil.clearInputMethodViews(this);
        }
        if (shareCheckTask != null) {
            shareCheckTask.cancel(true);
            // Cancels the AsyncTask and also fires its CancellationSignal through cancelCheck.
            shareCheckTask.cancelCheck();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In editor mode, back only leaves editing: it closes the overflow, returns to normal mode
        // and clears the selection without leaving the activity.
        if (selectionState.getMode() == ModeController.Mode.Editor) {
            if (toolbar.isOverflowMenuShowing()) {
                toolbar.hideOverflowMenu();
            }
            selectionState.setMode(ModeController.Mode.Normal);
            refreshAfterOperation();
            refreshCurrentContent();
            return;
        }

        // For the Other category, back first turns off full screen; while the directory fragment
        // does not report hasNoRoot, it navigates with refreshPath and stays, and only at the root
        // does the activity finish.
        if (otherFragment != null) {
            otherFragment.setFullScreen(false);
            if (!otherFragment.hasNoRoot()) {
                otherFragment.refreshPath();
                return;
            }
        }
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code of the copy and crop pages; on OK the selection is dropped and,
        // if the result carries a file_path, the home page is opened at that path.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            selectionState.setMode(ModeController.Mode.Normal);
            refreshCurrentContent();
            openFilePath(data);
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            startAddSafe();
            pendingAddSafe = true;
        }
    }

    public boolean isPictureEditMode() {
        // The short-circuit keeps pictureFragment, which is null for every other category, from
        // being dereferenced.
        return currentType == MediaCategories.Category.Picture && pictureFragment.isGroupTabSelected();
    }

    private void applyThemeFromIntent(Intent intent) {
        // browser_type wins; when it is absent (-1), flag is read with a default of 0, so an
        // intent with only flag=3 gives index 3. An exception while reading extras leaves -1 for
        // getCategory.
        int categoryIndex = -1;
        try {
            categoryIndex = intent.getIntExtra("browser_type", -1);
            if (categoryIndex == -1) {
                categoryIndex = intent.getIntExtra("flag", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentType = MediaCategories.getCategory(categoryIndex);
        setTheme(currentType == MediaCategories.Category.Picture ? R.style.TablayoutTheme_NoActionBar : R.style.AppTheme_NoActionBar);
    }

    private void initViews() {
        selectionState = new ModeController();
        selectionHelper = new DirectoryHistory();
        actionBar = getActionBar();
        defaultElevation = actionBar.getElevation();
        resources = getResources();
    }

    private void initFragment() {
        // Each category takes its fragment from the manager by tag when one was restored,
        // otherwise a new instance, and then binds selectionState and selectionListener; a
        // category outside the switch leaves every fragment null.
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (currentType) {
            case Music:
            case Video:
            case Doc:
            case Apk:
            case Zip:
            case Large:
                initNormalFragment(fragmentManager);
                break;
            case Picture:
                initPictureFragment(fragmentManager);
                break;
            case All:
                initRecentFragment(fragmentManager);
                break;
            case Down:
                initDownloadFragment(fragmentManager);
                break;
            case Favorite:
                initFavoriteFragment(fragmentManager);
                break;
            case Other:
                initOtherFragment(fragmentManager);
                break;
            default:
                break;
        }
    }

    private void initNormalFragment(FragmentManager fragmentManager) {
        normalFragment = (NormalFileFragment) fragmentManager.findFragmentByTag(NORMAL_FRAGMENT_TAG);
        if (normalFragment == null) {
            normalFragment = new NormalFileFragment();
        }
        normalFragment.setMode(selectionState, selectionListener);
    }

    private void initPictureFragment(FragmentManager fragmentManager) {
        pictureFragment = (PictureManagerFragment) fragmentManager.findFragmentByTag(PICTURE_FRAGMENT_TAG);
        if (pictureFragment == null) {
            pictureFragment = new PictureManagerFragment();
        }
        pictureFragment.bindSelection(selectionState, selectionListener);
    }

    private void initRecentFragment(FragmentManager fragmentManager) {
        recentFragment = (RecentFileFragment) fragmentManager.findFragmentByTag(RECENT_FRAGMENT_TAG);
        if (recentFragment == null) {
            recentFragment = new RecentFileFragment();
        }
        recentFragment.setMode(selectionState, selectionListener);
    }

    private void initDownloadFragment(FragmentManager fragmentManager) {
        downloadFragment = (DownloadListFragment) fragmentManager.findFragmentByTag(DOWNLOAD_FRAGMENT_TAG);
        if (downloadFragment == null) {
            downloadFragment = new DownloadListFragment();
        }
        downloadFragment.setModeAndCallback(selectionState, selectionListener);
    }

    private void initFavoriteFragment(FragmentManager fragmentManager) {
        favoriteFragment = (FavoriteListFragment) fragmentManager.findFragmentByTag(FAVORITE_FRAGMENT_TAG);
        if (favoriteFragment == null) {
            favoriteFragment = new FavoriteListFragment();
        }
        favoriteFragment.setModeAndCallback(selectionState, selectionListener);
    }

    private void initOtherFragment(FragmentManager fragmentManager) {
        otherFragment = (DirectoryFragment) fragmentManager.findFragmentByTag(OTHER_FRAGMENT_TAG);
        if (otherFragment == null) {
            otherFragment = new DirectoryFragment();
            // Unlike the other categories, the directory fragment is added here, and
            // reloadCurrentFragment has no Other case, so this add is what puts it on screen; a
            // restored instance is already attached.
            fragmentManager.beginTransaction()
                    .add(R.id.classification_content, otherFragment, OTHER_FRAGMENT_TAG)
                    .commit();
        }
        // Starts in full screen; onBackPressed turns this off.
        otherFragment.setFullScreen(true);
        otherFragment.setStorageDependencies(selectionState, selectionHelper, selectionListener);
    }

    private void reloadContent() {
        reloadCurrentFragment();
    }

    /**
     * Replaces the content with the category's fragment; the six file categories share
     * NormalFileFragment, so the category is set on it before it is shown.
     */
    private void reloadCurrentFragment() {
        switch (currentType) {
            case Music:
            case Video:
            case Doc:
            case Apk:
            case Zip:
            case Large:
                normalFragment.setCategory(currentType);
                showNormalFragment();
                break;
            case Picture:
                showPictureFragment();
                break;
            case All:
                showRecentFragment();
                break;
            case Down:
                showDownloadFragment();
                break;
            case Favorite:
                showFavoriteFragment();
                break;
            default:
                break;
        }
    }

    private void showNormalFragment() {
        // Skips the transaction once the activity is finishing or destroyed;
        // commitAllowingStateLoss also lets it commit after onSaveInstanceState, where a plain
        // commit throws.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        actionBar.setElevation(defaultElevation);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.classification_content, normalFragment, NORMAL_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    private void showPictureFragment() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The picture view removes the action-bar shadow; the other show methods restore
        // defaultElevation.
        actionBar.setElevation(0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.classification_content, pictureFragment, PICTURE_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    private void showRecentFragment() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        actionBar.setElevation(defaultElevation);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.classification_content, recentFragment, RECENT_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    private void showDownloadFragment() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        actionBar.setElevation(defaultElevation);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.classification_content, downloadFragment, DOWNLOAD_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    private void showFavoriteFragment() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        actionBar.setElevation(defaultElevation);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.classification_content, favoriteFragment, FAVORITE_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    private void configureActionBar() {
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    private void registerSelectionListener() {
        // WeakModeListener keeps the activity only as a referent that is checked before each use.
        selectionState.addListener(new MenuRefreshListener(this));
    }

    private void ensureNormalSelectionMode() {
        // Only a NONE mode is replaced, so a mode already set is kept.
        if (selectionState.getMode() == ModeController.Mode.NONE) {
            selectionState.setMode(ModeController.Mode.Normal);
        }
    }

    private static class MenuRefreshListener extends ModeController.WeakModeListener<ClassificationActivity> {
        public MenuRefreshListener(ClassificationActivity referent) {
            super(referent);
        }

        @Override
        public void onModeChanged(ModeController.Mode mode) {
            // Does nothing once the activity is no longer alive.
            if (isReferentAlive()) {
                getReferent().refreshOptionsMenu();
            }
        }
    }

    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    private void prepareEditorMenu(Menu menu) {
        menu.setGroupVisible(R.id.normal_group, false);
        // While editing, the up button shows a close icon instead of back.
        actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
        deleteItem.setVisible(true);
        selectAllItem.setVisible(true);

        ArrayList<FileItem> selectedFiles = FileSelectionSet.getInstance().getList();
        // Rename is hidden in picture group edit mode; otherwise it is enabled only for exactly
        // one file, so two selected files leave it visible but disabled.
        if (isPictureEditMode()) {
            renameItem.setVisible(false);
        } else if (selectedFiles.size() != 1) {
            renameItem.setEnabled(false);
        } else {
            renameItem.setEnabled(true);
        }

        // In the Favorite category only unfavorite remains; in every other category only favorite
        // remains.
        if (currentType == MediaCategories.Category.Favorite) {
            favoriteItem.setVisible(false);
        } else {
            unfavoriteItem.setVisible(false);
        }

        // Each menu preparation starts a new background check; when it completes, it enables or
        // disables share, add-to-safe and cloud upload, and until then those items keep their
        // current state.
        shareCheckTask = new ShareCheckTask(selectedFiles, this);
        shareCheckTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);

        // The select-all item switches to its unselect icon and title when the fragment reports
        // everything selected.
        if (isAllSelected()) {
            selectAllItem.setIcon(R.drawable.dr_menu_select_on);
            selectAllItem.setTitle(R.string.actions_unselect_text);
        } else {
            selectAllItem.setIcon(R.drawable.dr_menu_select_off);
            selectAllItem.setTitle(R.string.actions_select_text);
        }
    }

    private void prepareNormalMenu(Menu menu) {
        menu.setGroupVisible(R.id.editor_group, false);
        // Sort is hidden for Picture, All, Large and Other and shown for the rest.
        switch (currentType) {
            case Picture:
            case All:
            case Large:
            case Other:
                if (sortItem != null) {
                    sortItem.setVisible(false);
                }
                break;
            default:
                if (sortItem != null) {
                    sortItem.setVisible(true);
                }
                break;
        }

        // Search is hidden for Favorite, All, Large and Other and shown for the rest.
        switch (currentType) {
            case Favorite:
            case All:
            case Large:
            case Other:
                if (searchItem != null) {
                    searchItem.setVisible(false);
                }
                break;
            default:
                if (searchItem != null) {
                    searchItem.setVisible(true);
                }
                break;
        }
        actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuBackIcon());
        actionBar.setTitle(MediaCategories.getTitleRes(currentType));
    }

    /**
     * ShareCheckTask passes false here when the selection is empty or contains a folder.
     */
    private void setSelectionActionsEnabled(boolean enabled) {
        shareItem.setEnabled(enabled);
        addSafeItem.setEnabled(enabled);
        cloudUploadItem.setEnabled(enabled);
    }

    private void refreshCurrentContent() {
        // In the picture group tab the fragment owns the selection; everywhere else the shared
        // FileSelectionSet is cleared.
        if (currentType == MediaCategories.Category.Picture && pictureFragment.isGroupTabSelected()) {
            pictureFragment.clearListSelection();
        } else {
            FileSelectionSet.getInstance().clear();
        }
    }

    private void refreshAfterOperation() {
        // Tells the current category's fragment that its data changed; each fragment type has its
        // own method name.
        switch (currentType) {
            case Picture:
                pictureFragment.notifyDataSetChanged();
                break;
            case Music:
            case Video:
            case Doc:
            case Apk:
            case Zip:
            case Large:
                normalFragment.notifyDataChanged();
                break;
            case Down:
                downloadFragment.notifyAdapterChanged();
                break;
            case Favorite:
                favoriteFragment.notifyDataChanged();
                break;
            case All:
                recentFragment.notifyDataChanged();
                break;
            case Other:
                otherFragment.notifyDataChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the launching intent as the result, with the category under mCurrentType and, for
     * some categories, a long under mFiles. Music, Video, Doc, Apk and Zip report the fragment's
     * selected size. Picture reports the list fragment's selected size in the group tab, otherwise
     * the grid's total size. Other categories add no count.
     */
    private void finishWithResult() {
        Intent intent = getIntent();
        long fileCount = 0;
        switch (currentType) {
            case Music:
            case Video:
            case Doc:
            case Apk:
            case Zip:
                fileCount = normalFragment.getSelectedSize();
                intent.putExtra("mFiles", fileCount);
                break;
            case Picture:
                if (pictureFragment.isGroupTabSelected()) {
                    // Index 1 of the picture manager's fragments is the list and index 0 the grid.
                    PictureListFragment listFragment = (PictureListFragment) pictureFragment.getFragments().get(1);
                    if (listFragment != null) {
                        fileCount = listFragment.getSelectedSize();
                        intent.putExtra("mFiles", fileCount);
                    }
                } else {
                    PictureGridFragment gridFragment = (PictureGridFragment) pictureFragment.getFragments().get(0);
                    if (gridFragment != null) {
                        fileCount = gridFragment.getTotalSize();
                        intent.putExtra("mFiles", fileCount);
                    }
                }
                break;
            default:
                break;
        }
        intent.putExtra("mCurrentType", currentType);
        setResult(RESULT_OK, intent);
        finish();
    }

    private ArrayList<FileItem> getSelectedFiles() {
        return FileSelectionSet.getInstance().getList();
    }

    /**
     * The select-all action calls the current category's fragment method listed here; any other
     * category does nothing.
     */
    public void selectAll() {
        switch (currentType) {
            case Music:
            case Video:
            case Doc:
            case Apk:
            case Zip:
            case Large:
                normalFragment.selectAll();
                break;
            case Picture:
                pictureFragment.cancelEditing();
                break;
            case Other:
                otherFragment.toggleView();
                break;
            case Down:
                downloadFragment.resetSelection();
                break;
            case Favorite:
                favoriteFragment.resetSelection();
                break;
            case All:
                recentFragment.selectAll();
                break;
            default:
                break;
        }
    }

    /**
     * Drives the select-all icon and title; each category asks its own fragment, and an unlisted
     * category answers false.
     */
    private boolean isAllSelected() {
        switch (currentType) {
            case Music:
            case Video:
            case Doc:
            case Apk:
            case Zip:
            case Large:
                return normalFragment.isAllSelected();
            case Picture:
                return pictureFragment.isAllSelected();
            case All:
                return recentFragment.isAllSelected();
            case Other:
                return otherFragment.isActionModeActive();
            case Down:
                return downloadFragment.hasSelection();
            case Favorite:
                return favoriteFragment.hasSelection();
            default:
                return false;
        }
    }

    private void deleteSelected() {
        // Delete, details, rename, copy and crop all need a non-empty selection; otherwise they
        // show a toast.
        if (getSelectedFiles().size() > 0) {
            FileOperationDialogs.showDeleteConfirmDialog(this, getSelectedFiles(), new NewFolderCallback());
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void startAddSafe() {
        // Each start method first cancels any task of the same kind, so at most one runs and the
        // field refers to it.
        cancelAddSafeTask();
        addSafeTask = new AddSafeTask(this, operationCallback);
        addSafeTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void startFavorite() {
        cancelFavoriteTask();
        favoriteTask = new FavoriteTask(this, operationCallback);
        favoriteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void startUnfavorite() {
        cancelUnfavoriteTask();
        unfavoriteTask = new UnfavoriteTask(this, operationCallback);
        unfavoriteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void startCloudUpload() {
        cancelCloudUploadTask();
        cloudUploadTask = new UploadCloudTask(this, operationCallback);
        cloudUploadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void showSelectedDetails() {
        if (getSelectedFiles().size() > 0) {
            FileOperationDialogs.showDetailDialog(this, getSelectedFiles());
            // Posted so the mode reset and selection clearing run after the current menu callback
            // returns and the dialog has been shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    selectionState.setMode(ModeController.Mode.Normal);
                    refreshAfterOperation();
                    refreshCurrentContent();
                }
            });
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Search is limited to the current category's index.
        intent.putExtra("search_type", MediaCategories.getCategoryIndex(currentType));
        startActivity(intent);
    }

    private void renameSelected() {
        if (getSelectedFiles().size() > 0) {
            // Only the first selected file is renamed; the menu enables rename only when exactly
            // one is selected.
            FileOperationDialogs.showFileRenameDialog(this, getSelectedFiles().get(0), new RenameCallback());
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void openCopyPage() {
        if (getSelectedFiles().size() > 0) {
            Intent intent = new Intent(this, CopyOrCropActivity.class);
            // Copy and crop open the same activity with mode 4 or 5 and request code 1000, which
            // onActivityResult handles.
            intent.putExtra("mode", 4);
            startActivityForResult(intent, 1000);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void openCropPage() {
        if (getSelectedFiles().size() > 0) {
            Intent intent = new Intent(this, CopyOrCropActivity.class);
            intent.putExtra("mode", 5);
            startActivityForResult(intent, 1000);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void showSortDialog() {
        // The dialog is given the category's stored sort mode; the choice arrives in
        // sortDialogListener.
        FileOperationDialogs.showSortDialog(this, SharePreferenceUtil.getSortMode(this, currentType), sortDialogListener);
    }

    private void broadcastRefresh() {
        Intent refreshIntent = new Intent();
        // Sent after favorite changes; the explicit package limits delivery to receivers in this
        // package.
        refreshIntent.setAction("filemanager.refreshaction.broadcast");
        refreshIntent.setPackage("com.ixlalor.filemanager");
        sendBroadcast(refreshIntent);
    }

    private void openSendFile() {
        Intent sendIntent = new Intent(this, SendFileActivity.class);
        sendIntent.putExtra("mark_flag", true);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(sendIntent);
        // Editor mode is left after the transfer screen is launched.
        selectionState.setMode(ModeController.Mode.Normal);
        refreshAfterOperation();
    }

    private void openFilePath(Intent data) {
        // Any exception, such as from a null data intent, is printed and ignored; an empty path
        // opens nothing.
        try {
            String path = data.getStringExtra("file_path");
            if (!TextUtils.isEmpty(path)) {
                Intent intent = new Intent(this, HomePageActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("file_path", path);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelAddSafeTask() {
        if (addSafeTask != null) {
            addSafeTask.cancel(true);
            addSafeTask.cancelTask();
            addSafeTask = null;
        }
    }

    private void cancelRenameTask() {
        if (renameTask != null) {
            renameTask.cancel(true);
            renameTask.cancelTask();
            renameTask = null;
        }
    }

    private void cancelNewFolderTask() {
        if (newFolderTask != null) {
            newFolderTask.cancel(true);
            newFolderTask.cancelTask();
            newFolderTask = null;
        }
    }

    private void cancelFavoriteTask() {
        if (favoriteTask != null) {
            favoriteTask.cancel(true);
            favoriteTask.cancelTask();
            favoriteTask = null;
        }
    }

    private void cancelUnfavoriteTask() {
        if (unfavoriteTask != null) {
            unfavoriteTask.cancel(true);
            unfavoriteTask.cancelTask();
            unfavoriteTask = null;
        }
    }

    private void cancelCloudUploadTask() {
        if (cloudUploadTask != null) {
            cloudUploadTask.cancel(true);
            cloudUploadTask.cancelTask();
            cloudUploadTask = null;
        }
    }

    private void bindMenuItems(Menu menu) {
        searchItem = menu.findItem(R.id.actionbar_search);
        sortItem = menu.findItem(R.id.actionbar_sort);
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        shareItem = menu.findItem(R.id.actionbar_share);
        renameItem = menu.findItem(R.id.actionbar_rename);
        unfavoriteItem = menu.findItem(R.id.actionbar_unfavorite);
        favoriteItem = menu.findItem(R.id.actionbar_favorite);
        deleteItem = menu.findItem(R.id.actionbar_delete);
        addSafeItem = menu.findItem(R.id.actionbar_addsafe);
        // Visibility of add-to-safe, cloud upload and dash is computed once, when the menu is
        // created.
        addSafeItem.setVisible(SystemUtils.refreshSafeBoxState(this));
        cloudUploadItem = menu.findItem(R.id.actionbar_cloud_belrafen_upload);
        // Cloud upload appears only when the feature is enabled and the current user is the owner.
        cloudUploadItem.setVisible(FeatureStubs.isFeatureEnabled(this) && SystemUtils.isOwnerUser());
        dashItem = menu.findItem(R.id.actionbar_dash);
        dashItem.setVisible(DeviceChecker.isSupportedDevice());
    }

    private void restoreStateDelayed(Bundle bundle) {
        // The flag is true only for a recreation; the delayed runnable clears it in every case.
        restoring = bundle != null;
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the bundle captured in onCreate; the restore is skipped if the activity is
                // gone, but the flag is still reset.
                if (!isDestroyed() && !isFinishing() && bundle != null) {
                    restoreMode(bundle);
                }
                restoring = false;
            }
        }, 100);
    }

    /** True from a recreation until the saved mode is restored. */
    public boolean isRestoring() {
        return restoring;
    }

    // Any saved editing mode falls back to the normal mode after recreation
    private void restoreMode(Bundle bundle) {
        // A missing key counts as 1.
        int modeId = bundle.getInt("current_mode", 1);
        if (modeId == 1 || modeId == 4 || modeId == 5 || modeId == 3) {
            selectionState.setMode(ModeController.Mode.Normal);
        }
    }

    private final SelectionListener selectionListener = new SelectionListener();

    /**
     * The fragments call this: onAction invalidates the menu, onActionAt writes the selection
     * count into the title, and onToggle updates the select-all item.
     */
    private class SelectionListener implements ActionCallback {
        @Override
        public void onAction() {
            invalidateOptionsMenu();
        }

        @Override
        public void onActionAt(int selectedCount) {
            // Picture passes the count to its fragment and shows the editor title; otherwise 0
            // shows the please-select text, and 3 shows the selected_files plural formatted with
            // 3.
            if (actionBar != null) {
                if (currentType == MediaCategories.Category.Picture) {
                    pictureFragment.updateTitle(selectedCount);
                    actionBar.setTitle(R.string.editor_mode);
                } else if (selectedCount == 0) {
                    actionBar.setTitle(resources.getString(R.string.please_select_file));
                } else {
                    String title = getResources().getQuantityString(R.plurals.selected_files, selectedCount, selectedCount);
                    actionBar.setTitle(title);
                }
            }
        }

        @Override
        public void onToggle(boolean allSelected) {
            if (allSelected) {
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
        }
    }

    private class RenameCallback implements FileOperationDialogs.OnFileRenameListener {
        @Override
        public void onRenamed(FileItem fileItem, String newName) {
            // Confirming the dialog starts a RenameTask for that file and name; cancelling leaves
            // editing with nothing renamed.
            cancelRenameTask();
            renameTask = new RenameTask(ClassificationActivity.this, fileItem, newName, operationCallback);
            renameTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }

        @Override
        public void onCancel() {
            selectionState.setMode(ModeController.Mode.Normal);
            refreshAfterOperation();
            refreshCurrentContent();
        }
    }

    private class NewFolderCallback implements FileOperationDialogs.OnDeleteConfirmListener {
        @Override
        public void onConfirmed() {
            // Confirmed deletion runs a DeleteTask whose constructor gets only the activity and
            // the callback.
            cancelNewFolderTask();
            newFolderTask = new DeleteTask(ClassificationActivity.this, operationCallback);
            newFolderTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * Only Music, Video, Doc, Apk, Zip, Favorite and Down apply a sort; any other category ignores
     * the choice.
     */
    private void applySortType(SortOrder sortOrder) {
        switch (currentType) {
            case Music:
            case Video:
            case Doc:
            case Apk:
            case Zip:
                normalFragment.setSortOrder(sortOrder);
                break;
            case Favorite:
                favoriteFragment.applyFilter(sortOrder);
                break;
            case Down:
                downloadFragment.applyFilter(sortOrder);
                break;
            default:
                break;
        }
    }

    // Maps the chosen item of the sort dialog to a sort order
    private final DialogInterface.OnClickListener sortDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SortOrder sortOrder;
            // Dialog position 0 maps to value 3, 1 to 5, 2 to 6 and 3 to 0; any other position
            // applies nothing but still dismisses.
            switch (which) {
                case 3:
                    sortOrder = SortOrder.fromValue(0);
                    applySortType(sortOrder);
                    break;
                case 2:
                    sortOrder = SortOrder.fromValue(6);
                    applySortType(sortOrder);
                    break;
                case 1:
                    sortOrder = SortOrder.fromValue(5);
                    applySortType(sortOrder);
                    break;
                case 0:
                    sortOrder = SortOrder.fromValue(3);
                    applySortType(sortOrder);
                    break;
            }
            dialog.dismiss();
        }
    };

    private class OperationCallback implements OperationListener {
        @Override
        public void onOperationDone(String filePath, OperationType operationType) {
            // Results that arrive after the activity is finishing or destroyed are dropped.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            selectionState.setMode(ModeController.Mode.Normal);
            // A rename refreshes the current fragment; for Other, the directory fragment
            // highlights the returned path and selection mode is set again.
            if (operationType == OperationType.Rename) {
                switch (currentType) {
                    case Music:
                    case Video:
                    case Doc:
                    case Apk:
                    case Zip:
                    case Large:
                        normalFragment.notifyDataChanged();
                        break;
                    case Picture:
                        pictureFragment.refreshSelection();
                        break;
                    case All:
                        recentFragment.notifyDataChanged();
                        break;
                    case Down:
                        downloadFragment.notifyAdapterChanged();
                        break;
                    case Favorite:
                        favoriteFragment.notifyDataChanged();
                        break;
                    case Other:
                        if (otherFragment != null) {
                            otherFragment.highlightPath(filePath);
                            otherFragment.setSelectionMode(true);
                        }
                        break;
                    default:
                        break;
                }
            } else if (operationType == OperationType.Delete || (operationType == OperationType.AddSafe && !pendingAddSafe)) {
                switch (currentType) {
                    case Music:
                    case Video:
                    case Doc:
                    case Apk:
                    case Zip:
                    case Large:
                        if (normalFragment != null) {
                            normalFragment.clearSelection();
                        }
                        break;
                    case Picture:
                        if (pictureFragment != null) {
                            pictureFragment.refreshData();
                        }
                        break;
                    case All:
                        if (recentFragment != null) {
                            recentFragment.clearSelection();
                        }
                        break;
                    case Down:
                        if (downloadFragment != null) {
                            downloadFragment.clearSelection();
                        }
                        break;
                    case Favorite:
                        if (favoriteFragment != null) {
                            favoriteFragment.clearSelection();
                        }
                        break;
                    case Other:
                        if (otherFragment != null) {
                            otherFragment.clearSelection();
                            otherFragment.setSelectionMode(true);
                        }
                        break;
                    default:
                        break;
                }
            } else if (operationType == OperationType.Favorite || operationType == OperationType.Unfavorite) {
                // Favorite changes are broadcast so that receivers in the package refresh as well.
                broadcastRefresh();
                refreshAfterOperation();
            } else if (operationType == OperationType.AddSafe && pendingAddSafe) {
                pendingAddSafe = false;
                refreshAfterOperation();
                Intent intent = new Intent(ClassificationActivity.this, SafeBoxActivity.class);
                if (SystemUtils.hasScreenLock()) {
                    intent.putExtra("add_file", true);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                refreshAfterOperation();
            }
            // Runs after every branch, including the one that finishes the activity.
            refreshCurrentContent();
        }

        @Override
        public void onOperationStart(String filePath, OperationType operationType) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // Starting an operation also leaves editing and clears the selection while the task
            // runs.
            selectionState.setMode(ModeController.Mode.Normal);
            refreshAfterOperation();
            refreshCurrentContent();
        }

        @Override
        public void showMessageResId(int resId) {
            OPToast.makeText(ClassificationActivity.this, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks off the main thread whether the selection blocks share, add-to-safe and cloud upload;
     * the result is true when the selection is empty or contains a folder.
     */
    private static class ShareCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak so that a pending check does not hold a finished activity; onPostExecute does
         * nothing once it has been cleared.
         */
        private WeakReference<ClassificationActivity> activityRef;
        private ArrayList<FileItem> files;
        /**
         * Fired by cancelCheck, which onDestroy calls.
         */
        private final CancellationSignal cancelSignal = new CancellationSignal();

        public ShareCheckTask(ArrayList<FileItem> files, ClassificationActivity activity) {
            this.files = files;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // An empty list returns true without a folder check, which disables the three items.
            return files.size() < 1 || FileOperations.containsFolder(files);
        }

        @Override
        protected void onPostExecute(Boolean hasFolder) {
            ClassificationActivity activity = activityRef.get();
            if (activity != null) {
                activity.setSelectionActionsEnabled(!hasFolder);
            }
        }

        public void cancelCheck() {
            cancelSignal.cancel();
        }
    }
}
