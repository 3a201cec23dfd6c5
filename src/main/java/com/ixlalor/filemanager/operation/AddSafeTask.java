/*
 * Moves the files in the shared selection set into the safe-files directory of the current storage
 * location as a background task, with a horizontal progress dialog and a wake lock held while it
 * runs. onPreExecute builds the dialog and takes the lock. doInBackground sums the selection's
 * size, then handles each item in turn: it tries a plain rename first and falls back to a copy
 * through doOperation and cropFile, then removes the source and its media-store entries.
 * onPostExecute or onCancelled reports the outcome to the listener and releases the lock. One
 * cancellation signal is shared by every step, so cancelTask stops work between items and inside
 * copies. The static copyFileTo path does a similar move through a temporary .part file, with no
 * dialog.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FilePair;
import com.ixlalor.filemanager.safebox.storage.BoxVacuoState;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.ThumbnailUtils2;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the ProgressListener for its own copies, so byte counts from FileOperations.copyFile go
 * to onProgress and then to the dialog.
 */
public final class AddSafeTask extends AsyncTask<Void, Integer, Boolean> implements ProgressListener {
    /**
     * Fixed at construction from the current storage location; the constructor creates the folder
     * if it is absent, and doInBackground checks again.
     */
    private final String destDir;
    private final Context context;
    private ProgressDialog dialog;
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final OperationListener callback;
    /**
     * Set once any message resource id has been published, so onPostExecute skips its generic
     * success or failure text.
     */
    private boolean progressReported = false;
    /**
     * Sum of the selection's sizes in bytes, computed at the start of doInBackground; it decides
     * whether the dialog counts in bytes or mebibytes.
     */
    private long totalSize = 0;
    /**
     * Running total in dialog units (bytes or mebibytes), built up by onProgress.
     */
    public float progress = 0;
    private String resultPath = null;
    /**
     * Bound to the main looper so the delayed dialog show runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public AddSafeTask(Context context, OperationListener callback) {
        destDir = StorageLocations.getCurrent().getSafeFilesDirectory(context);
        File destFile = new File(destDir);
        if (!destFile.exists()) {
            destFile.mkdirs();
        }
        this.context = context;
        this.callback = callback;
    }

    /**
     * Removes leftover .part files from earlier runs; listFiles returns null for a missing or
     * unreadable directory, which makes this a no-op.
     */
    private static void deleteTempFiles(File directory) {
        File[] temps = directory.listFiles((dir, name) -> name.endsWith(".part"));
        if (temps != null) {
            for (File temp : temps) {
                temp.delete();
            }
        }
    }

