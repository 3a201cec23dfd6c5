/*
 * Shows the safe box contents in a browse fragment and keeps them behind a device-credential
 * check. onCreate builds the mode controller, toolbar and fragment, then registers a
 * screen-off/close-dialogs receiver and a content observer on the safe box URI. onResume starts
 * the credential screen unless awaitingUnlock is set, and onActivityResult either sets that flag
 * or finishes. onStop and the receiver reset the flag or finish when the user leaves. Menu actions
 * open dialogs or start async tasks; their shared listener returns the mode controller to Normal,
 * clears the FileSelectionSet singleton and schedules a fragment refresh.
 */
package com.ixlalor.filemanager.safebox;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.operation.CreateSafeFolderTask;
import com.ixlalor.filemanager.operation.DeleteTask;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.MoveToOrOutFolderTask;
import com.ixlalor.filemanager.operation.OperationListener;
import com.ixlalor.filemanager.operation.RenameSafeFolderTask;
import com.ixlalor.filemanager.operation.RenameSafeTask;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.safebox.database.SafeContanse;
import com.ixlalor.filemanager.safebox.preference.CleanSafeboxDialogPreference;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.lib.widget.actionbar.Toolbar;
import com.ixlalor.lib.widget.OPToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SafeBoxActivity extends BaseFragmentActivity {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult;
     * FUNC_APP_LOCKER_FINISH is compared against the result code returned by the settings or
     * search screens, not the request code.
     */
    private static final int FUNC_GO_TO_SECURTIY_SETTING = 104;
    private static final int FUNC_GO_TO_SEARCH = 103;
    private static final int FUNC_GO_TO_MOVETO_SAFE_FOLDER = 102;
    private static final int FUNC_APP_LOCKER = 106;
    private static final int FUNC_APP_LOCKER_FINISH = 105;

    /**
     * Holds the activity only through a weak reference, so a broadcast that arrives after the
     * activity has been collected does nothing.
     */
    private static class ScreenOffReceiver extends BroadcastReceiver {
        private final WeakReference<SafeBoxActivity> activityRef;

        public ScreenOffReceiver(SafeBoxActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SafeBoxActivity activity = activityRef.get();
            // On screen off, a device with a screen lock goes straight back to the credential
            // screen, so the box must be unlocked again; without a screen lock the activity simply
            // finishes.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && activity != null) {
                if (SystemUtils.hasScreenLock()) {
                    launchPasswordLayout(activity);
                } else {
                    Logger.logInfo("SafeBoxActivity onReceive ACTION_SCREEN_OFF finish");
                    activity.finishActivity();
                }
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) && activity != null) {
                Logger.logInfo("SafeBoxActivity onReceive ACTION_CLOSE_SYSTEM_DIALOGS finish");
                activity.finishActivity();
            }
        }
    }

    /**
     * Invalidates the options menu on every mode change, so onPrepareOptionsMenu can swap the
     * normal and editor menu groups.
     */
    private static class ModeCallback extends ModeController.WeakModeListener<SafeBoxActivity> {

        public ModeCallback(SafeBoxActivity activity) {
            super(activity);
        }

        @Override
        public void onModeChanged(ModeController.Mode mode) {
            // The listener holds the activity weakly, so the menu is refreshed only while it is
            // still reachable.
            if (isReferentAlive()) {
                getReferent().refreshOptionsMenu();
            }
        }
    }

    /**
     * Implemented by the browseCallback field and handed to the fragment through setListeners,
     * which lets the fragment drive the title and the select-all item.
     */
    public interface BrowseCallback extends ActionCallback {
        void setTitle(String title);
    }

    public interface Callback {
        void setViewIntent(boolean viewIntent);
    }

    /**
     * The boolean is written straight into launchingSubActivity by the selectionListener field.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean isSelected);
    }

    /**
     * Registered with notifyForDescendants true on the main-thread handler, so any change under
     * the safe box URI schedules a fragment refresh on the UI thread.
     */
    private static class SafeBoxContentObserver extends ContentObserver {
        WeakReference<SafeBoxActivity> activityRef;

        public SafeBoxContentObserver(Handler handler, SafeBoxActivity activity) {
            super(handler);
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onChange(boolean selfChange) {
            SafeBoxActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.browseFragment.scheduleRefresh();
            }
        }
    }

    /**
     * Cancels any running delete and restores the fragment's selection before building the task,
     * because the task takes the fragment's folder list as it is at that moment.
     */
    private class DeleteCallback implements FileOperationDialogs.OnDeleteConfirmListener {
        @Override
        public void onConfirmed() {
            cancelDeleteTask();
            browseFragment.restoreSelected();
            deleteTask = new DeleteTask(SafeBoxActivity.this, new SafeBoxOperationListener(),
                    browseFragment.getFolderList());
            deleteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * Only one folder-creation task is kept; a second name entry cancels the first task before
     * starting a new one.
     */
    private class NewFolderCallback implements FileOperationDialogs.OnNameInputListener {
        @Override
        public void onNameEntered(String name) {
            cancelNewFolderTask();
            newFolderTask = new CreateSafeFolderTask(SafeBoxActivity.this, name, new SafeBoxOperationListener());
            newFolderTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * Handles renaming of plain files (itemType 1). Cancelling returns to Normal mode and drops
     * the selection, just as a finished operation does.
     */
    private class RenameCallback implements FileOperationDialogs.OnFileRenameListener {
        @Override
        public void onCancel() {
            Logger.logInfo("SafeBoxActivity onClickCancel");
            modeController.setMode(ModeController.Mode.Normal);
            browseFragment.notifyDataChanged();
            clearSelection();
        }

        @Override
        public void onRenamed(FileItem item, String newName) {
            cancelRenameTask();
            renameTask = new RenameSafeTask(SafeBoxActivity.this, newName, new SafeBoxOperationListener());
            // This task runs on backgroundExecutor, while the other tasks in this class use
            // defaultExecutor.
            renameTask.executeOnExecutor(FilemanagerApplication.backgroundExecutor);
        }
    }

    /**
     * Handles renaming of safe box folder entries, chosen by renameSelected for any item whose
     * itemType is not 1.
     */
    private class PasswordCallback implements FileOperationDialogs.OnSafeboxRenameListener {
        @Override
        public void onCancel() {
            modeController.setMode(ModeController.Mode.Normal);
            browseFragment.notifyDataChanged();
            clearSelection();
        }

        @Override
        public void onRenamed(SafeBoxEntry2 entry, String newName) {
            cancelPasswordTask();
            passwordTask = new RenameSafeFolderTask(SafeBoxActivity.this, entry, newName,
                    new SafeBoxOperationListener());
            passwordTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * One instance per task; every task reports progress and results through it.
     */
    private class SafeBoxOperationListener implements OperationListener {
        @Override
        public void showMessageResId(int resId) {
            OPToast.makeText(SafeBoxActivity.this, resId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onOperationDone(String message, OperationListener.OperationType operationType) {
            Activity activity = SafeBoxActivity.this;
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                if (operationType != OperationListener.OperationType.NewSafeFolder) {
                    modeController.setMode(ModeController.Mode.Normal);
                    browseFragment.notifyDataChanged();
                    clearSelection();
                }
                browseFragment.scheduleRefresh();
            }
        }

        @Override
        public void onOperationStart(String message, OperationListener.OperationType operationType) {
            Activity activity = SafeBoxActivity.this;
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                modeController.setMode(ModeController.Mode.Normal);
                browseFragment.notifyDataChanged();
                clearSelection();
            }
        }
    }

    private SafeBoxBrowseFragment browseFragment;
    private ActionBar actionBar;

    private ModeController modeController;
    /**
     * Main-looper handler used by the content observer, the deferred reset in showDetails and the
     * delayed finish in onBackPressed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BrowseCallback browseCallback = new BrowseCallback() {
        @Override
        public void onAction() {
            invalidateOptionsMenu();
        }

        @Override
        public void onActionAt(int position) {
            if (position == 0) {
                actionBar.setTitle(getString(R.string.please_select_file));
            } else {
                String title = getResources().getQuantityString(R.plurals.selected_files, position, position);
                actionBar.setTitle(title);
            }
        }

        @Override
        public void onToggle(boolean isHasSelectedAll) {
            // selectAllItem stays null until onCreateOptionsMenu runs, so a toggle that comes
            // before the menu exists is ignored.
            if (selectAllItem != null) {
                if (isHasSelectedAll) {
                    selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                    selectAllItem.setTitle(R.string.actions_unselect_text);
                } else {
                    selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                    selectAllItem.setTitle(R.string.actions_select_text);
                }
            }
        }

        @Override
        public void setTitle(String title) {
            // An empty or null title falls back to the safe box name.
            actionBar.setTitle(TextUtils.isEmpty(title) ? SafeBoxActivity.this.getString(R.string.safebox) : title);
        }
    };

    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onSelectionChanged(boolean isSelectionEmpty) {
            launchingSubActivity = isSelectionEmpty;
        }
    };
    /**
     * While true, onResume does not start the credential screen. It is set by a successful
     * credential result or the "add_file" extra, and cleared in onStop and by a
     * FUNC_APP_LOCKER_FINISH result when a screen lock exists.
     */
    private boolean awaitingUnlock = false;

    private final ScreenOffReceiver screenReceiver = new ScreenOffReceiver(this);

    /**
     * Cached in onCreateOptionsMenu and used by onPrepareOptionsMenu and browseCallback; all are
     * null before the first menu inflation.
     */
    private MenuItem searchItem;
    private MenuItem sortItem;
    private MenuItem selectAllItem;
    private MenuItem renameItem;
    private MenuItem unsafeItem;
    private MenuItem newFolderItem;
    private MenuItem moveToFolderItem;
    private MenuItem moveOutFolderItem;
    private ContentObserver contentObserver;

    /**
     * Maps dialog rows 0 to 3 to fixed SortOrder values: for example, row 1 gives
     * SortOrder.fromValue(5), which goes to the fragment. Any other index only dismisses the
     * dialog.
     */
    private final DialogInterface.OnClickListener sortDialogListener = (dialogInterface, i) -> {
        SortOrder sortOrder;
        switch (i) {
            case 0:
                sortOrder = SortOrder.fromValue(3);
                applySort(sortOrder);
                break;
            case 1:
                sortOrder = SortOrder.fromValue(5);
                applySort(sortOrder);
                break;
            case 2:
                sortOrder = SortOrder.fromValue(6);
                applySort(sortOrder);
                break;
            case 3:
                sortOrder = SortOrder.fromValue(0);
                applySort(sortOrder);
                break;
            default:
                break;
        }
        dialogInterface.dismiss();
    };

    /**
     * Set true before starting one of this activity's own sub-screens, so onStop neither finishes
     * nor resets awaitingUnlock. onResume and onStop clear it again.
     */
    private boolean launchingSubActivity;
    /**
     * At most one task of each kind is referenced; starting another first cancels and drops the
     * previous one through the matching cancel helper.
     */
    private DeleteTask deleteTask;
    private CreateSafeFolderTask newFolderTask;
    private MoveToOrOutFolderTask moveOutTask;
    private RenameSafeTask renameTask;
    private RenameSafeFolderTask passwordTask;

    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Package-level entry point used by the screen-off receiver to reach the private launcher.
     */
    static void launchPasswordLayout(Activity activity) {
        goToPasswordLayout(activity);
    }

    private void applySort(SortOrder sortOrder) {
        if (browseFragment != null) {
            browseFragment.setSortType(sortOrder);
        }
    }

    /**
     * Starts an explicitly named credential-confirmation activity in another package, for result
     * FUNC_APP_LOCKER. If it cannot be started, for example because the activity does not exist,
     * the activity finishes rather than showing the contents unchecked.
     */
    private static void goToPasswordLayout(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.ixlalor.applocker", "com.ixlalor.applocker.ConfirmDeviceCredentialActivity"));
            intent.putExtra("OP_APP_LOCKER", false);
            intent.putExtra("OP_APP_LOCKER_COMPONENT", "com.ixlalor.filemanager/com.ixlalor.filemanager.safebox.SafeBoxActivity");
            activity.startActivityForResult(intent, FUNC_APP_LOCKER);
        } catch (Exception e) {
            Logger.logInfo("SafeBoxActivity goToPasswordLayout Exception:" + e);
            activity.finish();
        }
    }

    /**
     * cancel(true) stops the AsyncTask and may interrupt its thread, cancelTask stops the task's
     * own work, and nulling the field lets the next request start fresh.
     */
    private void cancelDeleteTask() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask.cancelTask();
            deleteTask = null;
        }
    }

    /**
     * Same pattern as the other cancel helpers, but the move task is stopped through cancelMove.
     */
    private void cancelMoveOutTask() {
        if (moveOutTask != null) {
            moveOutTask.cancel(true);
            moveOutTask.cancelMove();
            moveOutTask = null;
        }
    }

    private void cancelNewFolderTask() {
        if (newFolderTask != null) {
            newFolderTask.cancel(true);
            newFolderTask.cancelTask();
            newFolderTask = null;
        }
    }

    private void cancelPasswordTask() {
        if (passwordTask != null) {
            passwordTask.cancel(true);
            passwordTask.cancelRename();
            passwordTask = null;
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
     * Clears both selection stores: the move and open-in-home paths read FileSelectionSet, while
     * the delete path reads the fragment's folder list.
     */
    private void clearSelection() {
        FileSelectionSet.getInstance().clear();
        if (browseFragment != null && browseFragment.getFolderList() != null) {
            browseFragment.getFolderList().clear();
        }
    }

    private void selectAll() {
        browseFragment.clearSelection();
    }

    /**
     * restoreSelected runs first so FileSelectionSet holds the current picks. The list is checked
     * empty before HomePageActivity is opened; an empty list only shows a toast.
     */
    private void openInHomePage() {
        if (null != browseFragment) {
            browseFragment.restoreSelected();
        }
        if (getSelectedFiles().size() > 0) {
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.putExtra("mode", 7);
            intent.putExtra("type", 1);
            intent.setFlags(0x04000000);
            startActivity(intent);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the global selection list that restoreSelected fills, not a list owned by this
     * activity.
     */
    private ArrayList<FileItem> getSelectedFiles() {
        return FileSelectionSet.getInstance().getList();
    }

    private ArrayList<SafeItemEntry> getSelectedItems() {
        return browseFragment.getSelectedItems();
    }

    /**
     * In onCreate this runs before showBrowseFragment, so browseFragment is still null and the
     * title falls back to the safe box name.
     */
    private void setupActionBar() {
        actionBar = getActionBar();
        if (actionBar != null) {
            int mask = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
            actionBar.setDisplayOptions(mask);
            String title = browseFragment != null && !TextUtils.isEmpty(browseFragment.getCurrentPath()) ?
                    browseFragment.getCurrentPath() : getString(R.string.safebox);
            actionBar.setTitle(title);
        }
    }

    /**
     * Must run before showBrowseFragment and before the menu is prepared, because both read
     * modeController. Starting in Normal also triggers the first menu invalidation through
     * ModeCallback.
     */
    private void initModeController() {
        modeController = new ModeController();
        modeController.addListener(new ModeCallback(this));
        modeController.setMode(ModeController.Mode.Normal);
    }

    private boolean isAllSelected() {
        return browseFragment.hasSelection();
    }

    /**
     * Both registrations are undone in onDestroy; the observer is kept in a field for that
     * purpose.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(screenReceiver, intentFilter);
        contentObserver = new SafeBoxContentObserver(handler, this);
        getContentResolver().registerContentObserver(SafeContanse.CONTENT_URI, true, contentObserver);
    }

    private void deleteSelected() {
        if (null != browseFragment) {
            browseFragment.restoreSelected();
            if (browseFragment.getSelectedItems().size() > 0) {
                FileOperationDialogs.showSafeboxDeleteDialog(this, getSelectedItems(),
                        new DeleteCallback());
            } else {
                OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The reset back to Normal mode is posted to the main handler, so it runs after this menu
     * callback returns rather than while the dialog is being built.
     */
    private void showDetails() {
        if (null != browseFragment) {
            browseFragment.restoreSelected();
            if (browseFragment.getSelectedItems().size() > 0) {
                FileOperationDialogs.showSafeboxDetailDialog(this, getSelectedItems());
                handler.post(() -> {
                    modeController.setMode(ModeController.Mode.Normal);
                    browseFragment.notifyDataChanged();
                    clearSelection();
                });
            } else {
                OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the first selected item is used. itemType 1 opens the file rename dialog with the first
     * FileSelectionSet entry; any other type renames the entry's folder.
     */
    private void renameSelected() {
        if (null != browseFragment) {
            browseFragment.restoreSelected();
            // Single select by now.
            if (browseFragment.getSelectedItems().size() > 0) {
                SafeItemEntry entry = browseFragment.getSelectedItems().get(0);
                if (entry.itemType == 1) {
                    FileOperationDialogs.showFileRenameDialog(SafeBoxActivity.this, getSelectedFiles().get(0),
                            new RenameCallback());
                } else {
                    FileOperationDialogs.showSafeboxRenameDialog(SafeBoxActivity.this, entry.folder,
                            new PasswordCallback());
                }
            } else {
                OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The dialog is opened with the stored safe box sort mode, so the current choice can be shown.
     */
    private void showSortDialog() {
        FileOperationDialogs.showSortDialog(this, SharePreferenceUtil.getSafeBoxSortMode(this),
                sortDialogListener);
    }

    /**
     * The fragment is found again by tag after recreation, and its listeners are always set again,
     * because a restored instance would otherwise keep no reference to this activity's controller
     * and callbacks.
     */
    private void showBrowseFragment() {
        if (!(this.isFinishing() || this.isDestroyed())) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            browseFragment = (SafeBoxBrowseFragment) fragmentManager.findFragmentByTag("browse_fragment_tag");
            if (browseFragment == null) {
                browseFragment = new SafeBoxBrowseFragment();
                transaction.replace(R.id.safe_content, browseFragment, "browse_fragment_tag");
            }
            browseFragment.setListeners(modeController, browseCallback, selectionListener);
            // Executing pending transactions right away attaches the fragment before
            // getCurrentPath is read for the title below.
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            invalidateOptionsMenu();
            // Set title.
            String title = browseFragment != null && !TextUtils.isEmpty(browseFragment.getCurrentPath()) ?
                    browseFragment.getCurrentPath() : getString(R.string.safebox);
            actionBar.setTitle(title);
        }
    }

    /**
     * Marked as a sub-activity launch, so onStop does not treat leaving for settings as leaving
     * the safe box.
     */
    private void openSecuritySettings() {
        launchingSubActivity = true;
        Intent intent = new Intent(this, SecuritySettingsPreferenceActivity.class);
        intent.setFlags(0x04000000);
        startActivityForResult(intent, FUNC_GO_TO_SECURTIY_SETTING);
    }

    /**
     * Runs the move task with false and a null destination on the current FileSelectionSet; an
     * empty selection only shows a toast.
     */
    private void moveOutOfSafeFolder() {
        if (null != browseFragment) {
            browseFragment.restoreSelected();
        }
        if (getSelectedFiles().size() > 0) {
            cancelMoveOutTask();
            moveOutTask = new MoveToOrOutFolderTask(this, false,
                    null, getSelectedFiles(), new SafeBoxOperationListener());
            moveOutTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only starts the folder picker; the actual move is reported back through onActivityResult
     * with FUNC_GO_TO_MOVETO_SAFE_FOLDER.
     */
    private void moveToSafeFolder() {
        if (null != browseFragment) {
            browseFragment.restoreSelected();
        }
        if (getSelectedFiles().size() > 0) {
            launchingSubActivity = true;
            Intent intent = new Intent(this, MoveToSafeFolderActivity.class);
            intent.setFlags(0x04000000);
            startActivityForResult(intent, FUNC_GO_TO_MOVETO_SAFE_FOLDER);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void openSearch() {
        launchingSubActivity = true;
        Intent intent = new Intent(this, SafeBoxSearchActivity.class);
        intent.setFlags(0x04000000);
        startActivityForResult(intent, FUNC_GO_TO_SEARCH);
    }

    /**
     * Lets the static ScreenOffReceiver finish the activity.
     */
    private void finishActivity() {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.logInfo("SafeBoxActivity onActivityResult requestCode=" + requestCode + "...resultCode=" + resultCode);
        boolean finishSelf = false;
        if (requestCode == FUNC_APP_LOCKER) {
            if (resultCode == Activity.RESULT_OK) {
                // if we confirmePwd, clear push pwd
                SharePreferenceUtil.clearSafeOldPassword(this);
                if (getIntent().getBooleanExtra("clean_safe_file", false)) {
                    CleanSafeboxDialogPreference.CleanSafeboxTask task =
                            new CleanSafeboxDialogPreference.CleanSafeboxTask(this);
                    task.executeOnExecutor(FilemanagerApplication.defaultExecutor);
                    Logger.logInfo("SafeBoxActivity onActivityResult FUNC_APP_LOCKER finish");
                    finishSelf = true;
                } else {
                    awaitingUnlock = true;
                }
            } else {
                Logger.logInfo("SafeBoxActivity onActivityResult FUNC_APP_LOCKER fail finish");
                finishSelf = true;
            }
        } else if ((requestCode == FUNC_GO_TO_MOVETO_SAFE_FOLDER || requestCode == FUNC_GO_TO_SEARCH) &&
                resultCode == Activity.RESULT_OK) {
            modeController.setMode(ModeController.Mode.Normal);
            clearSelection();
            browseFragment.scheduleRefresh();
        } else {
            boolean funcOK = false;
            if (requestCode == FUNC_GO_TO_SECURTIY_SETTING) {
                funcOK = true;
            } else if (requestCode == FUNC_GO_TO_SEARCH) {
                funcOK = true;
            }
            if (funcOK) {
                if (resultCode == FUNC_APP_LOCKER_FINISH) {
                    if (SystemUtils.hasScreenLock()) {
                        awaitingUnlock = false;
                    } else {
                        Logger.logInfo("SafeBoxActivity onActivityResult other requestcode finish");
                        finishSelf = true;
                    }
                }
            }
        }
        // Finishing is deferred to the end, so each branch only decides whether to finish.
        if (finishSelf) {
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        Logger.logInfo("SafeBoxActivity onBackPressed");
        if (modeController.getMode() == ModeController.Mode.Editor) {
            modeController.setMode(ModeController.Mode.Normal);
            browseFragment.notifyDataChanged();
            clearSelection();
        } else if (browseFragment != null && !TextUtils.isEmpty(browseFragment.getCurrentPath())) {
            browseFragment.filterByKeyword("");
        } else {
            Intent intent = new Intent(SafeBoxActivity.this, HomePageActivity.class);
            startActivity(intent);
            handler.postDelayed(this::finish, 200);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        initModeController();
        setContentView(R.layout.la_safebox_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);

        setupActionBar();
        showBrowseFragment();

        registerReceivers();
        // The "add_file" extra matters only on devices with a screen lock, where true skips the
        // first credential prompt in onResume.
        if (SystemUtils.hasScreenLock()) {
            awaitingUnlock = getIntent().getBooleanExtra("add_file", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.me_safebox_activity, menu);
        searchItem = menu.findItem(R.id.actionbar_search);
        sortItem = menu.findItem(R.id.actionbar_safe_sort);
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        renameItem = menu.findItem(R.id.actionbar_rename);
        unsafeItem = menu.findItem(R.id.actionbar_unsafe);
        newFolderItem = menu.findItem(R.id.actionbar_safe_new_folder);
        moveToFolderItem = menu.findItem(R.id.actionbar_move_to_folder);
        moveOutFolderItem = menu.findItem(R.id.actionbar_move_out_folder);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(screenReceiver);
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.actionbar_search:
                openSearch();
                break;
            case R.id.actionbar_safe_sort:
                showSortDialog();
                break;
            case R.id.actionbar_securtiy:
                openSecuritySettings();
                break;
            case R.id.actionbar_selectall:
                selectAll();
                break;
            case R.id.actionbar_unsafe:
                openInHomePage();
                break;
            case R.id.actionbar_move_out_folder:
                moveOutOfSafeFolder();
                break;
            case R.id.actionbar_move_to_folder:
                moveToSafeFolder();
                break;
            case R.id.actionbar_rename:
                renameSelected();
                break;
            case R.id.actionbar_details:
                showDetails();
                break;
            case R.id.actionbar_delete:
                deleteSelected();
                break;
            case R.id.actionbar_safe_new_folder:
                FileOperationDialogs.showNameInputDialog(SafeBoxActivity.this, new NewFolderCallback());
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (SystemUtils.hasScreenLock()) {
            menu.removeItem(R.id.actionbar_securtiy);
        }
        if (menu.size() == 0) {
            menu.clear();
            getMenuInflater().inflate(R.menu.me_safebox_activity, menu);
            selectAllItem = menu.findItem(R.id.actionbar_selectall);
            renameItem = menu.findItem(R.id.actionbar_rename);
        }
        if (modeController.getMode() == ModeController.Mode.Normal) {
            menu.setGroupVisible(R.id.normal_group, true);
            menu.setGroupVisible(R.id.editor_group, false);
            // Set title.
            String title = browseFragment != null && !TextUtils.isEmpty(browseFragment.getCurrentPath()) ?
                    browseFragment.getCurrentPath() : getString(R.string.safebox);
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuBackIcon());
            // New folder appears only at the root (empty path); search and sort are disabled when
            // the fragment has no items, for example a count of 0.
            if (browseFragment == null || !TextUtils.isEmpty(browseFragment.getCurrentPath())) {
                newFolderItem.setVisible(false);
            } else {
                newFolderItem.setVisible(true);
            }
            if (browseFragment == null || (browseFragment.getItemCount() <= 0)) {
                searchItem.setEnabled(false);
                sortItem.setEnabled(false);
            } else {
                searchItem.setEnabled(true);
                sortItem.setEnabled(true);
            }
        } else if (modeController.getMode() == ModeController.Mode.Editor) {
            menu.setGroupVisible(R.id.normal_group, false);
            menu.setGroupVisible(R.id.editor_group, true);
            // Rename is enabled only when exactly one item is selected: 2 selected items disable
            // it, 1 enables it.
            if (browseFragment != null && browseFragment.getSelectedItems().size() != 1) {
                renameItem.setEnabled(false);
            } else {
                renameItem.setEnabled(true);
            }
            if (browseFragment != null && isAllSelected()) {
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
            // At the root, selecting one file (type 1) and one folder (type 2) disables both
            // unsafe and move-to. Inside a folder, move-out replaces move-to.
            if (browseFragment != null) {
                if (TextUtils.isEmpty(browseFragment.getCurrentPath())) {
                    moveToFolderItem.setVisible(true);
                    moveOutFolderItem.setVisible(false);
                    boolean isCanUnSafeBox;
                    ArrayList<SafeItemEntry> itemList = browseFragment.getSelectedItems();
                    if (itemList == null || itemList.size() <= 0) {
                        isCanUnSafeBox = true;
                    } else {
                        isCanUnSafeBox = true;
                        // Folders cannot be moved out of the safe box.
                        for (SafeItemEntry entry : itemList) {
                            if (entry.itemType == 2) {
                                isCanUnSafeBox = false;
                                break;
                            }
                        }
                    }
                    unsafeItem.setEnabled(isCanUnSafeBox);
                    moveToFolderItem.setEnabled(isCanUnSafeBox);
                } else {
                    unsafeItem.setEnabled(true);
                    moveToFolderItem.setVisible(false);
                    moveOutFolderItem.setVisible(true);
                }
            } else {
                unsafeItem.setEnabled(true);
                moveToFolderItem.setVisible(false);
                moveOutFolderItem.setVisible(false);
            }
            actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        launchingSubActivity = false;
        if (SystemUtils.hasScreenLock() && !awaitingUnlock) {
            goToPasswordLayout(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!launchingSubActivity) {
            if (SystemUtils.hasScreenLock()) {
                awaitingUnlock = false;
            } else {
                Logger.logInfo("SafeBoxActivity onStop finish");
                finish();
            }
        } else {
            launchingSubActivity = false;
        }
    }
}
