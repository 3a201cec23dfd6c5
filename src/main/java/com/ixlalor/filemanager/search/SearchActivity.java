/*
 * Runs a file search screen that shows one of two search fragments, chosen by a category read from
 * the launch intent. It switches between a normal mode, which has an expandable search field, and
 * an editor mode, which acts on selected files. A ModeController holds the mode, and a listener on
 * it collapses or re-expands the search field and rebuilds the options menu. The menu callbacks
 * pick the menu resource and item states from the current mode. Typed text reaches the active
 * fragment through debounced runnables on a main-thread handler. File actions read the shared
 * FileSelectionSet singleton, and their callbacks return to normal mode, refresh the fragment and
 * clear the selection.
 */
package com.ixlalor.filemanager.search;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.filedash.server.SendFileActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.filemanager.operation.AddSafeTask;
import com.ixlalor.filemanager.operation.CopyOrCropActivity;
import com.ixlalor.filemanager.operation.DeleteTask;
import com.ixlalor.filemanager.operation.FavoriteTask;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.OperationListener;
import com.ixlalor.filemanager.operation.OperationListener.OperationType;
import com.ixlalor.filemanager.operation.RenameTask;
import com.ixlalor.filemanager.operation.UploadCloudTask;
import com.ixlalor.filemanager.safebox.SafeBoxActivity;
import com.ixlalor.filemanager.safebox.SetPasswordActivity;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.util.DeviceChecker;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.FeatureStubs;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.filemanager.util.ThemeColorRes;
import com.ixlalor.lib.widget.OPToast;
import com.ixlalor.lib.widget.SearchView;
import com.ixlalor.lib.widget.actionbar.Toolbar;

import app.annotation.GestureTransparent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Only one of allSearchFragment and classificationSearchFragment is assigned, chosen by searchType
 * in showSearchFragment, so every branch on searchType must use only the matching field.
 */
@GestureTransparent(transparentGestureButton = true)
public class SearchActivity extends BaseFragmentActivity {

    /**
     * Kept so the same listener can be attached again by restoreSearchView and detached by
     * clearQueryListener on collapse and destroy.
     */
    private SearchQueryListener queryListener;

    /**
     * Set only by setupSearchView, which runs only for the normal-mode menu, so this and
     * searchView stay null until that menu has been built.
     */
    private MenuItem searchMenuItem;

    private SearchView searchView;

    /**
     * The editor-mode items are looked up by findMenuItems; onPrepareOptionsMenu treats a null
     * deleteMenuItem as the sign that the lookup has not happened yet.
     */
    private MenuItem deleteMenuItem;

    private MenuItem shareMenuItem;

    private MenuItem addSafeMenuItem;

    private MenuItem renameMenuItem;

    private MenuItem cloudUploadMenuItem;

    private MenuItem dashMenuItem;

    private AllSearchFragment allSearchFragment;

    private SearchFragment classificationSearchFragment;

    private ActionBar actionBar;

    /**
     * Created in initViews and handed to both fragments, so the activity and the fragments read
     * and change the same mode.
     */
    private ModeController modeManager;

    /**
     * Each task field holds at most one running task of its kind, because every start method
     * cancels and replaces the previous one first.
     */
    private AddSafeTask addSafeTask;

    private RenameTask renameTask;

    private DeleteTask deleteTask;

    private FavoriteTask favoriteTask;

    private UploadCloudTask cloudUploadTask;

    /**
     * Runs the debounced search, the delayed rename dialog and the delayed mode resets; onDestroy
     * removes only the two search runnables.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final CollapseCallback collapseCallback = new CollapseCallback();

    /**
     * Last text passed to setQuery; it stays null until the user types or restoreSearchView calls
     * setQuery(null).
     */
    private String searchQuery = null;

    /**
     * Replaced in onCreate from the "search_type" extra whenever the activity has an intent.
     */
    private Category searchType = Category.All;

    private final OperationResultListener operationListener = new OperationResultListener();

    /**
     * Set to true by the mode listener just before it expands the search field, so the
     * restoreSearchView call made by the expand listener returns at once; onPrepareOptionsMenu
     * then sets it back to false and runs restoreSearchView itself.
     */
    boolean needsExpand = false;

    /**
     * Set after SetPasswordActivity returns with request code 101 and the add-safe task has
     * started, so the next AddSafe completion also opens SafeBoxActivity.
     */
    private boolean addSafePending = false;

