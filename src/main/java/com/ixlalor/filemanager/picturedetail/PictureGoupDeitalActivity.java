/*
 * Hosts one picture bucket, named and identified by intent extras, inside a detail fragment, and
 * runs the file actions the toolbar menu offers on the current selection. A ModeController
 * switches between Normal and Editor. Each mode change reaches this activity through a weak
 * listener and rebuilds the menu, where onPrepareOptionsMenu sets icons, titles and enabled items
 * from the shared FileSelectionSet. Rename, delete, favorite and add-to-safe-box run as background
 * tasks on the application executor. Their results come back through OperationCallback, which
 * resets the mode, refreshes the fragment and clears the selection.
 */
package com.ixlalor.filemanager.picturedetail;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.Toolbar;

import app.annotation.GestureTransparent;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.filedash.server.SendFileActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.ActionCallback;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.operation.AddSafeTask;
import com.ixlalor.filemanager.operation.DeleteTask;
import com.ixlalor.filemanager.operation.FavoriteTask;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.OperationListener;
import com.ixlalor.filemanager.operation.RenameTask;
import com.ixlalor.filemanager.safebox.SafeBoxActivity;
import com.ixlalor.filemanager.safebox.SetPasswordActivity;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.util.DeviceChecker;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.lib.widget.OPToast;

import java.util.ArrayList;

@GestureTransparent(transparentGestureButton = true)
public class PictureGoupDeitalActivity extends BaseFragmentActivity {

