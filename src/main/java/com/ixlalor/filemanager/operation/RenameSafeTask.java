/*
 * Renames the first item of the shared file selection set on a background thread, keeping it in
 * the same parent folder. onPreExecute builds a cancelable progress dialog that appears only after
 * half a second. doInBackground checks the new name, refuses any existing target and then calls
 * File.renameTo. A specific problem is sent as a string resource through publishProgress, and
 * onPostExecute shows a generic success or failure message only when none was sent before telling
 * the listener the operation is done. Cancelling from the dialog sends completion to onCancelled
 * instead.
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
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;

public final class RenameSafeTask extends AsyncTask<Void, Integer, Boolean> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final OperationListener listener;
    /**
     * Set by the first onProgressUpdate. Later messages are dropped, and onPostExecute skips its
     * generic text, so the user sees at most one specific reason.
     */
    private boolean progressReported = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String newName;
    private ProgressDialog dialog;

    /**
     * Posted with a 500 ms delay. If the task ends sooner, dismissDialog has already nulled
     * dialog, and this check keeps the dialog from appearing after the work is done.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                dialog.show();
            }
        }
    };

    /**
     * Any exception from dismiss is ignored. Clearing dialog makes later calls and the delayed
     * show do nothing.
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

    public RenameSafeTask(Context context,  String name, OperationListener listener) {
            this.context = context;
            this.listener = listener;
            this.newName = name;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // The signal is read only here; once past this point the rename runs to its end, though
        // cancel(true) still routes completion to onCancelled.
        if (cancellationSignal.isCanceled()) {
            Logger.logInfo("RenameSafeTask doInBackground mCancellationSignal.isCanceled");
            return false;
        }

        boolean ret = false;
        // An empty selection fails without a message, so onPostExecute shows the generic failure
        // text.
        if (FileSelectionSet.getInstance().getList().size() == 0) {
            Logger.logInfo("RenameSafeTask doInBackground SelectFilesCache.size == 0");
            return false;
        }
        if (TextUtils.isEmpty(newName)) {
            Logger.logInfo("RenameSafeTask doInBackground newname empty");
            publishProgress(R.string.name_is_empty);
            return false;
        }
        FileItem selectedItem = FileSelectionSet.getInstance().getList().get(0);
        File file = new File(selectedItem.path);
        // For a directory only the bare name "." is rejected, so ".hidden" passes. For a file the
        // part before the last dot must be non-empty, so ".txt" is rejected while "a.txt" (prefix
        // "a") and "a." pass.
        if (newName.contains(".")) {
            if (file.isDirectory()) {
                if (newName.equals(".")) {
                    Logger.logInfo("RenameSafeTask doInBackground rename hide file");
                    return false;
                }
            } else {
                String name = newName.substring(0, newName.lastIndexOf("."));
                if (TextUtils.isEmpty(name)) {
                    Logger.logInfo("RenameSafeTask doInBackground rename empty hide folder");
                    publishProgress(R.string.name_is_empty);
                    return false;
                }
            }
        }
        String oldfile = selectedItem.path;
        // The new entry goes beside the old one: for "/sdcard/Docs/a.txt" and "b.txt" the target
        // is "/sdcard/Docs/b.txt". The selected path must contain a slash, because lastIndexOf
        // returning -1 would make substring throw.
        String substring = oldfile.substring(0,oldfile.lastIndexOf("/"));
        File newfile = new File(substring,newName);
        Logger.logInfo("RenameSafeTask doInBackground newFile.exists() = " + newfile.exists() );
        if(newfile.exists()){
            publishProgress(R.string.rename_failed);
            return false;
        }
        // renameTo reports an impossible move by returning false rather than throwing, and that
        // false becomes the generic failure message.
        ret = file.renameTo(newfile);
        Log.d("RenameSafeTask", "rename = " + ret);
        return ret;
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        dismissDialog();
        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone("", OperationListener.OperationType.RenameSafe);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (null != listener && !progressReported) {
            listener.showMessageResId(values[0]);
            progressReported = true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("RenameSafeTask onPostExecute result = " + result);
        dismissDialog();
        // Messages published from doInBackground are delivered to the UI thread before this runs,
        // so progressReported already reflects them.
        if (!progressReported) {
            listener.showMessageResId(!result ? R.string.msgs_failure : R.string.msgs_success);
        }
        listener.onOperationDone("", OperationListener.OperationType.RenameSafe);
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(0);

        dialog.setTitle(R.string.waiting_dialog_deleting_title);
        // The button and a back-press both set the signal and call cancel(true). That interrupts
        // the worker and makes AsyncTask call onCancelled instead of onPostExecute.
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

        Logger.logInfo("RenameSafeTask onPreExecute mContext = " + context + " mListener = " + listener);
    }
}
