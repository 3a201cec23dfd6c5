/*
 * Moves a list of files into or out of a safe-box folder on a background thread, with a progress
 * dialog tracking the bytes copied. onPreExecute builds the dialog, schedules it to show after 500
 * ms and takes a wake lock. doInBackground sums the sizes, picks the target directory and gives
 * clashing names a unique name. It then renames each item, or copies it through
 * FileOperations.copyFile with this task as progress listener and deletes the source.
 * onPostExecute or onCancelled dismisses the dialog, shows a message, notifies the listener and
 * releases the wake lock. One cancellation signal is shared by the dialog buttons, the size scan,
 * the copy and the per-item loop.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FilePair;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MoveToOrOutFolderTask  extends AsyncTask<Void, Integer, Boolean> implements ProgressListener {

    private ProgressDialog progressDialog;
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Set once a message has been published through onProgressUpdate, so onPostExecute does not
     * show its own summary message as well.
     */
    private boolean progressUpdated = false;
    private long totalSize = 0;
    /**
     * Running total in the dialog's units: megabytes when totalSize exceeds 1 MiB, otherwise
     * bytes.
     */
    public float progress = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 500 ms after onPreExecute. Because dismissDialog nulls the field, a run that comes
     * after the dialog was dismissed does nothing.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    };
    private final Context context;
    private final OperationListener listener;
    private final boolean moveTo;
    private final SafeBoxEntry2 safeBoxItem;
    private final List<FileItem> items;

    /**
     * moveTo true targets the folder named by safeBoxItem inside the safe files directory; false
     * targets that directory itself.
     */
    public MoveToOrOutFolderTask(Context context, boolean moveTo, SafeBoxEntry2 safeBoxItem,List<FileItem> list, OperationListener listener) {
        this.context = context;
        this.listener = listener;
        this.moveTo = moveTo;
        this.safeBoxItem = safeBoxItem;
        this.items = list;
    }

    /**
     * Returns false when cancelled or when the target lies inside the source tree. Example: source
     * /a/box, target /a/box/sub/box. The target starts with the source, the parents /a and
     * /a/box/sub differ, and an ancestor is named box, so a message is published and the move is
     * refused.
     */
    private boolean checkTargetValid(FilePair filePair){
        if (this.cancellationSignal.isCanceled()) {
            return false;
        }
        String sourcePath = filePair.source.getAbsolutePath();
        String targetPath = filePair.target.getAbsolutePath();
        // refuse to move an item into one of its own subdirectories
        if (targetPath.startsWith(sourcePath)) {
            File targetFile = new File(targetPath);
            File sourceFile = new File(sourcePath);
            // The parent comparison lets a plain prefix match through, e.g. source /a/box and
            // target /a/box2 share parent /a and are allowed.
            if (!sourceFile.getAbsoluteFile().getParent().equals(targetFile.getParent())
                    && hasAncestorNamed(sourceFile.getName(), targetFile)) {
                publishProgress(R.string.operation_not_allowed_in_child_directory);
                return false;
            }
        }
        return true;
    }

    /**
     * Walks up from the parent of path to the root comparing only names, so any ancestor with that
     * name matches.
     */
    private boolean hasAncestorNamed(String name, File path) {
        while (path.getParent() != null) {
            File parent = new File(path.getParent());
            if (name.equals(parent.getName())) {
                return true;
            }
            path = parent;
        }
        return false;
    }

    /**
     * Any exception from dismissing is printed and ignored.
     */
    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Above 1 MiB the dialog counts whole megabytes, e.g. 5,242,880 bytes gives max 5; otherwise
     * max is the byte count. onProgress scales its steps the same way.
     */
    private void updateProgressText(){
        if (totalSize > 1048576L) {
            progressDialog.setMax((int) (totalSize / 1048576L));
            progressDialog.setProgressNumberFormat(context.getString(R.string
                    .copy_percent_megas));
        } else {
            progressDialog.setMax((int) totalSize);
            progressDialog.setProgressNumberFormat(context.getString(R.string
                    .copy_percent_bytes));
        }
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        if (this.cancellationSignal.isCanceled()) {
            return false;
        }

        // The total is summed over the current selection set; computeSize receives the
        // cancellation signal.
        List<FileItem> currents = FileSelectionSet.getInstance().getList();
        for (FileItem item : currents) {
            totalSize += FileOperations.computeSize(item.path, cancellationSignal);
        }

        Logger.logInfo("MoveToOrOutFolderTask doInBackground mTotalSize = " + totalSize);
        updateProgressText();

        // Moving in targets the safe-box entry's subfolder; moving out targets the safe files
        // directory root.
        String storagePath = StorageLocations.getCurrent().getSafeFilesDirectory(context);
        String targetPath;
        if (moveTo) {
            if (safeBoxItem != null) {
                targetPath = storagePath + File.separator + safeBoxItem.name;
            } else {
                // With moveTo but no safe-box entry the target path is empty, so the listing of
                // existing names below is skipped.
                targetPath = "";
            }
        } else {
            targetPath = storagePath;
        }

        boolean success = true;
        // Holds the names already in the target directory. Each successful move adds its final
        // name, so later items in the same run avoid it too.
        List<String> targetNames = new ArrayList<>();
        if (!TextUtils.isEmpty(targetPath)) {
            File targetDirectory = new File(targetPath);
            File[] files = targetDirectory.listFiles();
            if(files != null && files.length > 0) {
                for (File file : files) {
                    targetNames.add(file.getName());
                }
            }
        }

        for (FileItem item : items) {
            if (this.cancellationSignal.isCanceled()) {
                break;
            }
            // An empty storage path fails the whole run at the first item.
            if (TextUtils.isEmpty(storagePath)) {
                success = false;
                break;
            }
            File source = new File(item.path);
            File target = new File(targetPath, item.name);
            final FilePair filePair = new FilePair(source, target);

            // On a clash the target is replaced by a name from buildUniqueName using the copy
            // pattern string. One match is enough, hence the break.
            for(String targetName : targetNames){
                if(filePair.source.getName().equals(targetName)){
                    String newPath = FileOperations.buildUniqueName(context,
                            filePair.target.getAbsolutePath(), R.string.create_copy_regexp);
                    filePair.target = new File(newPath);
                    break;
                }
            }

            boolean isValid = checkTargetValid(filePair);
            long result = -1;
            // The do-while(false) gives a block that break can leave. result stays -1 unless a
            // rename or a copy succeeds.
            do {
                if (isValid && filePair.source != null && filePair.source != null
                        && filePair.target != null) {
                    // A rename is tried first. Copy then delete is the fallback when renameTo
                    // returns false.
                    boolean moveRename = filePair.source.renameTo(filePair.target);
                    Logger.logInfo("MoveToOrOutFolderTask doInBackground moveRename = " + moveRename);
                    if (moveRename) {
                        result = 1;
                        break;
                    } else {
                        try {
                            boolean copyFile = FileOperations.copyFile(filePair.source,
                                    filePair.target, this, cancellationSignal);
                            if (copyFile) {
                                // The source is deleted only when both files exist after the copy
                                // reported success.
                                if (filePair.source.exists() && filePair.target.exists()) {
                                    filePair.source.delete();
                                }
                                result = 1;
                                break;
                            } else {
                                // A failed copy removes the partial target so nothing half-written
                                // is left behind.
                                if (filePair.target.exists()) {
                                    filePair.target.delete();
                                }
                                result = -1;
                                break;
                            }
                        } catch (OperationException e) {
                            e.printStackTrace();
                            if (filePair.target.exists()) {
                                filePair.target.delete();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            result = -1;
                            break;
                        }
                    }
                }
            } while (false);

            Logger.logInfo("MoveToOrOutFolderTask doInBackground result = " + result);
            // A failed item is marked invalid, so its name is not reserved and success becomes
            // false for the rest of the run.
            if (result == -1) {
                isValid = false;
            }
            if (isValid) {
                targetNames.add(filePair.target.getName());
            }

            if (success && isValid) {
                success = true;
            } else {
                success = false;
            }
        }
        targetNames.clear();
        return success;
    }

    /**
     * Sets the shared signal so the size scan, the copy and the item loop stop. Both dialog cancel
     * paths call it.
     */
    public void cancelMove() {
        cancellationSignal.cancel();
    }

    @Override
    public void onProgress(float stepProgress) {
        if (progressDialog != null) {
            if (totalSize > 1048576L) {
                stepProgress = stepProgress / 1048576f;
            }
            Logger.logInfo("MoveToOrOutFolderTask onProgressChange stepProgress = " + stepProgress);
            progress = progress + stepProgress;
            progressDialog.setProgress((int) progress);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("MoveToOrOutFolderTask onPostExecute result = " + result);
        dismissDialog();
        // Shows success or a partial-failure message only when no earlier message was published.
        if (!progressUpdated) {
            listener.showMessageResId(result ? R.string.msgs_success : R.string.some_data_not_allowed);
        }
        listener.onOperationDone("", OperationListener.OperationType.MoveSafeFolder);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.showMessageResId(values[0]);
            progressUpdated = true;
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone("", OperationListener.OperationType.MoveSafeFolder);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        // horizontal progress style
        progressDialog.setProgressStyle(1);
        progressDialog.setTitle(R.string.waiting_dialog_unsafe_title);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context
                .getResources().getString(android.R.string.cancel), (dialog, which) -> {
            cancelMove();
            cancel(true);
        });
        progressDialog.setOnCancelListener(dialog -> {
            cancelMove();
            cancel(true);
        });

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        handler.removeCallbacks(showDialogRunnable);
        // The dialog appears only after 500 ms. The wake lock taken below is released in
        // onPostExecute or onCancelled.
        handler.postDelayed(showDialogRunnable, 500);
        Logger.logInfo("MoveToOrOutFolderTask onPreExecute mContext = " + context
                + " mListener = " + listener + " mMoveTo = " + moveTo);
        WakeLockHelper.acquireWakeLock(context);
    }
}
