/*
 * Creates one folder, named by the caller, inside the safe files directory of the current storage
 * location, on a background thread while a cancellable progress dialog is pending. onPreExecute
 * builds the dialog and schedules it to appear after 500 ms, doInBackground makes the directory,
 * and then onPostExecute or onCancelled dismisses the dialog, shows a result message and hands the
 * folder name to the listener. The dialog field is shared between the delayed show and the
 * dismiss, which nulls it.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;

public final class CreateSafeFolderTask extends AsyncTask<Void, Integer, Boolean> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final String folderName;
    /**
     * Bound to the main looper so the delayed dialog show runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private final OperationListener listener;
    private ProgressDialog progressDialog;
    /**
     * Shows the dialog only if it still exists; dismissDialog nulls the field, so a task that
     * finishes within the 500 ms delay never displays the dialog.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    };

    public CreateSafeFolderTask(Context ctx, String folderName, OperationListener listener) {
        this.context = ctx;
        this.listener = listener;
        this.folderName = folderName;
    }

    /**
     * Dismisses at most once and drops the reference; any exception from dismiss is swallowed so
     * the result message and listener call still follow.
     */
    private void dismissDialog() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        // The signal is only checked here, before any disk work; a cancel after this point does
        // not stop mkdirs.
        if (this.cancellationSignal.isCanceled()) {
            return Boolean.valueOf(false);
        }
        File file = new File(StorageLocations.getCurrent().getSafeFilesDirectory(this.context), this.folderName);
        // An existing folder of that name leaves success false, so the user sees the failure
        // message and no second folder is made.
        if (!file.exists()) {
            success = file.mkdirs();
        }
        Logger.logInfo("CreateSafeFolderTask doInBackground result = " + success + " ishide = " + this.folderName.startsWith("."));
        return Boolean.valueOf(success);
    }

    /**
     * Sets only the cancellation signal; the dialog handlers also call cancel(true) so that
     * AsyncTask delivers the result to onCancelled instead of onPostExecute.
     */
    public void cancelTask() {
        this.cancellationSignal.cancel();
    }

    /**
     * Runs in place of onPostExecute after cancel(true); the listener still receives
     * onOperationDone with the folder name.
     */
    @Override
    protected void onCancelled(Boolean aBoolean) {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationDone(this.folderName, OperationListener.OperationType.NewSafeFolder);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (this.listener != null) {
            this.listener.showMessageResId(values[0].intValue());
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Logger.logInfo("CreateSafeFolderTask onPostExecute");
        dismissDialog();
        if (success.booleanValue()) {
            this.listener.showMessageResId(R.string.msgs_success);
        } else {
            Logger.logInfo("Safe folder is exists");
            this.listener.showMessageResId(R.string.msgs_failure);
        }
        this.listener.onOperationDone(this.folderName, OperationListener.OperationType.NewSafeFolder);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setTitle(R.string.waiting_dialog_create_title);
        // Both the negative button and any other dialog cancellation set the signal and cancel the
        // AsyncTask, so either way onCancelled runs.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CreateSafeFolderTask.this.cancelTask();
                CreateSafeFolderTask.this.cancel(true);
            }
        });
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CreateSafeFolderTask.this.cancelTask();
                CreateSafeFolderTask.this.cancel(true);
            }
        });
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(true);
        this.handler.removeCallbacks(this.showDialogRunnable);
        this.handler.postDelayed(this.showDialogRunnable, 500);
        Logger.logInfo("CreateSafeFolderTask onPreExecute mContext = " + this.context + " mListener = " + this.listener);
    }
}
