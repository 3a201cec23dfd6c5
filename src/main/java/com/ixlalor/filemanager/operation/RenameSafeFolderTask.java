/*
 * Renames a safe box folder, found by its record name under the current safe directory, to a new
 * name on a background thread while offering a cancelable progress dialog. The dialog is posted
 * 500 ms after the start and shows only if the task has not already dismissed it. When the task
 * runs to the end, the listener gets one result message: either the rename-failed notice published
 * when the target exists, or a success or failure notice. Both completion and cancellation end
 * with onOperationDone for RenameSafe.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;

public final class RenameSafeFolderTask extends AsyncTask<Void, Integer, Boolean> {
    private final Context context;
    private final OperationListener listener;
    private final CancellationSignal cancellationSignal;
    private ProgressDialog progressDialog;
    private SafeBoxEntry2 folderRecord;
    /**
     * Set once a progress message is shown, so onPostExecute does not add a second, generic one.
     */
    private boolean hasReportedProgress;
    private Handler handler;
    private Runnable showDialogRunnable;
    private String newName;

    public RenameSafeFolderTask(Context context, SafeBoxEntry2 record, String newName, OperationListener listener) {
        this.cancellationSignal = new CancellationSignal();
        this.hasReportedProgress = false;
        this.handler = new Handler(Looper.getMainLooper());
        // The null check keeps the delayed show from reopening a dialog that was already
        // dismissed, for example when the rename finishes within 500 ms.
        this.showDialogRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        };
        this.context = context;
        this.listener = listener;
        folderRecord = record;
        this.newName = newName;
    }

    /**
     * Also clears the field, which the delayed show relies on; errors from dismiss are ignored.
     */
    private void dismissDialog() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (final Exception e) {
        }
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        // The signal is checked only here, before any file work.
        if (cancellationSignal.isCanceled()) {
            return false;
        }
        Logger.logInfo("RenameSafeFolderTask doInBackground");
        // Stays false when the record is null, the target exists, the source is missing or
        // renameTo fails.
        boolean ret = false;
        if (folderRecord != null) {
            final String root = StorageLocations.getCurrent().getSafeDirectory(context);
            File file = new File(root, folderRecord.name);
            File des = new File(root, newName);
            Logger.logInfo("RenameSafeFolderTask doInBackground des.exists() = " + des.exists());
            // An existing target is reported through the progress channel as the rename_failed
            // string id, and the task returns false.
            if (des.exists()) {
                publishProgress(R.string.rename_failed);
            } else {
                if (file.exists()) {
                    ret = file.renameTo(des);
                }
            }
        }
        return ret;
    }

    public void cancelRename() {
        cancellationSignal.cancel();
    }

    @Override
    protected void onCancelled(final Boolean result) {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationDone("", OperationListener.OperationType.RenameSafe);
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        if (this.listener == null) {
            return;
        }
        // Only the first published message is shown.
        if (!this.hasReportedProgress) {
            this.listener.showMessageResId(values[0]);
            this.hasReportedProgress = true;
        }
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        Logger.logInfo("RenameSafeFolderTask onPostExecute result = " + result);
        dismissDialog();
        // The generic success or failure message is skipped when a progress message has already
        // explained the outcome.
        if (!this.hasReportedProgress) {
            if (!result) {
                this.listener.showMessageResId(R.string.msgs_failure);
            } else {
                this.listener.showMessageResId(R.string.msgs_success);
            }
        }
        this.listener.onOperationDone("", OperationListener.OperationType.RenameSafe);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(0);
        progressDialog.setTitle(R.string.waiting_dialog_rename_title);
        // The Cancel button and cancelling the dialog with back both set the signal and cancel the
        // AsyncTask.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelRename();
                cancel(true);
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                cancelRename();
                cancel(true);
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // Removing first keeps only a single pending show in the queue.
        this.handler.removeCallbacks(this.showDialogRunnable);
        this.handler.postDelayed(this.showDialogRunnable, 500L);

        Logger.logInfo("RenameSafeFolderTask onPreExecute mContext = " + context + " mListener = " + listener);
    }

}