    /**
     * Posted with a 100 ms delay from the rename menu item; any earlier pending post is removed
     * first, so quick repeated taps open only one dialog.
     */
    private final Runnable showRenameRunnable = new Runnable() {
        public void run() {
            SearchActivity.this.showRename();
        }
    };

    private final SelectionListener selectionListener = new SelectionListener();

    /**
     * The debounced search, which passes true for both flags of search.
     */
    private final Runnable searchRunnable = new Runnable() {
        public void run() {
            SearchActivity.this.searchNow();
        }
    };

    /**
     * Posted by the mode listener on return to normal mode, to run the stored query again with
     * both flags false.
     */
    private final Runnable searchWithoutResetRunnable = new Runnable() {
        public void run() {
            SearchActivity.this.search(false, false);
        }
    };

    /**
     * One instance serves every task, so each completion takes the same path: leave editor mode,
     * refresh according to the operation type, then clear the selection.
     */
    private class OperationResultListener implements OperationListener {

        @Override
        public void onOperationDone(String filePath, OperationType operationType) {
            // Results can arrive after the activity is finishing or destroyed; in that case the
            // fragments and the mode are left untouched.
            if (!SearchActivity.this.isDestroyed() && !SearchActivity.this.isFinishing()) {
                modeManager.setMode(Mode.Normal);
                if (operationType == OperationType.Rename) {
                    if (searchType == Category.All) {
                        allSearchFragment.refreshCurrentAdapter();
                    } else {
                        classificationSearchFragment.notifyAdapterChanged();
                    }
                } else if (operationType == OperationType.Delete) {
                    if (searchType == Category.All) {
                        allSearchFragment.updateAdapterMode();
                    } else {
                        classificationSearchFragment.removeSelectedItems();
                    }
                } else if (operationType == OperationType.Favorite || operationType == OperationType.Unfavorite) {
                    // setPackage limits the broadcast to receivers in this app's package, so its
                    // other screens can refresh after a favorite change.
                    sendRefreshBroadcast();
                    refreshFragment();
                } else {
                    // An AddSafe result without the pending flag only refreshes the list. With the
                    // flag, it also opens SafeBoxActivity, and adds the "add_file" extra only when
                    // a screen lock exists.
                    if (operationType == OperationType.AddSafe && addSafePending) {
                        addSafePending = false;
                        refreshFragment();
                        Intent intent = new Intent(SearchActivity.this, SafeBoxActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (SystemUtils.hasScreenLock()) {
                            intent.putExtra("add_file", true);
                        }
                        startActivity(intent);
                    } else {
                        refreshFragment();
                    }
                }
                // The selection is cleared after every branch, so the refresh calls above still
                // run while the selected items are present.
                clearSelection();
            }
        }

        @Override
        public void onOperationStart(String filePath, OperationType operationType) {
            if (!(SearchActivity.this.isDestroyed() || SearchActivity.this.isFinishing())) {
                modeManager.setMode(Mode.Normal);
                refreshFragment();
                clearSelection();
            }
        }

        @Override
        public void showMessageResId(int resId) {
            OPToast.makeText(SearchActivity.this, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the activity through WeakModeListener and checks isReferentAlive before every use of
     * getReferent.
     */
    private static class ModeChangeListener extends ModeController.WeakModeListener<SearchActivity> {
        public ModeChangeListener(SearchActivity host) {
            super(host);
        }

        @Override
        public void onModeChanged(Mode mode) {
            if (isReferentAlive()) {
                // collapseSearch finishes the activity unless getMode reports Editor, so this
                // collapse keeps the screen open only when the controller already reports the new
                // mode.
                if (mode.equals(Mode.Editor)) {
                    getReferent().collapseSearch();
                } else {
                    getReferent().needsExpand = true;
                    getReferent().expandSearchView();
                    // The search is repeated only for a non-empty query, after 500 ms. For
                    // example, with the query "abc" the handler calls search(false, false) half a
                    // second later.
                    if (getReferent().searchQuery != null && getReferent().searchQuery.length() > 0) {
                        getReferent().mainHandler.postDelayed(getReferent().searchWithoutResetRunnable, 500);
                    }
                }
                // The menu is rebuilt after either transition, because onCreateOptionsMenu
                // inflates a different resource for each mode.
                getReferent().refreshMenu();
            }
        }
    }

    /**
     * Given to AllSearchFragment as its Refreshable, so a refresh from that fragment collapses the
     * search field and, outside Editor mode, finishes the activity.
     */
    private class CollapseCallback implements Refreshable {

        @Override
        public void refresh() {
            collapseSearch();
        }
    }

    private static class SearchQueryListener implements SearchView.OnQueryTextListener {
        private final WeakReference<SearchActivity> activityRef;

        public SearchQueryListener(SearchActivity searchActivity) {
            this.activityRef = new WeakReference<>(searchActivity);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView itself; searching is driven
            // only by text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String queryText) {
            SearchActivity searchActivity = activityRef.get();
            // Text equal to the stored query is ignored, so putting the stored text back into the
            // view does not schedule another search.
            if (!(searchActivity == null || queryText.equals(searchActivity.searchQuery))) {
                searchActivity.setQuery(queryText);
            }
            return true;
        }
    }

    private class SelectionListener implements ActionCallback {

        @Override
        public void onToggle(boolean isHide) {
        }

        @Override
        public void onAction() {
            invalidateOptionsMenu();
        }

        /**
         * states is used as a count: 0 shows the "please select" title, and for example 3 picks
         * the plural form of selected_files and formats it with 3.
         */
        @Override
        public void onActionAt(int states) {
            if (actionBar == null) {
                return;
            }
            if (states == 0) {
                actionBar.setTitle(getResources().getString(R.string.please_select_file));
                return;
            }
            actionBar.setTitle(getResources().getQuantityString(
                    R.plurals.selected_files, states, states));
        }
    }

    private class DeleteCallback implements FileOperationDialogs.OnDeleteConfirmListener {

        @Override
        public void onConfirmed() {
            // Any earlier delete task is cancelled before the new one starts, so at most one
            // delete runs at a time.
            cancelDeleteTask();
            deleteTask = new DeleteTask(SearchActivity.this, operationListener);
            deleteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
        }
    }

    private class RenameCallback implements FileOperationDialogs.OnFileRenameListener {

        @Override
        public void onRenamed(FileItem f, String newName) {
            cancelRenameTask();
            renameTask = new RenameTask(SearchActivity.this, f, newName, operationListener);
            renameTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
        }

        @Override
        public void onCancel() {
            modeManager.setMode(Mode.Normal);
            refreshFragment();
            clearSelection();
        }
    }

    public String getQuery() {
        return this.searchQuery;
    }

    /**
     * The keyboard is hidden through the window token of the focused view, so it stays visible
     * when nothing has focus. The activity then finishes unless the mode is Editor.
     */
    private void collapseSearch() {
        if (this.searchMenuItem != null) {
            this.searchMenuItem.collapseActionView();
            if (this.searchView != null) {
                this.searchView.clearFocus();
                View focusView = getCurrentFocus();
                InputMethodManager imm = getSystemService(InputMethodManager.class);
                if (!(imm == null || focusView == null)) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }
        }
        if (this.modeManager.getMode() != ModeController.Mode.Editor) {
            finish();
        }
    }

    /**
     * Calls cancel(true) on the task itself and then cancelTask, and drops the reference so a new
     * task can be created. The other cancel methods follow the same three steps.
     */
    private void cancelRenameTask() {
        if (this.renameTask != null) {
            this.renameTask.cancel(true);
            this.renameTask.cancelTask();
            this.renameTask = null;
        }
    }

    private void cancelDeleteTask() {
        if (this.deleteTask != null) {
            this.deleteTask.cancel(true);
            this.deleteTask.cancelTask();
            this.deleteTask = null;
        }
    }

    private void cancelFavoriteTask() {
        if (this.favoriteTask != null) {
            this.favoriteTask.cancel(true);
            this.favoriteTask.cancelTask();
            this.favoriteTask = null;
        }
    }

    private void cancelCloudUploadTask() {
        if (this.cloudUploadTask != null) {
            this.cloudUploadTask.cancel(true);
            this.cloudUploadTask.cancelTask();
            this.cloudUploadTask = null;
        }
    }

    private void clearSelection() {
        FileSelectionSet.getInstance().clear();
    }

    /**
     * Starts an AddSafeTask on the shared executor; cancelLoadTask is the method that cancels the
     * previous one.
     */
    private void startLoadTask() {
        cancelLoadTask();
        this.addSafeTask = new AddSafeTask(this, this.operationListener);
        this.addSafeTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
    }

    private void startFavoriteTask() {
        cancelFavoriteTask();
        this.favoriteTask = new FavoriteTask(this, this.operationListener);
        this.favoriteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
    }

    private void startCloudUploadTask() {
        cancelCloudUploadTask();
        this.cloudUploadTask = new UploadCloudTask(this, this.operationListener);
        this.cloudUploadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
    }

    /**
     * Sends "mode" 4 and request code 1000, which onActivityResult handles. cropSelected differs
     * only in sending 5.
     */
    private void copySelected() {
        if (getSelectedFiles().size() > 0) {
            Intent intent = new Intent(this, CopyOrCropActivity.class);
            intent.putExtra("mode", 4);
            startActivityForResult(intent, 1000);
            return;
        }
        OPToast.makeText(this, R.string.please_select_file,
                Toast.LENGTH_SHORT).show();
    }

    private void cropSelected() {
        if (getSelectedFiles().size() > 0) {
            Intent intent = new Intent(this, CopyOrCropActivity.class);
            intent.putExtra("mode", 5);
            startActivityForResult(intent, 1000);
            return;
        }
        OPToast.makeText(this, R.string.please_select_file,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the list held by the FileSelectionSet singleton, so every caller sees the same
     * current selection.
     */
    private ArrayList<FileItem> getSelectedFiles() {
        return FileSelectionSet.getInstance().getList();
    }

    private void setDisplayOptions() {
        if (this.actionBar != null) {
            this.actionBar.setDisplayOptions(4);
        }
    }

    private void readSearchType(Intent data) {
        // A missing extra passes -1 to getCategory.
        this.searchType = MediaCategories.getCategory(data.getIntExtra("search_type", -1));
    }

    /**
     * Runs only for the normal menu. The text colors come from theme attributes, and the search
     * field is expanded right away unless the mode is Editor.
     */
    private void setupSearchView(Menu menu) {
        this.searchMenuItem = menu.findItem(R.id.actionbar_search);
        this.searchView = (SearchView) this.searchMenuItem.getActionView();
        if (this.searchView != null) {
            EditText searchText = (EditText) this.searchView.findViewById(R.id.search_src_text);
            searchText.setTextColor(getColor(ThemeColorRes.resolveThemeAttrRes(searchText.getContext(),R.attr.search_text_normal_color)));
            searchText.setHintTextColor(getColor(ThemeColorRes.resolveThemeAttrRes(searchText.getContext(),R.attr.search_hint_color)));
            this.searchView.setIconifiedByDefault(false);
            this.searchView.setQueryHint(getResources().getString(R.string.search_toast));
            this.searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    SearchActivity.this.clearQueryListener();
                    if (!SearchActivity.this.modeManager.getMode().equals(Mode.Editor)) {
                        SearchActivity.this.finish();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                   SearchActivity.this.restoreSearchView();
                    return true;
                }
            });
            if (this.modeManager.getMode() != Mode.Editor) {
              expandSearchView();
            }
        }
    }

    /**
     * Item visibility is set here when the items are looked up: the cloud item needs the feature
     * flag and the owner user, and the dash item needs a supported device.
     */
    private void findMenuItems(Menu menu) {

        this.shareMenuItem = menu.findItem(R.id.actionbar_share);
        this.addSafeMenuItem = menu.findItem(R.id.actionbar_addsafe);
        this.addSafeMenuItem.setVisible(SystemUtils.refreshSafeBoxState(this));
        this.renameMenuItem = menu.findItem(R.id.actionbar_rename);
        this.deleteMenuItem = menu.findItem(R.id.actionbar_delete);
        this.cloudUploadMenuItem = menu.findItem(R.id.actionbar_cloud_belrafen_upload);
        this.cloudUploadMenuItem.setVisible(FeatureStubs.isFeatureEnabled(this) && SystemUtils.isOwnerUser());
        this.dashMenuItem = menu.findItem(R.id.actionbar_dash);
        this.dashMenuItem.setVisible(DeviceChecker.isSupportedDevice());
    }

    private void setupNormalMenu(Menu menu) {
        menu.setGroupVisible(R.id.editor_group, false);
        this.actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuBackIcon());
        this.actionBar.setTitle(MediaCategories.getTitleRes(this.searchType));
    }

    /**
     * Rename is enabled only for exactly one item; for example, two selected files disable it.
     * Share, add-safe and cloud upload are disabled when nothing is selected or the selection
     * contains a folder. Delete is not changed.
     */
    private void setupEditorMenu(Menu menu) {
        menu.setGroupVisible(R.id.normal_group, false);
        this.actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
        ArrayList<FileItem> selectedFiles = FileSelectionSet.getInstance().getList();
        if (selectedFiles.size() != 1) {
            this.renameMenuItem.setEnabled(false);
        } else {
            this.renameMenuItem.setEnabled(true);
        }
        if (selectedFiles.size() < 1 || FileOperations.containsFolder(selectedFiles)) {
            this.shareMenuItem.setEnabled(false);
            this.addSafeMenuItem.setEnabled(false);
            this.cloudUploadMenuItem.setEnabled(false);
            return;
        }
        this.shareMenuItem.setEnabled(true);
        this.addSafeMenuItem.setEnabled(true);
        this.cloudUploadMenuItem.setEnabled(true);
    }


    private void refreshMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Must run first in onCreate, because the mode listener, ensureNormalMode and
     * showSearchFragment all use modeManager.
     */
    private void initViews() {
        this.modeManager = new ModeController();
        this.actionBar = getActionBar();
        this.queryListener = new SearchQueryListener(this);
    }

    private void initModeListener() {
        this.modeManager.addListener(new ModeChangeListener(this));
    }

    /**
     * Looks up an existing fragment by tag and adds a new one only if none is found. Dependencies
     * are set again in both cases, so a fragment found by tag also gets this activity's controller
     * and listeners.
     */
    private void showSearchFragment() {
        Fragment newFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction newTransaction = fragmentManager.beginTransaction();
        if (this.searchType == Category.All) {
            this.allSearchFragment = (AllSearchFragment) fragmentManager.findFragmentByTag("all_search_fragment");
            if (this.allSearchFragment == null) {
                this.allSearchFragment = new AllSearchFragment();
                newTransaction.add(R.id.search_content, this.allSearchFragment, "all_search_fragment");
            }
            this.allSearchFragment.setDependencies(this.modeManager, this.selectionListener, this.collapseCallback);
            newFragment = this.allSearchFragment;
        } else {
            this.classificationSearchFragment = (SearchFragment) fragmentManager.findFragmentByTag("classication_search_fragment");
            if (this.classificationSearchFragment == null) {
                this.classificationSearchFragment = new SearchFragment();
                newTransaction.add(R.id.search_content, this.classificationSearchFragment, "classication_search_fragment");
            }
            this.classificationSearchFragment.setStateHandlers(this.modeManager, this.selectionListener);
            this.classificationSearchFragment.setSearchScope(this.searchType);
            newFragment = this.classificationSearchFragment;
        }
        newTransaction.show(newFragment);
        newTransaction.commitAllowingStateLoss();
        // Runs the commit at once, so the fragment is attached before onCreate returns and before
        // menu callbacks call into it.
        fragmentManager.executePendingTransactions();
    }


    private void sendRefreshBroadcast() {
        Intent refreshIntent = new Intent();
        refreshIntent.setAction("filemanager.refreshaction.broadcast");
        refreshIntent.setPackage("com.ixlalor.filemanager");
        sendBroadcast(refreshIntent);
    }

    private void confirmDelete() {
        if (getSelectedFiles().size() > 0) {
            FileOperationDialogs.showDeleteConfirmDialog(this, getSelectedFiles(),
                    new DeleteCallback());
        } else {
            OPToast.makeText(this, R.string.please_select_file,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showDetails() {
        if (getSelectedFiles().size() > 0) {
            FileOperationDialogs.showDetailDialog(this, getSelectedFiles());
            // The reset is posted, not run inline, so it happens after the current menu callback
            // returns, and the details dialog has already received the selected list before the
            // selection is cleared.
            this.mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    modeManager.setMode(Mode.Normal);
                    refreshFragment();
                    clearSelection();
                }
            });
            return;
        }
        OPToast.makeText(this, R.string.please_select_file,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the first selected item is renamed; setupEditorMenu enables rename only when exactly
     * one item is selected.
     */
    private void showRename() {
        if (getSelectedFiles().size() > 0) {
            FileOperationDialogs.showFileRenameDialog(this,
                    getSelectedFiles().get(0), new RenameCallback());
        } else {
            OPToast.makeText(this, R.string.please_select_file,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void setQuery(String query) {
        this.searchQuery = query;
        // Null or empty text reaches the fragment at once with no debounce; for example, clearing
        // the field schedules a fresh scan or search straight away.
        if (TextUtils.isEmpty(query)) {
            if (this.searchType == Category.All) {
                allSearchFragment.scheduleScan();
            } else {
                classificationSearchFragment.scheduleSearch();
            }
        } else {
            // Debounce typing: search only after 500 ms without further changes.
            this.mainHandler.removeCallbacks(this.searchRunnable);
            this.mainHandler.postDelayed(this.searchRunnable, 500);
        }
    }

    private void expandSearchView() {
        if (this.searchMenuItem != null) {
            this.searchMenuItem.expandActionView();
            if (this.searchView != null) {
                this.searchView.requestFocus();
            }
        }
    }

    /**
     * Used by the debounce; passes true for both isInit and isSetKeywords.
     */
    private void searchNow() {
        search(true, true);
    }

    private void refreshFragment() {
        if (this.searchType == Category.All) {
            this.allSearchFragment.refreshCurrentAdapter();
        } else {
            this.classificationSearchFragment.notifyAdapterChanged();
        }
    }

    private void ensureNormalMode() {
        // With Mode.NONE, onCreateOptionsMenu would inflate no menu at all, so a new controller is
        // moved to Normal first.
        if (this.modeManager.getMode() == ModeController.Mode.NONE) {
            this.modeManager.setMode(ModeController.Mode.Normal);
        }
    }

    /**
     * The flags are passed through unchanged: searchNow gives true and true, and the mode listener
     * gives false and false.
     */
    private void search(boolean isInit, boolean isSetKeywords) {
        if (this.searchType == Category.All) {
            this.allSearchFragment.startSearch(this.searchQuery, isInit, isSetKeywords);
        } else {
            this.classificationSearchFragment.startSearch(this.searchQuery, isInit, isSetKeywords);
        }
    }


    /**
     * The activity leaves editor mode as soon as SendFileActivity is started, but it does not
     * clear the selection here.
     */
    private void openSendFile() {
        Intent intent = new Intent(this, SendFileActivity.class);
        intent.putExtra("mark_flag", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        modeManager.setMode(Mode.Normal);
        refreshFragment();
    }

    private void openHomePage(Intent intent) {
        // A home page is opened only when the result has a non-empty "file_path".
        String fileName = intent.getStringExtra("file_path");
        if (!TextUtils.isEmpty(fileName)) {
            Intent noMyfileIntent = new Intent(this, HomePageActivity.class);
            noMyfileIntent.putExtra("type", 2);
            noMyfileIntent.putExtra("file_path", fileName);
            noMyfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(noMyfileIntent);
        }
    }

    private void restoreSearchView() {
        // Skipped while needsExpand is set. Otherwise the query listener is attached again, and
        // outside Editor mode an empty query triggers an immediate listing through setQuery(null),
        // while a stored query is put back into the view without submitting it.
        if (!this.needsExpand) {
            this.searchView.setOnQueryTextListener(this.queryListener);
            if (this.modeManager.getMode() != Mode.Editor) {
                if (TextUtils.isEmpty(this.searchQuery)) {
                    setQuery(null);
                } else {
                    this.searchView.setQuery(this.searchQuery, false);
                }
            }
        }
    }

    private void clearQueryListener() {
        if (this.searchView != null) {
            this.searchView.setOnQueryTextListener(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 comes from copy and crop. The mode returns to Normal only when no
        // "file_path" comes back, while the selection is always cleared. Request code 101 comes
        // from SetPasswordActivity and starts the pending add-safe flow.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (TextUtils.isEmpty(data.getStringExtra("file_path"))) {
                this.modeManager.setMode(ModeController.Mode.Normal);
            }
            clearSelection();
            openHomePage(data);
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            startLoadTask();
            this.addSafePending = true;
        }
    }

    public void selectAll() {
        if (this.searchType == Category.All) {
            this.allSearchFragment.refreshList();
        } else {
            this.classificationSearchFragment.toggleSelectAll();
        }
    }

    /**
     * In Editor mode, back only leaves editor mode and clears the selection; in any other mode it
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.modeManager.getMode() == ModeController.Mode.Editor) {
            this.modeManager.setMode(ModeController.Mode.Normal);
            refreshFragment();
            clearSelection();
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_main_search_activity);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        initViews();
        initModeListener();
        setDisplayOptions();
        ensureNormalMode();
        // searchType has to be read before showSearchFragment, because that call uses it to pick
        // which fragment to show.
        if (getIntent() != null) {
            readSearchType(getIntent());
        }
        showSearchFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Editor and Normal inflate different menu resources. In any other mode no menu is
        // inflated, and only the superclass result is returned.
        if (this.modeManager.getMode() == ModeController.Mode.Editor) {
            getMenuInflater().inflate(R.menu.me_search_activity_edit, menu);
            findMenuItems(menu);
        } else if (this.modeManager.getMode() == ModeController.Mode.Normal) {
            getMenuInflater().inflate(R.menu.me_search_activity, menu);
            setupSearchView(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void cancelLoadTask() {
        if (this.addSafeTask != null) {
            this.addSafeTask.cancel(true);
            this.addSafeTask.cancelTask();
            this.addSafeTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        clearQueryListener();
        // Pending debounced searches are removed so they cannot run against the fragments after
        // the activity is destroyed.
        this.mainHandler.removeCallbacks(this.searchRunnable);
        this.mainHandler.removeCallbacks(this.searchWithoutResetRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item lookups happen here too, because the stored items may still be missing after a
        // mode change. The editor items are found only when deleteMenuItem is null, and the search
        // view is set up only when one of its references is null.
        if (this.modeManager.getMode() == ModeController.Mode.Editor) {
            if (this.deleteMenuItem == null) {
                findMenuItems(menu);
            }
        } else if (this.modeManager.getMode() == ModeController.Mode.Normal && (this.searchMenuItem == null || this.searchView == null)) {
            setupSearchView(menu);
        }
        if (this.modeManager.getMode() == ModeController.Mode.Editor) {
            setupEditorMenu(menu);
        } else if (this.modeManager.getMode() == ModeController.Mode.Normal) {
            setupNormalMenu(menu);
            // needsExpand is cleared before restoreSearchView is called, so the restore that the
            // expand listener skipped runs at this point.
            this.needsExpand = false;
            this.restoreSearchView();
        }
        return super.onPrepareOptionsMenu(menu);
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

            case R.id.actionbar_dash:
                // Airplane mode only shows a warning. When the hotspot is on, the share service is
                // not running and the confirmation has not been turned off, a dialog runs
                // openSendFile; in every other case it runs directly.
                if (SystemUtils.isAirplaneModeOn(this)) {
                    DeviceUtils.showAirplaneModeWarning(this);
                } else if (DeviceUtils.isWifiApEnabled(this) && !ShareNetworkUtils.isServiceRunning(this) &&
                        !SharePreferenceUtil.isNotShowFileDashConfirm(this)) {
                    DeviceUtils.showOpenFileDialog(this, () -> openSendFile());
                } else {
                    openSendFile();
                }
                break;
            case R.id.actionbar_copy:
                copySelected();
                break;
            case R.id.actionbar_crop:
                cropSelected();
                break;
            case R.id.actionbar_cloud_belrafen_upload:
                startCloudUploadTask();
                break;
            case R.id.actionbar_delete:
                confirmDelete();
                break;
            case R.id.actionbar_details:
                showDetails();
                break;
            case R.id.actionbar_favorite:
                startFavoriteTask();
                break;
            case R.id.actionbar_rename:
                this.mainHandler.removeCallbacks(this.showRenameRunnable);
                this.mainHandler.postDelayed(this.showRenameRunnable, 100);
                break;
            case R.id.actionbar_addsafe:
                // If the safe box is set up, the task starts right away. Otherwise a screen lock
                // leads to the app-locker confirmation, and without one the password dialog starts
                // SetPasswordActivity with request code 101.
                if (SharePreferenceUtil.isSafeBoxSetUp(this)) {
                    startLoadTask();
                } else if (SystemUtils.hasScreenLock()) {
                    SystemUtils.launchAppLockerConfirm(this);
                } else {
                    FileOperationDialogs.showPasswordSetDialog(this, host -> {
                        Intent intent = new Intent(host, SetPasswordActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        host.startActivityForResult(intent, 101);
                    });
                }
                break;
            case R.id.actionbar_share:
                // Inside the terms check, the fragment is refreshed and the selection cleared at
                // once, while the return to Normal mode waits 500 ms on the handler.
                TermsGuard.runWithTermsCheck(this, () -> {
                    FileOperations.shareFiles(this, FileSelectionSet.getInstance().getList());
                    this.mainHandler.postDelayed(() -> modeManager.setMode(Mode.Normal), 500);
                    refreshFragment();
                    clearSelection();
                });
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