    /**
     * Moves one item into dstFolder under its own name, without progress or cancel support; any
     * exception is printed and becomes a false result instead of propagating.
     */
    public static boolean copyFileTo(Context context, FileItem fileItem, String dstFolder) {
        String dstPath = dstFolder;
        boolean result = true;
        boolean success = true;
        String fileName = fileItem.name;
        FilePair filePair = new FilePair(new File(fileItem.path), new File(dstPath, fileName));
        try {
            success = moveFile(context, success, filePair, dstFolder);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (!success) {
            result = false;
        }

        return result;
    }

    /**
     * Tries an atomic rename first, and falls back to copying through a temporary file when
     * File.renameTo fails, for example across file systems. The file list is captured before the
     * move because the old paths no longer exist afterwards.
     */
    private static boolean moveFile(Context context, boolean operationSuccess, FilePair filePair, String dstFolder)
            throws OperationException, IOException
    {
        if (!operationSuccess) {
            return false;
        }
        String sourcePath = filePair.source.getAbsolutePath();
        String destinationPath = filePair.target.getAbsolutePath();
        // The paths are compared as they are, so an equal result means the item already
        // sits at the destination; nothing is moved and true is returned.
        if (!sourcePath.equals(destinationPath)) {
            final File source = filePair.source;
            final File destination = filePair.target;
            List<File> oldFileList = FileOperations.listAllFiles(source);
            if (!source.renameTo(destination)) {
                operationSuccess = moveWithTempFile(context, operationSuccess, source, destination, dstFolder);
            } else {
                FileOperations.deleteFileOrDirectory(source);
                FileOperations.removeFromMediaStoreInBackground(context,
                        (ArrayList<File>)oldFileList);
            }
        }
        return operationSuccess;
    }

    private static boolean moveWithTempFile(Context context, boolean operationSuccess,
                                            File source, File destination,
                                            String dstFolder) throws OperationException, IOException {
        // The temp folder lives inside the destination's parent folder, so the last step is a
        // rename within that folder rather than a second copy.
        File temporaryFolder = new File(destination.getParentFile(), "temp");
        temporaryFolder.mkdirs();

        deleteTempFiles(temporaryFolder);

        // createTempFile inserts a generated part between prefix and suffix so names do not clash;
        // the .part suffix is what deleteTempFiles matches on later runs.
        File temporaryFile = File.createTempFile("safe_temp_file_",".part", temporaryFolder);

        if (!operationSuccess) {
            return false;
        }

        // Free space is checked before any byte is copied, and a shortfall throws instead of
        // returning false.
        boolean hasRoom = StorageUtil.hasStorageRoom(context, dstFolder);
        if (!hasRoom) {
            // Thrown when hasStorageRoom returns false; the message is the low-space text.
            throw new OperationException(R.string.space_weak_message);
        }

        CancellationSignal cancellationSignal = new CancellationSignal();

        // The empty listener means this path reports no progress; the local signal is never
        // cancelled, so the copy runs to its end.
        boolean copySuccess = FileOperations.copyFile(source, temporaryFile, new ProgressListener() {
            @Override
            public void onProgress(float progress) {
            }
        }, cancellationSignal);

        // Success needs both the copy and the rename of the finished temp file onto the
        // destination.
        if (!copySuccess || !temporaryFile.renameTo(destination)) {
            operationSuccess = false;
        }

        if (operationSuccess) {
            List<File> oldFileList = FileOperations.listAllFiles(source);
            FileOperations.deleteFileOrDirectory(source);
            FileOperations.removeFromMediaStoreInBackground(context, (ArrayList<File>)oldFileList);
        } else {
            // On failure the possibly partial destination is deleted along with its media entries,
            // and the source is kept.
            List<File> oldFileList = FileOperations.listAllFiles(destination);
            FileOperations.deleteFileOrDirectory(destination);
            FileOperations.removeFromMediaStoreInBackground(context, (ArrayList<File>)oldFileList);
        }

        return operationSuccess;
    }

    /**
     * Rejects moving a directory into its own subtree. Example: source /a/b, target /a/b/c/b. The
     * target starts with the source path, its parent /a/b/c differs from /a, and walking up finds
     * an ancestor named b, so the message id is published and false is returned. A cancelled task
     * also yields false.
     */
    private boolean checkNotIntoChild(FilePair filePair) {
        if (cancellationSignal.isCanceled()) {
            return false;
        }
        String oldPath = filePair.source.getAbsolutePath();
        String newPath = filePair.target.getAbsolutePath();
        if (newPath.startsWith(oldPath)) {
            File newPathFile = new File(newPath);
            File oldPathFile = new File(oldPath);
            if (!oldPathFile.getAbsoluteFile().getParent().equals(newPathFile.getParent())) {
                if (isAncestor(oldPathFile.getName(), newPathFile)) {
                    //wrong path
                    publishProgress(R.string.operation_not_allowed_in_child_directory);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares names only, not full paths, walking up to the root; any ancestor with the source's
     * name counts as a match.
     */
    private boolean isAncestor(String dirName, File newPathFile) {
        while (newPathFile.getParent() != null) {
            File parent = new File(newPathFile.getParent());
            if (dirName.equals(parent.getName())) {
                return true;
            }
            newPathFile = parent;
        }
        return false;
    }

    /**
     * For a directory, the source path gets a trailing separator before it is compared with the
     * target path. Unequal paths go to cropFile, and equal ones leave the flag unchanged.
     */
    private boolean doOperation(boolean operationSuccess, FilePair filePair)
            throws OperationException, FileNotFoundException {
        Logger.logInfo("AddSafeTask doOperation start success = " + operationSuccess);
        if (!operationSuccess || cancellationSignal.isCanceled()) {
            return false;
        }

        String sourcePath = filePair.source.getAbsolutePath();
        String destinationPath = filePair.target.getAbsolutePath();
        boolean isDirectory = filePair.source.isDirectory();
        String separator = isDirectory ? File.separator : "";
        if (!(sourcePath + separator).equals(destinationPath)) {
            operationSuccess = cropFile(operationSuccess, filePair.source, filePair.target);
        }
        Logger.logInfo("AddSafeTask doOperation end success = " + operationSuccess);
        return operationSuccess;
    }

    /**
     * Copies with this task as the progress listener, so each copied chunk advances the dialog.
     * Lack of space throws OperationException, which doInBackground catches and which ends its
     * whole loop.
     */
    private boolean cropFile(boolean operationSuccess, File source, File destination)
            throws OperationException, FileNotFoundException {
        if (!operationSuccess || cancellationSignal.isCanceled()) {
            return false;
        }
        boolean hasRoom = StorageUtil.hasStorageRoom(context, destDir);
        if (!hasRoom) {
            throw new OperationException(R.string.space_weak_message);
        }
        Logger.logInfo("AddSafeTask cropFile start ");
        if (!FileOperations.copyFile(source, destination, AddSafeTask.this, cancellationSignal)) {
            operationSuccess = false;
        }
        Logger.logInfo("AddSafeTask cropFile end success = " + operationSuccess);
        if (operationSuccess) {
            // On success the source is first renamed aside with a .tmp suffix, then deleted under
            // that name, and its media-store entry is removed.
            String tmpPath = source.getAbsolutePath() + ".tmp";
            File tmpFile = new File(tmpPath);
            source.renameTo(tmpFile);
            List<File> oldFileList = FileOperations.listAllFiles(source);
            FileOperations.deleteFileOrDirectory(tmpFile);
            FileOperations.deleteFromMediaStore(context.getContentResolver(), source);
            FileOperations.removeFromMediaStoreInBackground(context,
                    (ArrayList<File>)oldFileList);
        } else {
            // On failure the partly written destination is deleted so nothing half-copied stays in
            // the safe folder.
            List<File> oldFileList = FileOperations.listAllFiles(destination);
            FileOperations.deleteFileOrDirectory(destination);
            FileOperations.removeFromMediaStoreInBackground(context,
                    (ArrayList<File>) oldFileList);
        }
        return operationSuccess;
    }

    /**
     * Setting dialog to null makes a still-pending showDialogRunnable find nothing to show;
     * exceptions from dismiss are printed and ignored.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks dialog units from totalSize: above 1048576 bytes (1 MiB) the maximum is in whole
     * mebibytes, otherwise in bytes. Example: 5242880 bytes gives max 5 with the megabyte format,
     * and 4000 bytes gives max 4000 with the byte format. onProgress uses the same threshold, so
     * both stay in one unit.
     */
    private void updateProgressText() {
        boolean moreThanMegabyte = totalSize > 1048576L;
        if (moreThanMegabyte) {
            dialog.setMax((int)(totalSize / 1048576));
            dialog.setProgressNumberFormat(context.getString(R.string.copy_percent_megas));
        } else {
            dialog.setMax((int) totalSize);
            dialog.setProgressNumberFormat(context.getString(R.string.copy_percent_bytes));
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (cancellationSignal.isCanceled()) {
            return false;
        }

        // Sizes are summed before any move so the dialog maximum is known; if a cancel arrives
        // during this pass, the item loop below stops at its first check.
        for (FileItem fileItem : FileSelectionSet.getInstance().getList()) {
            totalSize += FileOperations.computeSize(fileItem.path, cancellationSignal);
        }
        updateProgressText();

        Logger.logInfo("AddSafeTask doInBackground mTotalSize = " + totalSize);
        boolean result;
        // An empty safe-directory path ends the task with false before any item is touched.
        if (TextUtils.isEmpty(destDir)) {
            Log.d("AddSafeTask", "doInBackground mDstPath isEmpty");
            return false;
        }

        File dstFile = new File(destDir);
        if (!dstFile.exists()) {
            dstFile.mkdirs();
        }

        // Names already present in the safe directory. Each moved item's final name is added too,
        // so two selected items with the same name do not collide.
        List<String> saveFileNames = new ArrayList<>();
        File[] fileList = new File(destDir).listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File file:fileList) {
                saveFileNames.add(file.getName());
            }
        }

        result = true;
        ArrayList<FileItem> files = FileSelectionSet.getInstance().getList();
        for (FileItem fileItem : files) {
            if (cancellationSignal.isCanceled()) {
                Log.d("AddSafeTask", "doInBackground mCancellationSignal isCanceled");
                break;
            }
            FilePair filePair = new FilePair(new File(fileItem.path), new File(destDir, fileItem.name));
            // A name clash replaces the target with a unique name built using create_copy_regexp;
            // only the source name is compared, not the full path.
            for (String name : saveFileNames) {
                if (filePair.source.getName().equals(name)) {
                    String newName = FileOperations.buildUniqueName(context, filePair.target.getAbsolutePath(),
                            R.string.create_copy_regexp);
                    filePair.target = new File(newName);
                    break;
                }
            }
            boolean itemResult = checkNotIntoChild(filePair);
            // Items whose source no longer exists are skipped, and they change result only through
            // the checkNotIntoChild value.
            if (filePair.source != null && filePair.source.exists()) {
                try {
                    // A plain rename is tried first; only when it fails is a thumbnail captured
                    // and the content copied through doOperation.
                    boolean succeed = filePair.source.renameTo(filePair.target);
                    Logger.logInfo("AddSafeTask doInBackground renameTo = " + succeed);
                    if (!succeed) {
                        fileItem.thumbnail = ThumbnailUtils2.getThumbnailBytes(context, fileItem, cancellationSignal);
                        itemResult = doOperation(itemResult, filePair);
                    } else {
                        // A renamed item is done at once, so its whole size is added to the
                        // progress in one step.
                        onProgress(FileOperations.computeSize(filePair.target.getPath(),
                                cancellationSignal));
                        itemResult = succeed;
                    }
                } catch (Exception e) {
                    Log.d("AddSafeTask", "e = " + e.getMessage());
                    if (e instanceof OperationException) {
                        publishProgress(((OperationException) e).getErrorCode());
                    }
                    // Any exception ends the loop and leaves the remaining items untouched. An
                    // OperationException reaches the user as its own message; others as a failure.
                    result = false;
                    break;
                }

                // After success the leftover source is renamed aside with .tmp and deleted, media
                // entries for the target's files and the source are removed, and the target name
                // joins saveFileNames for later clash checks.
                if (itemResult) {
                    String tmpPath = filePair.source.getAbsolutePath() + ".tmp";
                    File tmpFile = new File(tmpPath);
                    filePair.source.renameTo(tmpFile);
                    List<File> oldFileList = FileOperations.listAllFiles(filePair.target);
                    FileOperations.deleteFileOrDirectory(tmpFile);
                    FileOperations.deleteFromMediaStore(context.getContentResolver(), filePair.source);
                    FileOperations.removeFromMediaStoreInBackground(context,
                            (ArrayList<File>)oldFileList);
                    saveFileNames.add(filePair.target.getName());
                } else {
                    // On failure the target, possibly partly copied, is deleted together with its
                    // media entries.
                    List<File> oldFileList = FileOperations.listAllFiles(filePair.target);
                    FileOperations.deleteFileOrDirectory(filePair.target);
                    FileOperations.removeFromMediaStoreInBackground(context,
                            (ArrayList<File>)oldFileList);
                }
            }
            // once one file has failed the overall result stays false, but the remaining files are still processed
            if (!itemResult) {
                result = false;
            }
        }
        saveFileNames.clear();

        // Once the safe directory holds at least one entry, BoxVacuoState.setBoxVacuo(false) is
        // called; an empty or unreadable directory leaves that state as it was.
        String safeBoxPath = StorageLocations.getCurrent().getSafeFilesDirectory(context);
        File [] safeFilesList = new File(safeBoxPath).listFiles();
        Logger.logInfo("AddSafeTask doInBackground safefiles = " + (safeFilesList != null ? safeFilesList.length : -1));
        if (safeFilesList != null && safeFilesList.length > 0) {
            BoxVacuoState.setBoxVacuo(false);
        }
        return result;
    }

    /**
     * Only signals running file operations; the dialog's cancel handlers also call cancel(true),
     * so the AsyncTask ends in onCancelled.
     */
    public void cancelTask() {
        cancellationSignal.cancel();
    }

    /**
     * Takes a step size in bytes and converts it to mebibytes when totalSize exceeds 1 MiB.
     * Example: with totalSize at 10 MiB, two steps of 524288 bytes add 0.5 each, so progress
     * reaches 1.0 and the bar shows 1. Does nothing while there is no dialog.
     */
    @Override
    public void onProgress(float stepProgress) {
        if (dialog != null) {
            Logger.logInfo("AddSafeTask onProgressChange stepProgress = " + stepProgress);
            // Compute progress
            boolean moreThanMegabyte = totalSize > 1048576L;
            if (moreThanMegabyte) {
                stepProgress = stepProgress / 1048576f;
            }
            progress += stepProgress;
            dialog.setProgress((int) progress);
        }
    }

    /**
     * Shows the generic failure or success text only when no specific message was published during
     * the run, then notifies the listener and releases the wake lock taken in onPreExecute.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        dismissDialog();
        if (!progressReported) {
            if (!result) {
                callback.showMessageResId(R.string.some_data_not_allowed);
            } else {
                callback.showMessageResId(R.string.msgs_success);
            }
        }
        callback.onOperationDone(resultPath, OperationListener.OperationType.AddSafe);
        WakeLockHelper.releaseWakeLock();
    }

    /**
     * The published values are string resource ids, not progress amounts; only the first one is
     * shown.
     */
    @Override
    protected void onProgressUpdate(Integer... msgId) {
        if (callback != null) {
            callback.showMessageResId(msgId[0]);
            progressReported = true;
        }
    }

    /**
     * Runs instead of onPostExecute once cancel(true) has been called, so it also has to notify
     * the listener and release the wake lock.
     */
    @Override
    protected void onCancelled() {
        dismissDialog();
        callback.showMessageResId(R.string.task_is_canceled);
        callback.onOperationDone(resultPath, OperationListener.OperationType.AddSafe);
        WakeLockHelper.releaseWakeLock();
    }

    /**
     * Shows the dialog only if it still exists, so a task that finishes within the delay never
     * displays it.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                dialog.show();
            }
        }
    };

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(R.string.waiting_dialog_safe_title);

        // The button and a back-press cancel both set the shared signal and cancel the AsyncTask,
        // which routes the end to onCancelled.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AddSafeTask.this.cancelTask();
                AddSafeTask.this.cancel(true);
            }
        });
        dialog.setOnCancelListener((DialogInterface.OnCancelListener) (dialog) -> {
            AddSafeTask.this.cancelTask();
            AddSafeTask.this.cancel(true);
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        handler.removeCallbacks(showDialogRunnable);
        // Delays the dialog by 500 ms; any earlier pending show is removed first so only one is
        // queued.
        handler.postDelayed(showDialogRunnable, 500);
        WakeLockHelper.acquireWakeLock(context);
        Logger.logInfo("AddSafeTask onPreExecute mContext = " + context + " mListener = " + callback);
    }
}
