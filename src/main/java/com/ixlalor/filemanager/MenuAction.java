/*
 * Routes action-bar menu commands for a file browser screen to dialogs, activities and background
 * tasks. handleMenuItem switches on the item id. Many branches read the shared FileSelectionSet
 * singleton and show a hint toast when it is empty, while others hand the command to the
 * MenuActionHost. Each kind of background task lives in its own field, and starting one first
 * calls the matching cancel method, which stops and clears the earlier instance. Dialog results
 * return through the inner callback classes, which start the matching task. The target directory
 * comes from DirectoryHistory.getCurrent and the clip mode from ModeController; several paths
 * reset that mode to Normal.
 */
package com.ixlalor.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixlalor.filemanager.compression.CompressionUtil;
import com.ixlalor.filemanager.filedash.client.ReceiveFileActivity;
import com.ixlalor.filemanager.filedash.select.SelectFileActivity;
import com.ixlalor.filemanager.filedash.server.SendFileActivity;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.monitor.DirectoryHistory;
import com.ixlalor.filemanager.monitor.ModeController;
import com.ixlalor.filemanager.monitor.ModeController.Mode;
import com.ixlalor.lib.widget.OPToast;
import com.ixlalor.filemanager.operation.AddSafeTask;
import com.ixlalor.filemanager.operation.CopyOrCropActivity;
import com.ixlalor.filemanager.operation.CopyOrCropDocTask;
import com.ixlalor.filemanager.operation.CopyTask;
import com.ixlalor.filemanager.operation.CreateFileTask;
import com.ixlalor.filemanager.operation.CreateFolderTask;
import com.ixlalor.filemanager.operation.CropTask;
import com.ixlalor.filemanager.operation.DeleteTask;
import com.ixlalor.filemanager.operation.FavoriteTask;
import com.ixlalor.filemanager.operation.FileOperationDialogs;
import com.ixlalor.filemanager.operation.MoveSafeTask;
import com.ixlalor.filemanager.operation.OperationListener;
import com.ixlalor.filemanager.operation.RenameTask;
import com.ixlalor.filemanager.operation.UnzipTask;
import com.ixlalor.filemanager.operation.UploadCloudTask;
import com.ixlalor.filemanager.operation.ZipTask;
import com.ixlalor.filemanager.safebox.SetPasswordActivity;
import com.ixlalor.filemanager.search.SearchActivity;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.FilemanagerPreferenceActivity;
import com.ixlalor.filemanager.setting.PrivacyPolicyActivity;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.util.AnalyticsTracker;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.smart.ui.util.PermissionDialogs;

import java.util.ArrayList;

/**
 * One instance serves one screen and keeps references to its context, handler and host. The owner
 * should call releaseAll when the screen goes away, so no task or delayed runnable outlives it.
 */
public class MenuAction {
    private final Context context;
    private final Handler handler;
    private final Intent intent;
    /**
     * Its mode picks the paste path: Copy or Crop chooses the task in doPaste, and only Copy sets
     * the copy flag in pasteTo. Several actions reset it to Mode.Normal.
     */
    private final ModeController clipState;
    /**
     * getCurrent supplies the target directory. Methods that need it do nothing, with no toast,
     * while it is null.
     */
    private final DirectoryHistory selection;
    private final OperationListener progressListener;
    /**
     * Each task field holds at most one instance of its task type. It is set when that task starts
     * and nulled by its cancel method.
     */
    private DeleteTask deleteTask;
    private CopyOrCropDocTask pasteTask;
    private CreateFileTask createFileTask;
    private CropTask cropTask;
    private CopyTask copyTask;
    private RenameTask renameTask;
    private AddSafeTask refreshTask;
    private UnzipTask createFolderTask;
    private CreateFolderTask pasteNameTask;
    private MoveSafeTask mkdirTask;
    private ZipTask zipTask;
    private FavoriteTask favoriteTask;
    private UploadCloudTask uploadTask;
    private final MenuActionHost host;
    /**
     * Kept as a single instance so handleMenuItem can remove a pending post before adding a new
     * one.
     */
    private final Runnable renameRunnable = () -> rename();
    /**
     * Posted 400 ms after the send activity starts. It resets the mode and reloads the list but
     * keeps the selection, unlike refreshRunnable.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clipState.setMode(Mode.Normal);
            host.refreshList();
        }
    };
    /**
     * Posted 400 ms after a share. Besides resetting the mode and reloading the list, it empties
     * the shared selection.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            clipState.setMode(Mode.Normal);
            host.refreshList();
            clearSelection();
        }
    };
    /**
     * Maps the tapped dialog position to a SortOrder value: position 0 gives fromValue(3), 1 gives
     * 5, 2 gives 6 and 3 gives 0. Any other position applies nothing.
     */
    private final DialogInterface.OnClickListener sortListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            SortOrder mode;
            switch(which) {
                case 0:
                    mode = SortOrder.fromValue(3);
                    applySortMode(mode);
                    break;
                case 1:
                    mode = SortOrder.fromValue(5);
                    applySortMode(mode);
                    break;
                case 2:
                    mode = SortOrder.fromValue(6);
                    applySortMode(mode);
                    break;
                case 3:
                    mode = SortOrder.fromValue(0);
                    applySortMode(mode);
                    break;
                default:
                    break;
            }

