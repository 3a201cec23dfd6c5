/*
 * Creates one empty file named fileName inside dstPath.path on a background thread, behind a
 * dialog shown only if the work lasts 500 ms. On success the new file becomes the only entry of
 * SelectionCache and is queued for a media scan with the given MIME type; an empty destination
 * path skips creation yet counts as success. applyIntent has to run before onPostExecute for its
 * flag to matter, and the dialog's cancel actions route the end to onCancelled.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;

public final class CreateFileTask extends AsyncTask<Void, Integer, Boolean> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final String fileName;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from the create_contact_vcf intent extra; when true a successful run shows no message.
     */
    private boolean isContactVcf = false;
    private final OperationListener listener;
    private final String mimeType;
    private ProgressDialog progressDialog;
    private final CropParams dstPath;
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (CreateFileTask.this.progressDialog != null) {
                CreateFileTask.this.progressDialog.show();
            }
        }
    };

    public CreateFileTask(Context context, OperationListener listener, CropParams dstPath, String fileName, String mimeType) {
        this.context = context;
        this.listener = listener;
        this.dstPath = dstPath;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    /**
     * Nulling the field makes the delayed show runnable and later calls do nothing; exceptions
     * from dismiss are ignored.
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
    protected Boolean doInBackground(Void... args) {
        // The signal is checked only here, so cancelling later does not stop createFile.
        if (this.cancellationSignal.isCanceled()) {
            return false;
        }
        // With no plain path nothing is created and the task reports success; onPostExecute then
        // picks the for_google message.
        if (TextUtils.isEmpty(this.dstPath.path)) {
            return true;
        }
        boolean success = FileOperations.createFile(this.dstPath.path, this.fileName);
        if (success) {
            String path = this.dstPath.path + File.separator + this.fileName;
            // Cleared so the new file ends up as its only entry.
            SelectionCache.getInstance().clear();
            FileItem item = FileOperations.createItem(new File(path), new CancellationSignal());
            // Set directly since the file was just created empty, before loadDetails fills the
            // remaining fields.
            item.lastModified = System.currentTimeMillis();
            item.sizeText = "0.0 B";
            item.loadDetails(new CancellationSignal());
            SelectionCache.getInstance().toggle(item);
            MediaScanner.getInstance().scanFile(this.context, new MediaScanner.ScanEntry(path, this.mimeType));
        }
        Logger.logInfo("CreateFileTask doInBackground sucess = " + success);
        return success;
    }

    public void cancelTask() {
        this.cancellationSignal.cancel();
    }

    /**
     * A null intent leaves the flag false.
     */
    public void applyIntent(Intent intent) {
        if (intent != null) {
            this.isContactVcf = intent.getBooleanExtra("create_contact_vcf", false);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationCancelled(this.fileName, OperationListener.OperationType.CreateFile);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        OperationListener operationListener = this.listener;
        if (operationListener != null) {
            operationListener.showMessageResId(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("CreateFileTask onPostExecute ");
        dismissDialog();
        // Failure always shows msgs_failure; success shows a message only when not creating a
        // contact vcf, choosing for_google when the path is empty. The listener hears of
        // completion in every case.
        if (!result) {
            this.listener.showMessageResId(R.string.msgs_failure);
        } else if (!this.isContactVcf) {
            this.listener.showMessageResId(TextUtils.isEmpty(this.dstPath.path) ? R.string.msgs_success_for_google : R.string.msgs_success);
        }
        this.listener.onOperationDone(this.fileName, OperationListener.OperationType.CreateFile);
    }


    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);
        // Style 0 with no maximum set, since creation reports no progress.
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setTitle(R.string.waiting_dialog_create_title);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CreateFileTask.this.cancelTask();
                CreateFileTask.this.cancel(true);
            }
        });
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CreateFileTask.this.cancelTask();
                CreateFileTask.this.cancel(true);
            }
        });
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(true);
        // Removing any pending show first keeps only one scheduled at a time.
        this.handler.removeCallbacks(this.showDialogRunnable);
        this.handler.postDelayed(this.showDialogRunnable, 500);
        Logger.logInfo("CreateFileTask onPreExecute mContext = " + this.context + " mListener = " + this.listener + " mMimeType = " + this.mimeType);
    }
}
