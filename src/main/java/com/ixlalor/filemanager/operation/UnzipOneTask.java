/*
 * Runs CompressionUtil.unPackageOne with an archive path, destination, password, result path and
 * archive name, showing percentage progress in a dialog. onPreExecute builds the dialog, schedules
 * it to appear after 500 ms and takes a wake lock. doInBackground checks free space and runs the
 * extraction, and onPostExecute or onCancelled dismisses the dialog, reports to the listener and
 * releases the wake lock. Error codes from OperationException or ErrorCodeException become
 * messages through publishProgress. The listener receives resultPath only on success.
 */
package com.ixlalor.filemanager.operation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.compression.CompressionUtil;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.lib.app.ProgressDialog;

public class UnzipOneTask extends AsyncTask<Void, Integer, Boolean> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final String zipPath;
    private final OperationListener listener;
    private final String password;
    private final String resultPath;
    private final String destPath;
    private boolean progressReported = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final String archiveName;
    private ProgressDialog dialog;
    /**
     * Shows the dialog only while the context is an Activity that is not finishing. With any other
     * kind of context the dialog is never displayed.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && context instanceof Activity
                    && !((Activity)context).isFinishing()) {
                dialog.show();
            }
        }
    };

    private void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
        }
    }
    public UnzipOneTask(Context context, String zipPath, String destPath, String password, String resultPath,
                        String archiveName, OperationListener listener) {
        this.zipPath = zipPath;
        this.password = password;
        this.resultPath = resultPath;
        this.destPath = destPath;
        this.archiveName = archiveName;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Maps the extractor's fraction to the dialog's percent scale: 0.375 gives 37.5, which the int
     * cast truncates to 37. Does nothing once dismissDialog has cleared dialog.
     */
    private class DialogProgressListener implements ProgressListener {
        @Override
        public void onProgress(float progress) {
            if (dialog != null) {
                dialog.setProgress((int) (progress * 100));
            }
        }
    }

    /**
     * Passes the cancellation signal into the extractor so a cancel can stop it part-way. Failure
     * surfaces as a false result or as one of the two declared exceptions.
     */
    private boolean unzipFiles() throws ErrorCodeException, OperationException{
        if (cancellationSignal.isCanceled()) {
            return true;
        }
        boolean result = CompressionUtil.unPackageOne(zipPath, destPath, password, resultPath, archiveName,
                                                      new DialogProgressListener(), cancellationSignal);
        return result;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        if (cancellationSignal.isCanceled()) {
            Logger.logInfo("UnzipOneTask doInBackground mCancellationSignal.isCanceled ");
            return false;
        }
        // Free space is checked in StorageUtil.compressionDir, not in destPath.
        if (!StorageUtil.hasStorageRoom(context, StorageUtil.compressionDir)) {
            Logger.logInfo("UnzipOneTask doInBackground VolumeStorageSpace is full ");
            publishProgress(R.string.space_weak_message);
            return false;
        }
        Logger.logInfo("UnzipOneTask doInBackground ");
        boolean result = false;
        try {
            result = unzipFiles();
        } catch (Exception e) {
            if (e instanceof OperationException) {
                OperationException operationException = (OperationException) e;
                publishProgress(operationException.getErrorCode());
            }
            if (e instanceof ErrorCodeException) {
                ErrorCodeException mErrorCodeException = (ErrorCodeException) e;
                publishProgress(mErrorCodeException.getErrorCode());
            }
        }
        return result;
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        dismissDialog();

        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone(null, OperationListener.OperationType.Unzip);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Every message is shown. progressReported only stops onPostExecute from adding the
        // generic failure text.
        if (null != listener) {
            listener.showMessageResId(values[0]);
            progressReported = true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("UnzipOneTask onPostExecute result = " + result);
        dismissDialog();
        if (!result && !progressReported) {
            listener.showMessageResId(R.string.msgs_failure);
        }

        // The listener gets resultPath on success and null on failure, the same null that
        // onCancelled sends.
        listener.onOperationDone(result ? resultPath : null
                , OperationListener.OperationType.Unzip);
        // Released here and in onCancelled. AsyncTask calls exactly one of them, which matches the
        // single acquire in onPreExecute.
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(1);
        dialog.setProgress(0);

        dialog.setTitle(R.string.waiting_dialog_unzip_title);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTask();
                        cancel(true);
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTask();
                cancel(true);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);

        handler.removeCallbacks(showDialogRunnable);
        handler.postDelayed(showDialogRunnable, 500);
        WakeLockHelper.acquireWakeLock(context);
        Logger.logInfo("UnzipOneTask onPreExecute mContext " + context + " mListener = " + listener);
    }
}