            // Runs for every position, including the default case, so the dialog closes even when
            // no sort was applied.
            dialogInterface.dismiss();
        }
    };
    
    /**
     * Only stores references and starts no work. The intent's type and EXTRA_TITLE are read later
     * by createFile, and startCreateFile passes the intent to its task.
     */
    public MenuAction(Context context, Intent intent, Handler handler, ModeController clipState,
                      DirectoryHistory selection, MenuActionHost host, OperationListener progressListener) {
        this.context = context;
        this.handler = handler;
        this.intent = intent;
        this.clipState = clipState;
        this.selection = selection;
        this.host = host;
        this.progressListener = progressListener;
    }

    /** Starts the crop-files activity. */
    private void startCrop() {
        // An empty selection shows the hint. With a selection but a non-Activity context nothing
        // happens at all, because startActivityForResult needs an Activity. Request code 1000 is
        // shared with startCopy; only the "mode" extra, 5 here and 4 there, tells the two apart.
        if (getSelectedItems().size() > 0) {
            if (context instanceof Activity) {
                Intent intent = new Intent(context, CopyOrCropActivity.class);
                intent.putExtra("mode", 5);
                ((Activity)context).startActivityForResult(intent, 1000);
            }
        } else {
            OPToast.makeText(context, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /** Starts the search activity. */
    private void startSearch() {
        Intent intent = new Intent(context, SearchActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, a SearchActivity already in the task is reused and the
        // activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Reads the process-wide FileSelectionSet singleton on every call; nothing is cached in this
     * class.
     */
    private ArrayList<FileItem> getSelectedItems() {
        return FileSelectionSet.getInstance().getList();
    }

    /** Selects all the file items for the current directory. */
    private void selectAll() {
        // The host does the selecting; this class only forwards the command.
        host.onRefresh();
    }

    /** Confirms the deletion of the file items. */
    private void confirmDelete() {
        // No task starts here. Deletion begins only when the dialog reports confirmation through
        // DeleteCallback.onConfirmed.
        if (getSelectedItems().size() > 0) {
            FileOperationDialogs.showDeleteConfirmDialog(context, getSelectedItems(), new DeleteCallback());
        } else {
            OPToast.makeText(context, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the details of the selected file items. */
    private void deleteSelected() {
        // Shows the detail dialog for the selection. The posted runnable runs on the handler's
        // next turn, not when the dialog closes, so the mode reset, list reload and selection
        // clear follow soon after the dialog appears. The dialog receives the list before the
        // clear runs.
        if (getSelectedItems().size() > 0) {
            FileOperationDialogs.showDetailDialog(context, getSelectedItems());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    clipState.setMode(Mode.Normal);
                    refreshFiles();
                    clearSelection();
                }
            });
        } else {
            OPToast.makeText(context, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the dialog box for the new file creation. */
    private void createFile() {
        // The intent's type and EXTRA_TITLE may be null and are passed on unchanged. The dialog's
        // result comes back through NewFileCallback, which calls startCreateFile.
        if (selection.getCurrent() != null) {
            String fileType = intent.getType();
            String fileName = intent.getStringExtra(Intent.EXTRA_TITLE);
            FileOperationDialogs.showNewFileDialog(context, selection.getCurrent(),
                    fileName, fileType, new NewFileCallback());
        }
    }

    /** Shows the dialog box for the new folder creation. */
    private void createFolder() {
        // Uses the same dialog and callback as createFileAt. The result goes to pasteWithName,
        // which starts a CreateFolderTask.
        if (selection.getCurrent() != null) {
            FileOperationDialogs.showCreateFileDialog(context, selection.getCurrent(),
                    new NewFolderCallback());
        }
    }

    /** Shows the rename dialog for the first selected file item. */
    private void rename() {
        // Only the first selected item is offered for renaming, even when several are selected.
        // host.onRename fires right after the dialog is shown, not after a rename finishes.
        if (getSelectedItems().size() > 0) {
            FileOperationDialogs.showFileRenameDialog(context, getSelectedItems().get(0), new RenameCallback());
            host.onRename();
        } else {
            OPToast.makeText(context, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /** Fires a menu command. */
    public void handleMenuItem(MenuItem menuItem) {
        // Ids with no case fall to the default branch and do nothing.
        switch (menuItem.getItemId()) {
            case R.id.actionbar_crop:
                startCrop();
                break;
            case R.id.actionbar_copy:
                startCopy();
                break;
            case R.id.actionbar_paster:
                host.onPaste();
                break;
            case R.id.actionbar_paster_new:
                host.onPasteNew();
                break;
            case R.id.actionbar_addsafe:
                // When the safe box is already set up, reloadFiles starts at once. Otherwise the
                // branch below needs an Activity context; with any other context nothing happens.
                if (SharePreferenceUtil.isSafeBoxSetUp(context)) {
                    reloadFiles();
                    break;
                }

                if (context instanceof Activity) {
                    // A device screen lock leads to the lock-confirm screen. Without one, a dialog
                    // is shown whose action starts SetPasswordActivity with request code 101; the
                    // Activity handles that result, not this class.
                    if (SystemUtils.hasScreenLock()) {
                        SystemUtils.launchAppLockerConfirm((Activity) context);
                        break;
                    }

                    FileOperationDialogs.showPasswordSetDialog((Activity) context, activity -> {
                        Intent intent = new Intent(activity, SetPasswordActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityForResult(intent, 101);
                    });
                }
                break;
            case R.id.actionbar_movesafe:
                host.onMoveSafe();
                break;
            case R.id.actionbar_delete:
                confirmDelete();
                break;
            case R.id.actionbar_details:
                deleteSelected();
                break;
            case R.id.actionbar_rename:
                // Removing before posting means quick repeated taps leave a single pending rename,
                // which shows one dialog 100 ms after the last tap.
                handler.removeCallbacks(renameRunnable);
                handler.postDelayed(renameRunnable, 100);
                break;
            case R.id.actionbar_createfile:
                createFile();
                break;
            case R.id.actionbar_new:
                createFolder();
                break;
            case R.id.actionbar_selectall:
                selectAll();
                break;
            case R.id.actionbar_sort:
                sort();
                break;
            case R.id.actionbar_search:
                AnalyticsTracker.reportSearchClick();
                startSearch();
                break;
            case R.id.actionbar_setting:
                AnalyticsTracker.reportSettingClick();
                openSettings();
                break;
            case R.id.actionbar_dash:
                // Airplane mode only shows a warning. Otherwise the send starts directly when the
                // hotspot is off, the sharing service is already running, or the confirm prompt is
                // turned off. Only the remaining case, hotspot on with the service stopped and the
                // prompt enabled, shows a dialog, and its action runs the same
                // sendAndRefresh(true).
                if (SystemUtils.isAirplaneModeOn(context)) {
                    DeviceUtils.showAirplaneModeWarning(context);
                } else if (!DeviceUtils.isWifiApEnabled(context) || ShareNetworkUtils.isServiceRunning(context)
                        || SharePreferenceUtil.isNotShowFileDashConfirm(context)) {
                    sendAndRefresh(true);
                } else {
                    DeviceUtils.showOpenFileDialog(context, () -> sendAndRefresh(true));
                }
                break;
            case R.id.actionbar_zip:
                zipSelected();
                break;
            case R.id.actionbar_unzip:
                host.onUnzip();
                break;
            case R.id.actionbar_favorite:
                favorite();
                break;
            case R.id.actionbar_share:
                share();
                break;
            case R.id.actionbar_cloud_belrafen_upload:
                uploadToCloud();
                break;
            case R.id.actionbar_policy:
                showPolicy();
                break;
            case R.id.actionbar_open_policy_statement:
                PermissionDialogs.openPrivacyStatement(context);
                break;
            case R.id.actionbar_vzw_cloud:
                // The action intent is started only from an Activity context; otherwise this
                // branch does nothing.
                if (context instanceof Activity) {
                    Intent intent = new Intent("com.vcast.mediamanager.ACTION_FILES");
                    context.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pattern shared by every task starter: cancel and clear the previous task of the same kind,
     * then create a new one and run it on FilemanagerApplication.defaultExecutor.
     */
    private void favorite() {
        cancelFavorite();
        favoriteTask = new FavoriteTask(context, progressListener);
        favoriteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void share() {
        // The runnable's steps run only through the terms check. Re-posting refreshRunnable after
        // removing it means several shares in a row end in one reset, 400 ms after the last.
        TermsGuard.runWithTermsCheck(context, new Runnable() {
            public void run() {
                FileOperations.shareFiles(context, getSelectedItems());
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 400);
            }
        });
    }

    private void sort() {
        // The stored sort mode goes to the dialog, and the user's choice comes back through
        // sortListener.
        int mode = SharePreferenceUtil.getFileSortMode(context);
        FileOperationDialogs.showSortDialog(context, mode, sortListener);
    }

    private void applySortMode(SortOrder mode) {
        // The host applies the order; nothing in this class stores the new mode.
        host.applySort(mode);
    }

    private void showPolicy() {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(context, FilemanagerPreferenceActivity.class);
        context.startActivity(intent);
    }

    private void zipSelected() {
        // Zips relative to the current directory's path, not a path taken from the selection. A
        // null directory returns silently.
        if (selection.getCurrent() != null) {
            cancelZip();
            zipTask = new ZipTask(context, selection.getCurrent().path, progressListener);
            zipTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * Static, so it can be called without an instance. mark_flag is always set to true here.
     */
    public static void startSelectFile(Context context) {
        Intent intent = new Intent(context, SelectFileActivity.class);
        intent.putExtra("mark_flag", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The isMark value travels as the "download" extra.
     */
    public static void startReceive(Context context, boolean isMark) {
        Intent intent = new Intent(context, ReceiveFileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("download", isMark);
        context.startActivity(intent);
    }

    /**
     * Public, and also reached through NewFileCallback. applyIntent runs before executeOnExecutor,
     * so the task has the launching intent before it starts.
     */
    public void startCreateFile(CropParams CropParams, String fileName, String packageName) {
        cancelCreateFile();
        createFileTask = new CreateFileTask(context, this.progressListener, CropParams, fileName, packageName);
        createFileTask.applyIntent(intent);
        createFileTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * The copy flag is true only in Mode.Copy; Crop and Normal both pass false.
     */
    private void pasteTo(CropParams target) {
        cancelPaste();
        pasteTask = new CopyOrCropDocTask(context, target,
                (clipState.getMode() == Mode.Copy), this.progressListener);
        pasteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * Reached only through NewFolderCallback after the create dialog returns a name.
     */
    private void pasteWithName(CropParams target, String name) {
        cancelPasteName();
        pasteNameTask = new CreateFolderTask(context, progressListener, target, name);
        pasteNameTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * Runs a MoveSafeTask on the given directory path; called from pasteAtFolder for non-empty
     * paths.
     */
    private void openFolder(String srcDirPath) {
        cancelMkdir();
        mkdirTask = new MoveSafeTask(context, srcDirPath, progressListener);
        mkdirTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * Starts the send screen, then 400 ms later resets the mode and reloads the list while keeping
     * the selection.
     */
    private void sendAndRefresh(boolean isMark) {
        startSend(context, isMark);
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, 400);
    }

    /**
     * The mark_flag extra is added only when isMark is true, so a false call leaves it out.
     */
    public static void startSend(Context context, boolean isMark) {
        Intent intent = new Intent(context, SendFileActivity.class);
        if (isMark) {
            intent.putExtra("mark_flag", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * A null password means no password was asked for; createItemInFolder passes null for archives
     * that are not encrypted.
     */
    private void unzipTo(String dstDir, String password) {
        cancelCreateFolder();
        createFolderTask = new UnzipTask(context, dstDir, password, this.progressListener);
        createFolderTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * Each cancel method does nothing when its field is null. Otherwise it calls cancel(true),
     * which also interrupts the running worker thread, and the task's own cancel method, then
     * clears the field so the next start sees no task.
     */
    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask.cancelTask();
            refreshTask = null;
        }
    }

    private void cancelCopy() {
        if (copyTask != null) {
            // In this method the task's own cancelCopy runs before cancel(true).
            copyTask.cancelCopy();
            copyTask.cancel(true);
            copyTask = null;
        }
    }

    private void cancelCreateFile() {
        if (createFileTask != null) {
            createFileTask.cancel(true);
            createFileTask.cancelTask();
            createFileTask = null;
        }
    }

    private void cancelPasteName() {
        if (pasteNameTask != null) {
            pasteNameTask.cancel(true);
            pasteNameTask.cancelTask();
            pasteNameTask = null;
        }
    }

    private void cancelPaste() {
        if (pasteTask != null) {
            pasteTask.cancel(true);
            pasteTask.cancelCopying();
            pasteTask = null;
        }
    }

    private void cancelCrop() {
        if (cropTask != null) {
            // In this method the task's own cancelTask runs before cancel(true).
            cropTask.cancelTask();
            cropTask.cancel(true);
            cropTask = null;
        }
    }

    private void cancelDelete() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask.cancelTask();
            deleteTask = null;
        }
    }

    private void cancelFavorite() {
        if (favoriteTask != null) {
            favoriteTask.cancel(true);
            favoriteTask.cancelTask();
            favoriteTask = null;
        }
    }

    private void cancelMkdir() {
        if (mkdirTask != null) {
            mkdirTask.cancel(true);
            mkdirTask.cancelTask();
            mkdirTask = null;
        }
    }

    private void cancelRename() {
        if (renameTask != null) {
            renameTask.cancel(true);
            renameTask.cancelTask();
            renameTask = null;
        }
    }

    private void cancelCreateFolder() {
        if (createFolderTask != null) {
            // In this method the task's own cancelTask runs before cancel(true).
            createFolderTask.cancelTask();
            createFolderTask.cancel(true);
            createFolderTask = null;
        }
    }

    private void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask.cancelTask();
            uploadTask = null;
        }
    }

    private void cancelZip() {
        if (zipTask != null) {
            // In this method the task's own cancelZipping runs before cancel(true).
            zipTask.cancelZipping();
            zipTask.cancel(true);
            zipTask = null;
        }
    }

    private void clearSelection() {
        // Empties the process-wide singleton, so every other reader of FileSelectionSet sees an
        // empty selection afterwards.
        FileSelectionSet.getInstance().clear();
    }

    /** Starts the copy-files activity. */
    private void startCopy() {
        // Mirrors startCrop with mode 4 and the same request code 1000. A non-Activity context
        // does nothing.
        if (getSelectedItems().size() > 0) {
            if (context instanceof Activity) {
                Intent intent = new Intent(context, CopyOrCropActivity.class);
                intent.putExtra("mode", 4);
                ((Activity)context).startActivityForResult(intent, 1000);
            }
        } else {
            OPToast.makeText(context, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * There is no selection check here, unlike copy, crop and delete.
     */
    private void uploadToCloud() {
        cancelUpload();
        uploadTask = new UploadCloudTask(context, this.progressListener);
        uploadTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * Public, and also reached from the safe-box menu branch once the safe box is set up.
     */
    public void reloadFiles() {
        cancelRefresh();
        refreshTask = new AddSafeTask(context, progressListener);
        refreshTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    /**
     * A null directory returns silently, while an empty selection shows the hint.
     */
    public void pasteAtFolder() {
        if (selection.getCurrent()==null)
            return;

        // An empty selection shows the hint and returns before the routing below.
        ArrayList<FileItem> mFiles = getSelectedItems();
        if (mFiles.size() == 0) {
            OPToast.makeText(context, R.string.please_select_file, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: a current path of "" or a first item with an empty path sends the paste to
        // pasteTo. With both paths non-empty, openFolder starts a MoveSafeTask on the current
        // directory.
        if (TextUtils.isEmpty(selection.getCurrent().path)
                || ((mFiles.size() > 0) && TextUtils.isEmpty(mFiles.get(0).path))) {
            pasteTo(selection.getCurrent());
        } else {
            openFolder(selection.getCurrent().path);
        }
    }

    /**
     * Unlike pasteAtFolder, an empty selection returns silently with no toast.
     */
    public void doPaste() {
        if ((selection.getCurrent() != null) &&
            (!FileSelectionSet.getInstance().getList().isEmpty())) {
            // Routing rule shared with pasteAtFolder: an empty directory or an empty path on the
            // first item sends the paste through pasteTo. Otherwise the clip mode picks CopyTask
            // or CropTask, and Mode.Normal starts nothing.
            if (TextUtils.isEmpty(selection.getCurrent().path)
                    || TextUtils.isEmpty(FileSelectionSet.getInstance().getList().get(0).path)) {
                pasteTo(selection.getCurrent());
            } else {
                String pasteToDir = selection.getCurrent().path;
                Logger.logDebugIfEnabled("MenuAction", "doPaster ");
                if (clipState.getMode() == Mode.Copy) {
                    cancelCopy();
                    copyTask = new CopyTask(context, selection.getCurrent(), this.progressListener);
                    copyTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
                    // Called right after the CopyTask starts, without waiting for it to finish,
                    // and only in Copy mode.
                    host.sendFiles(false);
                } else if (clipState.getMode() == Mode.Crop) {
                    cancelCrop();
                    cropTask = new CropTask(context, selection.getCurrent(), this.progressListener);
                    cropTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
                }
            }
        }
    }

    /**
     * Public twin of createFolder: the same dialog and NewFolderCallback, so the result goes to
     * pasteWithName.
     */
    public void createFileAt() {
        if (selection.getCurrent() != null) {
            FileOperationDialogs.showCreateFileDialog(context, selection.getCurrent(),
                    new NewFolderCallback());
        }
    }

    /**
     * Extracts the first selected item into the current directory. A null directory returns
     * silently.
     */
    public void createItemInFolder() {
        if (selection.getCurrent()==null)
            return;

        if (this.getSelectedItems().size() > 0) {
            String dstDir = selection.getCurrent().path;
            String zipPath = this.getSelectedItems().get(0).path;
            // For an encrypted archive the unzip starts later, from the password dialog's
            // callback, so cancelling that dialog starts nothing. Other archives go straight to
            // unzipTo with a null password.
            if (CompressionUtil.isCompressionEncrypted(
                    zipPath, this.getSelectedItems().get(0).extension)) {
                FileOperationDialogs.showPasswordInputDialog(context, zipPath, password ->
                        unzipTo(dstDir, password));
            } else {
                unzipTo(dstDir, null);
            }
        } else {
            OPToast.makeText(context, R.string.please_select_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Call from the owner's teardown. It cancels every task field and removes the three reusable
     * runnables, so none of them reaches the host later.
     */
    public void releaseAll() {
        cancelCopy();
        cancelCrop();
        cancelRename();
        cancelDelete();
        cancelFavorite();
        cancelCreateFolder();
        cancelZip();
        cancelPasteName();
        cancelPaste();
        cancelRefresh();
        cancelMkdir();
        cancelCreateFile();
        cancelUpload();
        handler.removeCallbacks(renameRunnable);
        handler.removeCallbacks(clearRunnable);
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Protected; used by the detail runnable in deleteSelected and by RenameCallback.onCancel.
     */
    protected void refreshFiles() {
        host.refreshList();
    }

    /**
     * Receives the result of createFile's dialog and starts a CreateFileTask.
     */
    private class NewFileCallback implements FileOperationDialogs.OnFileCreateListener {
        @Override
        public void onFileCreated(CropParams pm, String name, String packageName) {
            startCreateFile(pm, name, packageName);
        }
    }
    
    /**
     * Shared by createFolder and createFileAt; the chosen target and name go to pasteWithName.
     */
    private class NewFolderCallback implements FileOperationDialogs.OnFileCreateListener {
        @Override
        public void onFileCreated(CropParams pm, String name, String packageName) {
            pasteWithName(pm, name);
        }
    }
    
    private class DeleteCallback implements FileOperationDialogs.OnDeleteConfirmListener {
        @Override
        public void onConfirmed() {
            cancelDelete();
            // The task gets only the context and listener, not the item list.
            deleteTask = new DeleteTask(context, progressListener);
            deleteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * onCancel resets the mode, reloads the list and clears the selection. onRenamed starts a
     * RenameTask but leaves the mode and selection as they are.
     */
    private class RenameCallback implements FileOperationDialogs.OnFileRenameListener {
        @Override
        public void onCancel() {
            clipState.setMode(Mode.Normal);
            refreshFiles();
            clearSelection();
        }

        @Override
        public void onRenamed(FileItem fromFile, String toFileName) {
            cancelRename();
            renameTask = new RenameTask(context, fromFile, toFileName, progressListener);
            renameTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }
    }

    /**
     * Implemented by the owning screen. It receives the commands this class does not handle
     * itself, plus list refreshes, some of them from delayed handler runnables.
     */
    public interface MenuActionHost {
        void onUnzip();
        void onMoveSafe();
        void onPaste();
        void onPasteNew();
        void onRename();
        void applySort(SortOrder mode);
        void sendFiles(boolean isMark);
        void onRefresh();
        void refreshList();
    }
}