    private ActionBar actionBar;
    private String bucketName = null;
    private long bucketId;
    private boolean requestFile = false;
    private MenuItem selectAllItem;
    private MenuItem renameItem;
    private MenuItem shareItem;
    private MenuItem dashItem;
    private PictureDetailFragment detailFragment;
    private ModeController selectionManager;
    private Resources resources;
    private RenameTask renameTask;
    private DeleteTask deleteTask;
    private FavoriteTask favoriteTask;
    private AddSafeTask safeTask;
    /**
     * Set once the safe box password has been created; on the next AddSafe result it makes
     * onOperationDone open the safe box.
     */
    private boolean pendingSafeAdd = false;
    /**
     * Posts to the main looper, used to delay the rename dialog and to defer the reset after the
     * details dialog.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OperationCallback operationCallback = new OperationCallback();
    /**
     * One shared Runnable instance, so removeCallbacks can drop a rename that is still waiting.
     */
    private final Runnable renameAction = () -> showRenameDialog();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_picturedetail_activity);
        // initViews must come first: it creates selectionManager, which setupFragment passes to
        // the fragment.
        initViews();
        // The extras are read before setupFragment because the fragment is configured with
        // bucketId and requestFile.
        readIntentExtras(getIntent());
        setupFragment();
        initSelectionState();
        configureActionBar();
        showDetailFragment();
    }

    @Override
    protected void onDestroy() {
        cancelRenameTask();
        cancelDeleteTask();
        cancelFavoriteTask();
        cancelSafeTask();
        super.onDestroy();
    }

    private void showDetailFragment(){
        commitDetailFragment();
    }

    @Override
    public void onBackPressed() {
        // In Editor mode, Back only leaves selection mode and drops the selection; the activity
        // finishes only from Normal mode.
        if (selectionManager.getMode() == ModeController.Mode.Editor) {
            selectionManager.setMode(ModeController.Mode.Normal);
            refreshDetailFragment();
            clearSelection();
        } else {
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Editor mode shows a close icon and adjusts the editor items: rename needs exactly one
        // selected item, and share needs at least one item and no folders.
        if (selectionManager.getMode() == ModeController.Mode.Editor) {
            actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuCloseIcon());
            ArrayList<FileItem> selection = getSelectedItems();
            if (selection.size() != 1) {
                renameItem.setEnabled(false);
            }
            if (selection.size() < 1 || FileOperations.containsFolder(selection)) {
                shareItem.setEnabled(false);
            }
            if (isAllSelected()) {
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
        } else {
            // Normal mode hides the whole editor group and shows the bucket name as the title.
            menu.setGroupVisible(R.id.editor_group, false);
            actionBar.setHomeAsUpIndicator(FileThumbnails.getMenuBackIcon());
            actionBar.setTitle(bucketName);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button behaves exactly like Back, so in Editor mode it leaves
                // selection mode.
                onBackPressed();
                break;
            case R.id.actionbar_selectall:
                selectAll();
                break;
            case R.id.actionbar_share:{
                // The share goes ahead only after the terms check, and the selection is cleared
                // only after the files are handed to shareFiles.
                TermsGuard.runWithTermsCheck(this, new Runnable() {
                    @Override
                    public void run() {
                        FileOperations.shareFiles(PictureGoupDeitalActivity.this, FileSelectionSet.getInstance().getList());
                        selectionManager.setMode(ModeController.Mode.Normal);
                        refreshDetailFragment();
                        clearSelection();
                    }
                });
                break;
            }
            case R.id.actionbar_copy:
                openCopyPage();
                break;
            case R.id.actionbar_crop:
                openCropPage();
                break;
            case R.id.actionbar_favorite:
                startFavoriteTask();
                break;
            case R.id.actionbar_details:
                showDetails();
                break;
            case R.id.actionbar_dash:{
                // Airplane mode blocks sending and shows a warning instead.
                if (SystemUtils.isAirplaneModeOn(this)) {
                    DeviceUtils.showAirplaneModeWarning(this);
                } else {
                    // A confirmation comes first only when the Wi-Fi hotspot is on, the share
                    // service is not running and the user has not turned the confirmation off; in
                    // every other case the send page opens directly.
                    if (DeviceUtils.isWifiApEnabled(this)
                            && !ShareNetworkUtils.isServiceRunning(this) &&
                            !SharePreferenceUtil.isNotShowFileDashConfirm(this)) {
                        DeviceUtils.showOpenFileDialog(this, () -> openSendFilePage());
                    } else {
                        openSendFilePage();
                    }
                }
            }
            break;
            case R.id.actionbar_rename:{
                // Delay the rename dialog so the menu can close first
                mainHandler.removeCallbacks(renameAction);
                mainHandler.postDelayed(renameAction, 100);
            }
            break;
            case R.id.actionbar_delete:
                deleteSelected();
                break;
            case R.id.actionbar_addsafe:{
                // If no safe box exists yet, one is set up first: with a screen lock the system
                // confirmation is launched, otherwise a password dialog leads to
                // SetPasswordActivity. The add task starts only from onActivityResult once that
                // returns.
                if (!SharePreferenceUtil.isSafeBoxSetUp(this)) {
                    boolean hasScreenLock = SystemUtils.hasScreenLock();
                    if (hasScreenLock) {
                        SystemUtils.launchAppLockerConfirm(this);
                    }else {
                        FileOperationDialogs.showPasswordSetDialog(this, new FileOperationDialogs.OnPasswordSetListener() {
                            @Override
                            public void onPasswordSet(Activity activity) {
                                Intent setPasswordIntent = new Intent(activity,
                                        SetPasswordActivity.class);
                                setPasswordIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Request code 101 is checked again in onActivityResult.
                                activity.startActivityForResult(setPasswordIntent, 101);
                            }
                        });
                    }
                } else {
                    startSafeTask();
                }
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.me_picturedetail_activity, menu);
        bindMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the password setup, request 101, starts the add task; a
        // cancelled setup does nothing.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                startSafeTask();
                // Set after the task starts so that its AddSafe result opens the safe box instead
                // of only clearing.
                pendingSafeAdd = true;
            }
        }
    }

    private void readIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        bucketName = intent.getStringExtra("bucket_name");
        // A missing bucket id reads as -1; a null intent leaves the field at its default of 0.
        bucketId = intent.getLongExtra("bucket_id",-1);
        requestFile = intent.getBooleanExtra("request_file",false);
    }

    private void bindMenuItems(Menu menu) {
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        renameItem = menu.findItem(R.id.actionbar_rename);
        shareItem = menu.findItem(R.id.actionbar_share);
        dashItem = menu.findItem(R.id.actionbar_dash);
        // The send entry is shown only on devices that DeviceChecker supports.
        dashItem.setVisible(DeviceChecker.isSupportedDevice());
    }

    private void cancelRenameTask() {
        // Both the task's cancel(true) and its own cancelTask are called, and the field is nulled
        // so a second call does nothing. The other three cancel methods follow the same pattern.
        if (renameTask != null) {
            renameTask.cancel(true);
            renameTask.cancelTask();
            renameTask = null;
        }
    }

    private void cancelDeleteTask() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask.cancelTask();
            deleteTask = null;
        }
    }

    private void cancelFavoriteTask() {
        if (favoriteTask != null) {
            favoriteTask.cancel(true);
            favoriteTask.cancelTask();
            favoriteTask = null;
        }
    }

    private void cancelSafeTask() {
        if (safeTask != null) {
            safeTask.cancel(true);
            safeTask.cancelTask();
            safeTask = null;
        }
    }

    private void startSafeTask() {
        // Any earlier add task is cancelled first, so only one is held at a time;
        // startFavoriteTask does the same.
        cancelSafeTask();
        safeTask = new AddSafeTask(this, operationCallback);
        safeTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void startFavoriteTask() {
        cancelFavoriteTask();
        favoriteTask = new FavoriteTask(this, operationCallback);
        favoriteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("filemanager.refreshaction.broadcast");
        // Setting the package sends the refresh broadcast only to receivers in that package.
        intent.setPackage("com.ixlalor.filemanager");
        sendBroadcast(intent);
    }

    private void clearSelection() {
        FileSelectionSet.getInstance().clear();
    }

    private void showDetails() {
        if (getSelectedItems().size() > 0) {
            FileOperationDialogs.showDetailDialog(this, getSelectedItems());
            // The reset is posted rather than run at once, so it comes after the details dialog
            // has been given the selected items.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    selectionManager.setMode(ModeController.Mode.Normal);
                    refreshDetailFragment();
                    clearSelection();
                }
            });
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void showRenameDialog() {
        if (getSelectedItems().size() > 0) {
            // Only the first selected item is renamed; the menu allows rename only when exactly
            // one is selected.
            FileOperationDialogs.showFileRenameDialog(this, getSelectedItems().get(0), new RenameCallback());
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void openCopyPage() {
        if (getSelectedItems().size() > 0) {
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.putExtra("mode", 4);
            intent.putExtra("type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Unlike share or details, the selection is not cleared here; the mode is switched to
            // Copy after the home page is started.
            selectionManager.setMode(ModeController.Mode.Copy);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void openCropPage() {
        if (getSelectedItems().size() > 0) {
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.putExtra("mode", 5);
            intent.putExtra("type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // As in openCopyPage, the selection is kept and the mode becomes Crop.
            selectionManager.setMode(ModeController.Mode.Crop);
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        actionBar = getActionBar();
        selectionManager = new ModeController();
        resources = getResources();
    }

    private void setupFragment() {
        // After a recreation the fragment manager may still hold the fragment under this tag. It
        // is reused then, and configured again in either case so it gets the new controller and
        // listener.
        detailFragment = (PictureDetailFragment) getSupportFragmentManager().
                findFragmentByTag("group_detail_fragment");
        if (detailFragment == null) {
            detailFragment = new PictureDetailFragment();
        }
        detailFragment.configure(selectionManager, bucketId,requestFile,new SelectionListener());
    }

    private boolean isAllSelected() {
        return detailFragment.hasSelection();
    }

    private void initSelectionState() {
        selectionManager.setMode(ModeController.Mode.Normal);
        // The listener holds the activity weakly, so the controller does not keep a finished
        // activity alive.
        selectionManager.addListener(new ActivityRefListener(this));
    }

    private static class ActivityRefListener extends ModeController.WeakModeListener<PictureGoupDeitalActivity> {
        public ActivityRefListener(PictureGoupDeitalActivity activity) {
            super(activity);
        }

        @Override
        public void onModeChanged(ModeController.Mode mode) {
            // Refreshes the menu only while the activity is still reachable through the weak
            // reference.
            if (isReferentAlive()) {
                getReferent().refreshOptionsMenu();
            }
        }
    }

    private void commitDetailFragment() {
        // No transaction is started once the activity is finishing or destroyed.
        boolean isInvalidState = isFinishing() || isDestroyed();
        if (!isInvalidState) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, detailFragment, "group_detail_fragment");
            // commitAllowingStateLoss lets the replace go through even after the instance state
            // has been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private ArrayList<FileItem> getSelectedItems() {
        return FileSelectionSet.getInstance().getList();
    }

    private void refreshDetailFragment() {
        detailFragment.refreshAdapter();
    }

    public void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    private void configureActionBar() {
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    private void openSendFilePage() {
        Intent intent = new Intent(this, SendFileActivity.class);
        intent.putExtra("mark_flag", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Only the mode goes back to Normal here; the shared selection is left in place.
        selectionManager.setMode(ModeController.Mode.Normal);
        refreshDetailFragment();
    }

    public void selectAll() {
        detailFragment.selectAll();
    }

    public void deleteSelected() {
        if (getSelectedItems().size() > 0) {
            // Deletion starts only after the user confirms in the dialog, through
            // TaskStartCallback.
            FileOperationDialogs.showDeleteConfirmDialog(this, getSelectedItems(), new TaskStartCallback());
        } else {
            OPToast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    private class TaskStartCallback implements FileOperationDialogs.OnDeleteConfirmListener {
        @Override
        public void onConfirmed() {
            // Any running delete is cancelled before a new one is created, so only the newest task
            // is tracked.
            cancelDeleteTask();
            deleteTask = new DeleteTask(PictureGoupDeitalActivity.this, operationCallback);
            deleteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    private class RenameCallback implements FileOperationDialogs.OnFileRenameListener {
        @Override
        public void onCancel() {
            // Cancelling the rename dialog leaves selection mode and drops the selection.
            selectionManager.setMode(ModeController.Mode.Normal);
            refreshDetailFragment();
            clearSelection();
        }
        @Override
        public void onRenamed(FileItem item, String newName) {
            // Any previous rename is cancelled before the new one starts; the task is given the
            // item and name from the dialog.
            cancelRenameTask();
            renameTask = new RenameTask(PictureGoupDeitalActivity.this, item, newName, operationCallback);
            renameTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    private class OperationCallback implements OperationListener {
        @Override
        public void showMessageResId(int msgResId) {
            OPToast.makeText(PictureGoupDeitalActivity.this, msgResId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onOperationDone(String name, OperationListener.OperationType type) {
            // A task may finish after the activity is gone; in that case none of the views are
            // touched.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            selectionManager.setMode(ModeController.Mode.Normal);
            if (type == OperationListener.OperationType.Rename) {
                detailFragment.refreshAdapter();
            } else if (type == OperationListener.OperationType.Delete) {
                detailFragment.clearSelection();
            } else if (type == OperationListener.OperationType.Favorite) {
                // A favorite change is broadcast so the rest of the app can reload, then this list
                // is refreshed.
                sendRefreshBroadcast();
                refreshDetailFragment();
            } else if (type == OperationListener.OperationType.AddSafe) {
                // After a new safe box password was set, open the safe box; otherwise only clear the selection
                if (pendingSafeAdd) {
                    pendingSafeAdd = false;
                    refreshDetailFragment();
                    Intent safeIntent = new Intent(PictureGoupDeitalActivity.this, SafeBoxActivity.class);
                    safeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The add_file extra is added only when the device has a screen lock.
                    if (SystemUtils.hasScreenLock()){
                        safeIntent.putExtra("add_file", true);
                    }
                    startActivity(safeIntent);
                } else {
                    if (detailFragment != null) {
                        detailFragment.clearSelection();
                    }
                }
            } else {
                refreshDetailFragment();
            }
            // Every result that gets past the early return ends with the shared selection cleared.
            clearSelection();
        }

        @Override
        public void onOperationStart(String name, OperationListener.OperationType type) {
            // Skips the reset when the activity is already finishing or destroyed.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            // Selection mode is left as soon as a task starts, not when it finishes.
            selectionManager.setMode(ModeController.Mode.Normal);
            refreshDetailFragment();
            clearSelection();
        }
    }

    private class SelectionListener implements ActionCallback {
        @Override
        public void onAction() {
            // Rebuilds the menu so the select-all and enabled items follow the new selection.
            invalidateOptionsMenu();
        }

        @Override
        public void onToggle(boolean isAllSelected) {
            // Sets the same icon and title pairs that onPrepareOptionsMenu uses, so the select-all
            // item reads the same either way.
            if (isAllSelected) {
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
        }

        @Override
        public void onActionAt(int selectedFiles) {
            if (actionBar == null) {
                return;
            }
            // With no selection the title asks the user to pick files; otherwise it is a plural
            // string, for example 3 picks the form for three and fills in 3.
            if (selectedFiles == 0) {
                actionBar.setTitle(resources.getString(R.string.please_select_file));
            } else {
                String title = getResources().getQuantityString(R.plurals.selected_files, selectedFiles,
                        selectedFiles);
                actionBar.setTitle(title);
            }
        }
    }
}
