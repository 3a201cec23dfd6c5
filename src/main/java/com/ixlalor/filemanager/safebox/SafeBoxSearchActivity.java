/*
 * Runs a search screen over the safe box: it hosts a SafeBoxSearchFragment and turns text typed
 * into the action bar SearchView into fragment searches after a 500 ms pause, using a main-looper
 * Handler. A ModeController switches the screen between a search menu in Normal mode and an edit
 * menu in Editor mode, and ModeChangeListener reacts to each switch by collapsing or re-expanding
 * the search and rebuilding the menu. Delete, rename, details and the two move actions work on the
 * global FileSelectionSet, which most of them first fill through the fragment's exportSelected.
 * OperationListener returns the screen to Normal mode and refreshes results when a task starts or
 * ends. In onStop the activity finishes itself unless the leaving or moving flag marks an exit
 * through back or a move in progress.
 */
package com.ixlalor.filemanager.safebox;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.Toolbar;

import app.annotation.GestureTransparent;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.operation.DeleteTask;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.OperationListener.OperationType;
import com.ixlalor.filemanager.operation.RenameSafeTask;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.ThemeColorRes;
import com.ixlalor.lib.widget.SearchView;
import com.ixlalor.lib.widget.OPToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@GestureTransparent(transparentGestureButton = true)
public class SafeBoxSearchActivity extends BaseFragmentActivity {

    /**
     * The activity's own implementation, menuRefreshListener, acts only on onQueryChanged, where
     * it rebuilds the options menu; the ActionCallback methods are left empty.
     */
    public interface SearchListener extends ActionCallback {

        /**
         * invoked when query text changed
         */
        void onQueryChanged(String query);
    }

    /**
     * The activity passes its implementation to the fragment as moveCallback, which copies the
     * argument straight into the activity's moving flag.
     */
    public interface MovingStateListener {
        /**
         * invoked to tell whether a move is in progress, which keeps the activity from finishing in onStop.
         */
        void onMovingChanged(boolean moveOut);
    }

    /**
     * Static and checked with isReferentAlive before each use, so a notification that arrives
     * after the activity is gone does nothing.
     */
    private static final class ModeChangeListener
            extends ModeController.WeakModeListener<SafeBoxSearchActivity> {

        public ModeChangeListener(SafeBoxSearchActivity activity) {
            super(activity);
        }

        @Override
        public void onModeChanged(ModeController.Mode newMode) {
            if (!isReferentAlive()) {
                return;
            }
            if (newMode.equals(ModeController.Mode.Editor)) {
                getReferent().exitSearch();
            } else {
                // Setting queryPaused before expanding makes attachQueryListener, reached through
                // onMenuItemActionExpand, return at once, so expanding does not reschedule the
                // query; instead a non-empty query is rerun after 500 ms through
                // delayedSearchRunnable.
                getReferent().queryPaused = true;
                getReferent().expandSearchView();
                if (getReferent().query != null && getReferent().query.length() > 0) {
                    getReferent().handler.postDelayed(getReferent().delayedSearchRunnable, 500);
                }
            }
            // Invalidating makes onCreateOptionsMenu inflate the menu for the new mode; in Normal
            // mode onPrepareOptionsMenu then clears queryPaused and attaches the query listener
            // again.
            getReferent().refreshMenu();
        }
    }

    private static class QueryTextListener implements SearchView.OnQueryTextListener {
        private final WeakReference<SafeBoxSearchActivity> activityRef;

        public QueryTextListener(SafeBoxSearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            final SafeBoxSearchActivity activity = activityRef.get();
            // Text equal to the stored query is ignored, so when attachQueryListener restores the
            // text with setQuery it does not trigger a second search.
            if (activity != null && !newText.equals(activity.query)) {
                activity.scheduleSearch(newText);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit is not handled here; searches start only from text changes.
            return false;
        }
    }

    private class RenameListener implements FileOperationDialogs.OnFileRenameListener {

        @Override
        public void onRenamed(FileItem item, String newName) {
            // Any earlier rename task is cancelled first, so one rename runs at a time; it runs on
            // the background executor with its own OperationListener.
            cancelRenameTask();
            renameTask = new RenameSafeTask(SafeBoxSearchActivity.this, newName,
                    new OperationListener());
            renameTask.executeOnExecutor(FilemanagerApplication.backgroundExecutor);
        }

