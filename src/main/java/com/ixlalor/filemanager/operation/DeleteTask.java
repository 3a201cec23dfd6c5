/*
 * Deletes the files in the shared selection set on a background thread, while a delayed progress
 * dialog tracks the count. If the first item has an empty path, the selection is treated as
 * documents and each one is deleted by a DocumentsContract URI built from its authority and
 * document id. Otherwise each path is deleted on disk, companion files and listed safe-box folders
 * are removed, and database and MediaStore cleanup is handed to a separate thread. onPreExecute
 * builds the dialog and takes the wake lock, and doInBackground reports through onProgress.
 * onPostExecute or onCancelled then dismisses the dialog, notifies the listener and releases the
 * wake lock.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.safebox.storage.BoxVacuoState;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DeleteTask extends AsyncTask<Void, Integer, Boolean> implements ProgressListener{

    private final Context context;
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Items whose deletion succeeded; onPostExecute refills the selection set with this list, so
     * the listener sees only what was really removed.
     */
    private final ArrayList<FileItem> deletedFiles = new ArrayList<FileItem>();
    private final OperationListener listener;
    /**
     * Set in onPreExecute and nulled by dismissDialog; the show runnable and onProgress both check
     * for null, so they do nothing once the dialog is gone.
     */
    private ProgressDialog progressDialog;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int totalFileCount = 0;
    private int progress = 0;
    /**
     * The dialog is only updated when the running count is a multiple of this value; the file
     * branch recomputes it from the entry count.
     */
    private int mProgressInterval = 1;
    /**
     * True when the selection is deleted through document URIs; it decides which operation type
     * onPostExecute reports.
     */
    private boolean mGoogleDoc = false;
    /**
     * Only the three-argument constructor sets this; when it is null or empty, the safe-box folder
     * cleanup is skipped.
     */
    private List<SafeBoxEntry2> safeFolderList;

    /**
     * Posted with a delay from onPreExecute; if the task has already dismissed the dialog by then,
     * the field is null and nothing is shown.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null){
                progressDialog.show();
            }
        }
    };

    public DeleteTask(Context context, OperationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public DeleteTask(Context context, OperationListener listener, List<SafeBoxEntry2> safeFolderList) {
        this.context = context;
        this.listener = listener;
        this.safeFolderList = safeFolderList;
    }

    /**
     * Any exception from dismiss is swallowed, and the field is cleared only after a successful
     * dismiss.
     */
    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from doInBackground once the total is known, so the dialog maximum matches the count
     * that onProgress accumulates.
     */
    private void updateDialogMax() {
        if (progressDialog != null) {
            progressDialog.setMax(totalFileCount);
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Catches a cancellation that happened before the background work started.
        if (cancellationSignal.isCanceled()) {
            return false;
        }
        boolean success = true;
        ArrayList<FileItem> fileList = FileSelectionSet.getInstance().getList();
        // Only the first item is checked, so a mixed selection is handled entirely according to
        // the first item's kind.
        mGoogleDoc = fileList.size() > 0 && TextUtils.isEmpty(fileList.get(0).path);
        Logger.logInfo("DeleteTask doInBackground mGoogleDoc = " + mGoogleDoc + " fileList size = " + fileList.size());
        if (mGoogleDoc) {
            totalFileCount = fileList.size();
            mProgressInterval = 1;
            updateDialogMax();
            for (FileItem file : fileList) {
                if (cancellationSignal.isCanceled()) {
                    break;
                }
                final Uri documentUri = DocumentsContract.buildDocumentUri(file.authority,
                        file.documentId);
                // A failed delete marks the task as failed, but the loop goes on with the
                // remaining documents.
                if (!HiddenApiCompat.deleteDocument(context, documentUri)) {
                    success = false;
                }
            }
            // Progress is advanced by a single step, once, after the loop.
            onProgress(1);
        } else {
            ArrayList<String> list = new ArrayList<>();
            for (FileItem file : fileList) {
                totalFileCount += FileOperations.countEntries(file.path);
                // The interval is total / 100 + 1. For example, 250 entries give an interval of 3,
                // so the dialog shows 3, 6, 9 and so on; below 100 entries the interval is 1.
                mProgressInterval = totalFileCount / 100 + 1;
                String path = file.path;
                // Existing directories whose paths contain neither '%' nor '_' are collected for
                // bulk removal on the background thread; other paths keep their entries in the
                // per-file list.
                if (!path.contains("%")
                        && !path.contains("_")) {
                    File f = new File(path);
                    if (f.exists() && f.isDirectory()) {
                        list.add(path);
                    }
                }
            }
            Logger.logInfo("DeleteTask doInBackground mFileNum = " + totalFileCount);
            updateDialogMax();
            // deleteFile fills this with the files it removed, for the later MediaStore cleanup.
            final ArrayList<File> files = new ArrayList<>();
            for (FileItem file : fileList) {
                if (file.name != null && file.name.length() >= 1) {
                    Logger.logInfo("DeleteTask doInBackground delete file = " + file.name.substring(0, 1));
                }
                // Passing this as the listener lets deleteFile drive onProgress, and the shared
                // signal lets the cancel button stop it midway.
                if (!FileOperations.deleteFile(context, file.path, this, files, cancellationSignal)) {
                    success = false;
                } else {
                    deletedFiles.add(file);
                }
                // The loop stops at the first failed item. A companion path is deleted only after
                // its item was removed and the task was not cancelled.
                if (cancellationSignal.isCanceled() || !success) {
                    break;
                }
                if (!TextUtils.isEmpty(file.companionPath)) {
                    new File(file.companionPath).delete();
                }
            }
            Logger.logInfo("DeleteTask doInBackground success = " + success);

            // Each listed folder under the current safe files directory has its direct entries
            // deleted first, because File.delete does not remove a non-empty directory.
            if (safeFolderList != null && safeFolderList.size() > 0) {
                String path = StorageLocations.getCurrent().getSafeFilesDirectory(context);
                for (SafeBoxEntry2 safeFolderItem : safeFolderList) {
                    File folder = new File(path, safeFolderItem.name);
                    if (folder.isDirectory()) {
                        File entries[] = folder.listFiles();
                        if (entries != null) {
                            for (int i = 0; i < entries.length; i++) {
                                entries[i].delete();
                            }
                        }
                        folder.delete();
                    }
                }
            }

            // An effectively final copy, so the lambda can read it.
            boolean finalSuccess = success;
            new Thread(() -> {
                Logger.logInfo("DeleteTask doInBackground deleteFileOnDBByBatch start ");
                if (list.size() > 0 && finalSuccess) {
                    // Iterating over a clone lets entries be removed from the original list
                    // without a ConcurrentModificationException.
                    ArrayList<File> deleteFiles = (ArrayList<File>) files.clone();
                    String path;
                    for (File deleteFile : deleteFiles) {
                        path = deleteFile.getAbsolutePath();
                        for (String s : list) {
                            // The index is looked up again for each directory, so once one match
                            // has removed the file, later directories see -1 and skip it.
                            int position = files.indexOf(deleteFile);
                            if (path.contains(s) && position > -1) {
                                files.remove(position);
                            }
                        }
                    }
                    // Files under the collected directories were dropped above, so the directories
                    // go to deletePathsInBackground and only the remaining files go to the
                    // MediaStore removal.
                    FileOperations.deletePathsInBackground(context, list);
                    Logger.logInfo("DeleteTask doInBackground deleteDirectoriesOnDB");
                }
                FileOperations.removeFromMediaStoreInBackground(context, files);
                Logger.logInfo("DeleteTask doInBackground deleteFileOnDBByBatch end ");
            }).start();
        }
        int boxVacuoFilesLength = 0;
        // Runs for both branches: a missing, unreadable or empty safe files directory marks the
        // box as empty. This method only sets that flag and never clears it.
        String mEncryptionBoxAbsolutePath = StorageLocations.getCurrent().getSafeFilesDirectory(context);
        File[] files = new File(mEncryptionBoxAbsolutePath).listFiles();
        boxVacuoFilesLength = (files != null)?files.length:-1;
        Logger.logInfo("DeleteTask doInBackground safefiles = " + boxVacuoFilesLength);
        if (files == null || files.length == 0) {
            BoxVacuoState.setBoxVacuo(true);
        }
        return success;
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    public void onProgress(float stepProgress) {
        // The sum is truncated to int on every call, so fractional steps below one are lost; the
        // dialog is refreshed only on multiples of mProgressInterval.
        progress = (int) (progress + stepProgress);
        if (progressDialog != null && progress % mProgressInterval == 0) {
            Logger.logErrorText("Delete file = " + progress);
            progressDialog.setProgress(progress);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Runs instead of onPostExecute after cancel(true). It passes a null name and the
        // DeleteDoc type whichever branch ran, and releases the wake lock taken in onPreExecute.
        dismissDialog();
        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone(null, OperationListener.OperationType.DeleteDoc);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is taken as a string resource id to show as a message.
        if (listener != null){
            listener.showMessageResId(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("DeleteTask onPostExecute result = " + result);
        dismissDialog();

        // The selection is cleared first; in the file branch it is then refilled with the deleted
        // items before the listener is told the operation is done.
        FileSelectionSet.getInstance().clear();
        listener.showMessageResId(!result ? R.string.msgs_failure : R.string.msgs_success);
        if (mGoogleDoc) {
            listener.onOperationDone("", OperationListener.OperationType.DeleteDoc);
        } else {
            FileSelectionSet.getInstance().replaceAll(deletedFiles);
            listener.onOperationDone("", OperationListener.OperationType.Delete);
        }
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(1);
        progressDialog.setTitle(R.string.waiting_dialog_deleting_title);
        // The cancel button sets the signal polled by the loops and by deleteFile, and
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources()
                .getString(android.R.string.cancel),
                (dialogInterface, which) -> {
                    cancelTask();
                    cancel(true);
                });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // Removing any pending runnable before posting keeps at most one show scheduled. A delete
        // that finishes within 500 ms never shows the dialog, because dismissDialog nulls the
        // field first.
        handler.removeCallbacks(showDialogRunnable);
        handler.postDelayed(showDialogRunnable, 500);
        Logger.logInfo("DeleteTask onPreExecute mContext = "
                + context + " mListener = " + listener + " safeFolderList = " + safeFolderList);
        // This wake lock is released in both onPostExecute and onCancelled.
        WakeLockHelper.acquireWakeLock(context);
    }

}
