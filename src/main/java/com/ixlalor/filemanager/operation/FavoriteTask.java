/*
 * Adds the paths of the current selection to the stored favorites on a background thread, showing
 * a delayed progress dialog meanwhile. onPreExecute builds the dialog, and doInBackground hands
 * the whole path list to SharePreferenceUtil.addFavorites and returns its result. onPostExecute or
 * onCancelled then dismisses the dialog and reports a Favorite operation to the listener.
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

public final class FavoriteTask extends AsyncTask<Void, Integer, Boolean> {

    private final Context context;
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final OperationListener listener;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null){
                progressDialog.show();
            }
        }
    };

    public FavoriteTask(Context context, OperationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Cancellation is checked only here; the signal is not passed to addFavorites, so it
        // cannot stop the save once started.
        if (cancellationSignal.isCanceled()) {
            return false;
        }
        // Only the path of each selected item is kept.
        ArrayList<String> favoriteFileList = new ArrayList<>();
        for (FileItem file : FileSelectionSet.getInstance().getList()) {
            favoriteFileList.add(file.path);
        }
        Logger.logInfo("FavoriteTask doInBackground files size = " + FileSelectionSet.getInstance().getList().size());
        return SharePreferenceUtil.addFavorites(favoriteFileList, context);
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    protected void onCancelled(Boolean result) {
        dismissDialog();
        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone("",OperationListener.OperationType.Favorite);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is treated as a string resource id to show.
        listener.showMessageResId(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("FavoriteTask onPostExecute result = " + result);
        dismissDialog();
        // A false result from addFavorites shows the failure message.
        listener.showMessageResId(!result ? R.string.msgs_failure : R.string.msgs_success);
        listener.onOperationDone("",OperationListener.OperationType.Favorite);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(0);
        progressDialog.setTitle(R.string.waiting_dialog_collecting_title);
        // The button and the cancel listener (a back press, since the dialog is cancelable but not
        // by outside touches) both set the signal and call cancel(true), so onCancelled runs
        // instead of onPostExecute.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources()
                .getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        cancelTask();
                        cancel(true);
                    }
                });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelTask();
                cancel(true);
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // The dialog appears only if the task is still running after 500 ms, because dismissDialog
        // nulls the field before the late runnable checks it. No wake lock is taken for this task.
        handler.removeCallbacks(showDialogRunnable);
        handler.postDelayed(showDialogRunnable, 500);
        Logger.logInfo("FavoriteTask onPreExecute mContext = "
                + context + " mListener = " + listener);
    }

}
