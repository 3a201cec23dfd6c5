/*
 * Removes every path in the shared file selection set from the stored favorites on a background
 * thread and reports the outcome to the listener. onPreExecute prepares a cancelable progress
 * dialog that is shown only after 500 ms. doInBackground gathers the selected paths and passes
 * them in one call to SharePreferenceUtil.removeFavorites. onPostExecute dismisses the dialog,
 * shows success or failure from that call's result and signals completion. Cancelling from the
 * dialog sends completion to onCancelled instead.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public final class UnfavoriteTask extends AsyncTask<Void, Integer, Boolean> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final OperationListener listener;
    private ProgressDialog dialog;

    /**
     * If the task ends within the 500 ms delay, dismissDialog has already nulled dialog and
     * nothing is shown.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                dialog.show();
            }
        }
    };
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Exceptions from dismiss are ignored. Clearing dialog makes repeated calls do nothing.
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
    public UnfavoriteTask(Context context, OperationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = false;
        // The signal is read only here, before any favorite is touched.
        if (cancellationSignal.isCanceled()) {
            return ret;
        }

        List<String> paths = new ArrayList<String>();
        // Reads the shared selection on the worker thread. An empty selection still calls
        // removeFavorites, with an empty list.
        List<FileItem> selectFile = FileSelectionSet.getInstance().getList();
        for (FileItem item : selectFile) {
            paths.add(item.path);
        }
        Logger.logInfo("UnfavoriteTask doInBackground paths size = "+ paths.size());
        ret = SharePreferenceUtil.removeFavorites(paths, context);
        return ret;
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        dismissDialog();
        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone("", OperationListener.OperationType.Unfavorite);
    }

    /**
     * Every published message is shown here, with no first-message-only flag. doInBackground
     * itself publishes none.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.showMessageResId(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("UnfavoriteTask onPostExecute result = " + result);
        dismissDialog();
        // Shown every time, because this task keeps no record of earlier messages.
        listener.showMessageResId(!result ? R.string.msgs_failure : R.string.msgs_success);
        listener.onOperationDone("", OperationListener.OperationType.Unfavorite);
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(0);

        dialog.setTitle(R.string.waiting_dialog_deleting_title);
        // The button and a back-press both set the signal and call cancel(true), after which
        // AsyncTask calls onCancelled instead of onPostExecute.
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
        Logger.logInfo("UnfavoriteTask onPreExecute mContext "+context+" mListener = "+listener);
    }
}