        @Override
        public void onCancel() {
            // Cancelling the dialog leaves Editor mode, refreshes the list and empties the shared
            // selection.
            modeManager.setMode(ModeController.Mode.Normal);
            searchFragment.refresh();
            clearSelection();
        }
    }

    private class DeleteListener implements FileOperationDialogs.OnDeleteConfirmListener {

        @Override
        public void onConfirmed() {
            // As with rename, a running delete is cancelled before a new one starts; delete runs
            // on the default executor and reports to the shared operationListener.
            cancelDeleteTask();
            deleteTask = new DeleteTask(SafeBoxSearchActivity.this, operationListener);
            deleteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    private class OperationListener implements com.ixlalor.filemanager.operation.OperationListener {

        @Override
        public void showMessageResId(int resId) {
            OPToast.makeText(SafeBoxSearchActivity.this, resId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onOperationStart(String targetFolderPath, OperationType operation) {
            // Task callbacks can arrive after the activity is finishing or destroyed; they are
            // dropped then, before the fragment or mode is touched.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            modeManager.setMode(ModeController.Mode.Normal);
            refreshResults();
            clearSelection();
        }

        @Override
        public void onOperationDone(String targetFolderPath, OperationType operation) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // Creating a safe folder only schedules a reload and keeps the mode and selection;
            // every other operation also returns to Normal mode, refreshes the list and clears the
            // selection.
            if (operation == OperationType.NewSafeFolder) {
                searchFragment.scheduleReload();
            } else {
                modeManager.setMode(ModeController.Mode.Normal);
                searchFragment.refresh();
                searchFragment.scheduleReload();
                clearSelection();
            }
        }
    }

    private final SearchListener menuRefreshListener = new SearchListener() {
        @Override
        public void onQueryChanged(String query) {
            invalidateOptionsMenu();
        }

        @Override
        public void onToggle(boolean show) {

        }

        @Override
        public void onAction() {

        }

        @Override
        public void onActionAt(int position) {

        }
    };

    /**
     * Shared by the delete task; the rename task is given a fresh instance.
     */
    private final OperationListener operationListener = new OperationListener();

    /**
     * Bound to the main looper so both search runnables run on the UI thread; onDestroy removes
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SearchView searchView;
    private SafeBoxSearchFragment searchFragment;
    private ActionBar actionBar;

    private QueryTextListener queryListener;
    private ModeController modeManager;
    private DeleteTask deleteTask;
    private RenameSafeTask renameTask;
    private MenuItem searchMenuItem;
    private MenuItem renameMenuItem;
    private MenuItem moveMenuItem;

    /**
     * Last text passed to scheduleSearch; null until the first change, and also set to null when
     * the search is cleared.
     */
    private String query = null;
    private MediaCategories.Category searchType = MediaCategories.Category.All;

    /**
     * Package-private because ModeChangeListener sets it; onPrepareOptionsMenu clears it in Normal
     * mode.
     */
    boolean queryPaused = false;

    /**
     * leaving is set only by the last branch of onBackPressed and cleared in onResume; moving is
     * set by moveToSafeFolder or by the fragment through moveCallback, and onStop clears it.
     */
    private boolean leaving = false;
    private boolean moving = false;

    private void configureActionBar() {
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    private void bindEditMenuItems(Menu menu) {
        renameMenuItem = menu.findItem(R.id.actionbar_rename);
        moveMenuItem = menu.findItem(R.id.actionbar_move_to_folder);
    }

    /**
     * Attaches the text listener and then, outside Editor mode, restores the screen for the stored
     * query: an empty query clears the fragment's results, while a non-empty one is written back
     * into the field without submitting.
     */
    private void attachQueryListener() {
        if (queryPaused) {
            return;
        }
        searchView.setOnQueryTextListener(queryListener);
        if (modeManager.getMode() != ModeController.Mode.Editor) {
            if (TextUtils.isEmpty(query)) {
                scheduleSearch(null);
            } else {
                searchView.setQuery(query, false);
            }
        }
    }

    /**
     * Looks up the search item, colours its text and hint from theme attributes and sets the hint.
     * In Normal mode it expands the field so the screen opens ready to type.
     */
    private void bindSearchView(Menu menu) {
        searchMenuItem = menu.findItem(R.id.actionbar_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchEditText.setTextColor(getColor(ThemeColorRes.resolveThemeAttrRes(searchEditText
                    .getContext(), R.attr.search_text_normal_color)));
            searchEditText.setHintTextColor(getColor(ThemeColorRes.resolveThemeAttrRes(
                    searchEditText.getContext(), R.attr.search_hint_color)));
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(getResources().getString(R.string.search_toast));
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    attachQueryListener();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // The listener is removed before finishing so the collapse cannot fire more
                    // query changes.
                    detachQueryListener();
                    // Collapsing in Editor mode comes from exitSearch while items are being
                    // edited, so the activity stays open; any other collapse closes the screen.
                    if (!modeManager.getMode().equals(ModeController.Mode.Editor)) {
                        finish();
                    }
                    return true;
                }
            });
            if (modeManager.getMode() != ModeController.Mode.Editor) {
                expandSearchView();
            }
        }
    }

