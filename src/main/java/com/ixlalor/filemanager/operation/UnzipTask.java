/*
 * Extracts each archive in the shared selection set into one destination folder with one password,
 * as a background task with a horizontal progress dialog and a wake lock. doInBackground passes
 * the items one at a time to CompressionUtil.extractCompressionFile and stops at the first
 * failure, exception or cancel. Errors that carry a resource id are published to onProgressUpdate,
 * and IO error messages become toasts. onPostExecute or onCancelled then dismisses the dialog,
 * reports to the listener and releases the lock. cancelTask sets the signal passed into
 * extraction, and cancel(true) routes the ending to onCancelled.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.compression.CompressionUtil;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.IOException;
import java.util.ArrayList;

public class UnzipTask extends AsyncTask<Void, Integer, Boolean> {
    private final String destPath;
    private final String password;
    private final Context context;

    private final CancellationSignal cancellationSignal = new CancellationSignal();

    private final OperationListener callback;
    private ProgressDialog dialog;
    /**
     * True once a specific message has reached the user, so onPostExecute skips the generic one;
     * the toast path sets it from the main thread.
     */
    private boolean progressReported = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    public UnzipTask(Context context, String path, String pwd, OperationListener callback) {
        destPath  = path;
        password = pwd;
        this.context = context;
        this.callback = callback;
    }

    /**
     * The incoming flag chains results: once it is false, the call returns false without
     * extracting.
     */
    private boolean unzipFile(boolean operationSuccess, FileItem fileItem)
            throws ErrorCodeException, OperationException {
        if (!operationSuccess) {
            return false;
        }
        if (this.cancellationSignal.isCanceled()) {
            return false;
        }
        return CompressionUtil.extractCompressionFile(context, fileItem.path, fileItem.name,
                destPath, password, new UnzipProgressListener(), cancellationSignal);
    }

    /**
     * Scales the reported value by 100 before setting it on the dialog; for example, 0.37 shows as
     * 37.
     */
    private  class UnzipProgressListener implements ProgressListener {
        @Override
        public void onProgress(float progress) {
            if (dialog != null) {
                dialog.setProgress((int) (progress * 100));
            }
        }
    }

    /**
     * Nulling the dialog keeps a pending delayed show from displaying it; exceptions from dismiss
     * are swallowed.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
        }
    }

    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                dialog.show();
            }
        }
    };

    @Override
    protected Boolean doInBackground(Void... params) {
        if (cancellationSignal.isCanceled())  {
            Logger.logInfo("UnzipTask doInBackground mCancellationSignal.isCanceled ");
            return false;
        }

        Logger.logInfo("UnzipTask doInBackground SelectFilesCache.getInstance().getFiles size = " + FileSelectionSet.getInstance().getList().size());
        boolean result = true;
        ArrayList<FileItem> files = FileSelectionSet.getInstance().getList();

        for (FileItem fileItem : files) {
            // The loop ends at the first failed item or once cancelled, and the items after it are
            // not extracted.
            if (!result || cancellationSignal.isCanceled()) {
                break;
            } else {
                try {
                    result = unzipFile(result, fileItem);
                } catch (Exception e) {
                    Logger.logInfo("UnzipTask onPreExecute e " + e);
                    if (e instanceof OperationException) {
                        publishProgress(((OperationException) e).getErrorCode());
                    }
                    // An UnzipWrongPasswordException is an ErrorCodeException, so it reaches the
                    // user through this branch with its own message.
                    if (e instanceof ErrorCodeException) {
                        publishProgress(((ErrorCodeException) e).getErrorCode());
                    }
                    // IO errors with a message are shown as a toast only when the listener also
                    // implements OperationMessageListener; the post moves the toast onto the main
                    // thread.
                    if (e instanceof IOException && e.getMessage() != null) {
                        if (callback instanceof OperationMessageListener) {
                            final String errorMsg = e.getMessage();
                            handler.post(() -> {
                                ((OperationMessageListener) callback).showToast(errorMsg);
                                progressReported = true;
                            });
                        }
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    protected void onCancelled(Boolean o) {
        dismissDialog();
        callback.showMessageResId(R.string.task_is_canceled);
        callback.onOperationDone(null, OperationListener.OperationType.Unzip);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onProgressUpdate(Integer... msgId) {
        if (callback != null) {
            callback.showMessageResId(msgId[0]);
            progressReported = true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("UnzipTask onPostExecute result " + result);
        dismissDialog();
        if (!progressReported) {
            if (!result) {
                callback.showMessageResId(R.string.some_data_not_allowed);
            } else {
                callback.showMessageResId(R.string.msgs_success);
            }
        }
        // Passes an empty path, while onCancelled passes null.
        callback.onOperationDone("", OperationListener.OperationType.Unzip);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setTitle(R.string.waiting_dialog_unzip_title);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) (dialog, which) -> {
                    UnzipTask.this.cancelTask();
                    UnzipTask.this.cancel(true);
                });
        dialog.setOnCancelListener((DialogInterface.OnCancelListener) (dialog) -> {
                    UnzipTask.this.cancelTask();
                    UnzipTask.this.cancel(true);
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        handler.removeCallbacks(showDialogRunnable);
        // Delays the dialog by 500 ms so a quick extraction that dismisses it first never shows
        // it.
        handler.postDelayed(showDialogRunnable, 500);
        WakeLockHelper.acquireWakeLock(context);

        Logger.logInfo("UnzipTask onPreExecute mContext " + context + " mListener = " + callback);
    }
}
