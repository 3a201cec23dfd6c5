/*
 * Compresses the items in the shared FileSelectionSet into one zip file in targetDirectory. It
 * shows a delayed progress dialog and holds a wake lock from onPreExecute until onPostExecute or
 * onCancelled releases it. doInBackground checks for space, picks a free name and runs
 * CompressionUtil.zipFiles with ZipProgressListener and the task's cancellation signal. It then
 * either registers the new zip with SelectionCache and the media scanner or deletes the partial
 * file. Error message ids travel through publishProgress, and progressReported keeps onPostExecute
 * from showing a second message.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.compression.CompressionUtil;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;

public class ZipTask extends AsyncTask<Void, Integer, Boolean> {

    private ProgressDialog progressDialog;
    private final Context context;
    private final OperationListener listener;
    private final String targetDirectory;

    private final CancellationSignal cancellationSignal =
            new CancellationSignal();
    private boolean progressReported = false;
    /**
     * Set only after a successful zip, and passed to the listener when the task ends.
     */
    private String zipName = null;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    };

    public ZipTask(Context context,
                   String targetDirectory, OperationListener listener) {
        super();
        this.targetDirectory = targetDirectory;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Examples: a single folder "Music" gives "Music.zip", and several items under /sdcard/DCIM
     * give "DCIM.zip" from the first item's parent. A single file whose name has a dot is named
     * from FileOperations.getBaseName. An empty selection or a missing parent gives null.
     */
    private String buildZipName() {
        FileSelectionSet fileSelectionSet = FileSelectionSet.getInstance();
        ArrayList<FileItem> selectionList = fileSelectionSet.getList();
        String zipName = null;
        int selectionCount = selectionList.size();
        if (selectionCount == 1) {
            FileItem fileItem = selectionList.get(0);
            if (fileItem instanceof FolderItem || !fileItem.name.contains(".")) {
                zipName = fileItem.name + ".zip";
            } else {
                zipName = FileOperations.getBaseName(fileItem.name) + ".zip";
            }
        } else if (selectionCount > 0) {
            FileItem fileItem = selectionList.get(0);
            File parent = new File(fileItem.path).getParentFile();
            if (parent == null || !parent.exists()) {
                zipName = null;
            } else {
                zipName = parent.getName() + ".zip";
            }
        }
        return zipName;
    }

    public void cancelZipping() {
        this.cancellationSignal.cancel();
    }

    /**
     * Treats progress as a fraction, so 0.42 sets the bar to 42.
     */
    private class ZipProgressListener implements ProgressListener {

        @Override
        public void onProgress(float progress) {
            if (progressDialog != null) {
                progressDialog.setProgress((int) (progress * 100));
            }
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationDone(zipName, OperationListener.OperationType.Zip);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        if (cancellationSignal.isCanceled()) {
            Logger.logInfo("ZipTask doInBackground mCancellationSignal.isCanceled ");
            return false;
        }
        // A full volume publishes its own message and stops before any file is written.
        if (!StorageUtil.hasStorageRoom(context, targetDirectory)) {
            Logger.logInfo("ZipTask doInBackground VolumeStorageSpace is full ");
            publishProgress(R.string.space_weak_message);
            return false;
        }
        // Cleared up front; on success the new zip is toggled into it.
        SelectionCache.getInstance().clear();
        String zipFileName = buildZipName();
        String targetPath = targetDirectory + File.separator + zipFileName;
        // A name that is already taken is replaced by one from buildUniqueName, using the
        // create_copy_regexp pattern.
        if (!FileOperations.isNameAvailable(targetDirectory, zipFileName)) {
            targetPath = FileOperations.buildUniqueName(context, targetPath,
                    R.string.create_copy_regexp);
        }
        boolean result = true;
        Logger.logInfo("ZipTask doInBackground ");
        try {
            result = CompressionUtil.zipFiles(FileSelectionSet.getInstance().getList(), targetPath, null,
                    new ZipProgressListener(), cancellationSignal);
        } catch (Exception e) {
            // An OperationException's code becomes the message shown, and any exception counts as
            // failure.
            if (e instanceof OperationException) {
                publishProgress(((OperationException) e).getErrorCode());
            }
            e.printStackTrace();
            result = false;
        }
        File zipFile = new File(targetPath);
        // Zips under the oem_log folder of external storage get full permissions.
        if (targetPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/oem_log")) {
            FileOperations.setFullPermissions(zipFile);
        }

        if (result == true && !cancellationSignal.isCanceled()) {
            // A fresh signal is used, so creating the item does not depend on the task's signal.
            FileItem zipItem = FileOperations.createItem(zipFile, new CancellationSignal());
            // Above Android Q the item also gets a volume authority and a documentId made of the
            // two parts from splitVolumePath, joined by a colon.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String[] volumeInfo = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), zipItem.path);
                zipItem.authority = StorageUtil.getVolumeNameForPath(GestureBarApplication.getAppContext(), zipItem.path);
                zipItem.documentId = volumeInfo[0] + ":" + volumeInfo[1];
            }
            SelectionCache.getInstance().toggle(zipItem);
            this.zipName = zipFile.getName();
            MediaScanner.getInstance().scanFile(context, new MediaScanner.ScanEntry(targetPath, null));
        } else {
            // A failed or canceled zip is deleted so that no partial archive stays behind.
            FileOperations.deleteFileOrDirectory(new File(targetPath));
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... errorId) {
        if (this.listener != null) {
            this.listener.showMessageResId(errorId[0]);
            progressReported = true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("ZipTask onPostExecute result = " + result);
        dismissDialog();
        // A published message, such as the low-space one, takes precedence over the generic result
        // text.
        if (!progressReported) {
            listener.showMessageResId(!result ? R.string.some_data_not_allowed : R.string.msgs_success);
        }
        this.listener.onOperationDone(zipName, OperationListener.OperationType.Zip);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(1);
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.waiting_dialog_zip_title);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelZipping();
                        cancel(true);
                    }
                });

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelZipping();
                cancel(true);

            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // the dialog only appears if the task takes longer than half a second
        handler.removeCallbacks(showDialogRunnable);
        handler.postDelayed(showDialogRunnable, 500);
        // Acquired here and released in both onPostExecute and onCancelled.
        WakeLockHelper.acquireWakeLock(context);
        Logger.logInfo("ZipTask onPreExecute mContext = " + context + " mListener = " + this.listener);
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {

        }
    }
}