    /**
     * Both the AsyncTask cancel and the task's own cancelTask are called before the reference is
     * dropped.
     */
    private void cancelDeleteTask() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask.cancelTask();
            deleteTask = null;
        }
    }

    private void cancelRenameTask() {
        if (renameTask != null) {
            renameTask.cancel(true);
            renameTask.cancelTask();
            renameTask = null;
        }
    }

    /**
     * The selection is a process-wide singleton, so clearing it here also clears it for any other
     * screen that reads FileSelectionSet.
     */
    private void clearSelection() {
        FileSelectionSet.getInstance().clear();
    }

    private void configureNormalMenu(Menu menu) {
        menu.setGroupVisible(R.id.editor_group, false);
        actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuBackIcon());
        actionBar.setTitle(MediaCategories.getTitleRes(searchType));
    }

    private void detachQueryListener() {
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
    }

    /**
     * Reads the global selection as it stands, without calling exportSelected first; an empty
     * selection shows a toast instead of the dialog.
     */
    private void deleteSelected() {
        // get files
        ArrayList<FileItem> files = getSelectedFiles();
        if (files.size() > 0) {
            FileOperationDialogs.showDeleteConfirmDialog(SafeBoxSearchActivity.this, files, new DeleteListener());
        } else {
            OPToast.makeText(SafeBoxSearchActivity.this, R.string.please_select_file,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collapses the search item, drops focus and hides the soft keyboard from the focused view's
     * window, then finishes unless the mode is Editor.
     */
    private void exitSearch() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
            if (searchView != null) {
                searchView.clearFocus();
                View focusView = getCurrentFocus();
                InputMethodManager manager = getSystemService(InputMethodManager.class);
                if (manager != null && focusView != null) {
                    manager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
            }
        }
        if (modeManager.getMode() != ModeController.Mode.Editor) {
            finish();
        }
    }

    /**
     * Returns the fragment's selected entries, not every result; showDetails passes them to the
     * details dialog.
     */
    private ArrayList<SafeItemEntry> getSearchResults() {
        return searchFragment.getSelectedItems();
    }

    private void hideNormalGroup(Menu menu) {
        menu.setGroupVisible(R.id.normal_group, false);
        actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
    }

    /**
     * Must run first in onCreate: setModeListener, tryInitMode and every menu callback use
     * modeManager.
     */
    private void initFields() {
        modeManager = new ModeController();
        actionBar = getActionBar();
        queryListener = new QueryTextListener(this);
    }

    private void moveToSafeFolder() {
        if (searchFragment != null) {
            // exportSelected runs before getSelectedFiles so the global set holds this screen's
            // selection when it is checked.
            searchFragment.exportSelected();
        }
        ArrayList<FileItem> movedItems = getSelectedFiles();
        if (movedItems.size() > 0) {
            // moving is set before the new activity covers this one, so onStop keeps this activity
            // alive while the folder picker is shown.
            moving = true;
            Intent intent = new Intent(this, MoveToSafeFolderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 102);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the home page with the extras mode 7 and type 1 for the selected files and leaves
     * Editor mode. moving stays false here, so onStop finishes this activity with result 105 once
     * the home page covers it.
     */
    private void moveOutOfSafeBox() {
        if (searchFragment != null) {
            searchFragment.exportSelected();
        }
        ArrayList<FileItem> movedItems = getSelectedFiles();
        if (movedItems.size() > 0) {
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.putExtra("mode", 7);
            intent.putExtra("type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            modeManager.setMode(ModeController.Mode.Normal);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 102, from moveToSafeFolder, is handled: on RESULT_OK the move is done, so
        // the selection is cleared and RESULT_OK is passed back before finishing; any other result
        // leaves the screen as it was.
        switch (requestCode) {
            case 102:
                if (resultCode == RESULT_OK) {
                    modeManager.setMode(ModeController.Mode.Normal);
                    clearSelection();
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Back undoes one step at a time: Editor mode returns to Normal; otherwise a non-empty
     * fragment query such as "ab" is cleared; only with no query does the activity set leaving,
     * return RESULT_OK and finish.
     */
    @Override
    public void onBackPressed() {
        if (modeManager.getMode() == ModeController.Mode.Editor) {
            modeManager.setMode(ModeController.Mode.Normal);
            refreshResults();
            clearSelection();
        } else if (searchFragment != null && !TextUtils.isEmpty(searchFragment.getSearchQuery())) {
            searchFragment.setSearchQuery("");
        } else {
            leaving = true;
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Order matters: initFields creates modeManager before the listener is added, tryInitMode sets
     * Normal mode before any menu is built, and the search type is read before showSearchFragment,
     * which adds a fragment only for the All category.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_main_search_activity);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        initFields();
        setModeListener();
        configureActionBar();
        tryInitMode();
        if (getIntent() != null) {
            readSearchType(getIntent());
        }
        showSearchFragment();
    }

    /**
     * Inflates the edit menu in Editor mode and the search menu in Normal mode; in any other mode
     * the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (modeManager.getMode() == ModeController.Mode.Editor) {
            getMenuInflater().inflate(R.menu.me_safebox_search_activity_edit, menu);
            bindEditMenuItems(menu);
        } else if (modeManager.getMode() == ModeController.Mode.Normal) {
            getMenuInflater().inflate(R.menu.me_search_activity, menu);
            bindSearchView(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        detachQueryListener();
        // Drops pending searches so they cannot run against a destroyed activity.
        handler.removeCallbacks(searchRunnable);
        handler.removeCallbacks(delayedSearchRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_delete: {
                deleteSelected();
                break;
            }
            case R.id.actionbar_details: {
                showDetails();
                break;
            }
            case R.id.actionbar_rename: {
                renameSelected();
                break;
            }
            case R.id.actionbar_move_to_folder: {
                moveToSafeFolder();
                break;
            }
            case R.id.actionbar_unsafe: {
                moveOutOfSafeBox();
                break;
            }
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Binds the search view when the menu is in Normal mode and the item or view is not yet
        // known, such as when it was not found while the menu was first created.
        if (modeManager.getMode() != ModeController.Mode.Editor
                && modeManager.getMode() == ModeController.Mode.Normal
                && (searchMenuItem == null || searchView == null)) {
            bindSearchView(menu);
        }
        if (modeManager.getMode() == ModeController.Mode.Editor) {
            hideNormalGroup(menu);
            // Rename is enabled only when exactly one item is selected; with 0 or 2 selected it is
            // disabled.
            if (searchFragment != null && searchFragment.getSelectedItems().size() != 1) {
                renameMenuItem.setEnabled(false);
            } else {
                renameMenuItem.setEnabled(true);
            }
            if (searchFragment != null) {
                moveMenuItem.setVisible(true);
                // Move is disabled as soon as any selected item is a safe file; an empty or null
                // selection leaves it enabled.
                boolean canMove = true;
                ArrayList<SafeItemEntry> items = searchFragment.getSelectedItems();
                if (items != null && items.size() > 0) {
                    for (SafeItemEntry item : items) {
                        if (searchFragment.isSafeFile(item)) {
                            canMove = false;
                            break;
                        }
                    }
                }
                moveMenuItem.setEnabled(canMove);
            } else {
                moveMenuItem.setVisible(false);
            }
            actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
        } else if (modeManager.getMode() == ModeController.Mode.Normal) {
            configureNormalMenu(menu);
            // This is where the pause set by ModeChangeListener ends, so the listener is attached
            // again once the Normal menu is shown.
            queryPaused = false;
            attachQueryListener();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        leaving = false;
    }

    /**
     * Runs whenever the activity leaves the foreground: unless back or a move caused it, the
     * activity returns 105 and finishes. The moving flag covers only one stop and is cleared
     * afterwards.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!leaving && !moving) {
            setResult(105);
            finish();
        }
        if (moving) {
            moving = false;
        }
    }

    /**
     * Typed queries search with timerTask and filterResult both true, while the rerun after Editor
     * mode passes both as false.
     */
    private final Runnable searchRunnable = () -> runDelayedSearch();

    private final Runnable delayedSearchRunnable = () -> startRealSearch(false, false);

    private void readSearchType(Intent intent) {
        // A missing extra is passed on as -1 for getCategory to map.
        searchType = MediaCategories.getCategory(
                intent.getIntExtra("search_type", -1));
    }

    private void refreshMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Refreshes only for the All category, the only case in which showSearchFragment creates the
     * fragment.
     */
    private void refreshResults() {
        if (searchType == MediaCategories.Category.All) {
            searchFragment.refresh();
        }
    }

    /**
     * Opens the rename dialog only when the first selected entry has item type 1. If that entry is
     * a folder nothing happens, and the file renamed is the first one in the global set.
     */
    private void renameSelected() {
        if (searchFragment != null) {
            searchFragment.exportSelected();
            if (searchFragment.getSelectedItems().size() > 0) {

                // get the file.
                final SafeItemEntry selected = searchFragment.getSelectedItems().get(0);
                // item type 1 marks a file entry
                if (selected.itemType == 1) {
                    FileOperationDialogs.showFileRenameDialog(SafeBoxSearchActivity.this,
                            getSelectedFiles().get(0), new RenameListener());
                }
            } else {
                OPToast.makeText(SafeBoxSearchActivity.this, R.string.please_select_file, Toast
                        .LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Debounces typing: every call cancels the pending search, so typing "a" then "ab" within 500
     * ms runs one search, for "ab". An empty query clears the results at once without scheduling
     * anything.
     */
    private void scheduleSearch(String query) {
        this.query = query;
        handler.removeCallbacks(searchRunnable);
        if (TextUtils.isEmpty(query)) {
            if (searchFragment != null) {
                searchFragment.clearSearch();
            }
        } else {
            handler.postDelayed(searchRunnable, 500);
        }
    }

    private void startRealSearch(boolean timerTask, boolean filterResult) {
        // Does nothing until a query has been set and the fragment exists.
        if (query != null && searchFragment != null) {
            Logger.logInfo("SafeBoxSearchActivity: startRealSearch: " + query);
            searchFragment.search(query, timerTask, filterResult);
        }
    }

    private void showDetails() {
        if (searchFragment != null) {
            searchFragment.exportSelected();
            if (searchFragment.getSelectedItems().size() > 0) {
                FileOperationDialogs.showSafeboxDetailDialog(SafeBoxSearchActivity.this,
                        getSearchResults());
                // Posted so the reset to Normal mode runs after the current menu callback returns,
                // with the dialog already shown.
                handler.post(() -> {
                    modeManager.setMode(ModeController.Mode.Normal);
                    searchFragment.refresh();
                    clearSelection();
                });
            } else {
                OPToast.makeText(SafeBoxSearchActivity.this, R.string.please_select_file, Toast
                        .LENGTH_SHORT).show();
            }
        }
    }

    private void runDelayedSearch() {
        startRealSearch(true, true);
    }

    private void setModeListener() {
        modeManager.addListener(new ModeChangeListener(this));
    }

    /**
     * Reuses a fragment found by its tag, as after recreation, and otherwise adds a new one;
     * listeners are set again either way. For categories other than All the transaction is empty
     * and searchFragment stays null. The pending transactions are run at once so the fragment is
     * attached before the menu is rebuilt.
     */
    private void showSearchFragment() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        if (searchType == MediaCategories.Category.All) {
            if ((searchFragment = (SafeBoxSearchFragment) fm.findFragmentByTag("safe_box_search_fragment")) == null) {
                searchFragment = new SafeBoxSearchFragment();
                transaction.add(R.id.search_content, searchFragment, "safe_box_search_fragment");
            }
            searchFragment.setListeners(modeManager, menuRefreshListener, moveCallback);
            transaction.show(searchFragment);
        }
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
        invalidateOptionsMenu();
    }

    private ArrayList<FileItem> getSelectedFiles() {
        return FileSelectionSet.getInstance().getList();
    }

    private void expandSearchView() {
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
            if (searchView != null) {
                searchView.requestFocus();
            }
        }
    }

    /**
     * The controller starts in NONE; it is moved to Normal so the first menu gets the search
     * layout.
     */
    private void tryInitMode() {
        Logger.logInfo("TryInitMode: " + modeManager.getMode());
        if (modeManager.getMode() == ModeController.Mode.NONE) {
            modeManager.setMode(ModeController.Mode.Normal);
        }
    }

    private MovingStateListener moveCallback = moving -> SafeBoxSearchActivity.this.moving = moving;
}
