/*
 * Creates a folder named folderName either as a directory document through a content provider,
 * when dstPath has no plain path, or as a directory under dstPath.path. The provider branch
 * succeeds when a Uri comes back; the file branch on success makes the folder the only
 * SelectionCache entry, adds a document id above Q and queues a media scan. onPostExecute reports
 * CreateDoc for the provider branch whatever the result, and CreateFolder only after a successful
 * file branch. A dialog appears only if the work lasts 500 ms.
 */
package com.ixlalor.filemanager.operation;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;

public final class CreateFolderTask extends AsyncTask<Void, Integer, Boolean> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final String folderName;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final OperationListener listener;
    private ProgressDialog progressDialog;
    private final CropParams dstPath;
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (CreateFolderTask.this.progressDialog != null) {
                CreateFolderTask.this.progressDialog.show();
            }
        }
    };

    public CreateFolderTask(Context context, OperationListener listener, CropParams dstPath, String folderName) {
        this.context = context;
        this.listener = listener;
        this.dstPath = dstPath;
        this.folderName = folderName;
    }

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
        // Any Throwable from the body reaches the outer catch and is passed to sneakyThrow, so it
        // leaves doInBackground unchanged.
        try {
            boolean created = false;
            if (this.cancellationSignal.isCanceled()) {
                return false;
            }
            // Logs only the name's length and whether it starts with a dot, not the name itself.
            StringBuilder sb = new StringBuilder();
            sb.append("CreateFolderTask doInBackground name lenth = ");
            sb.append(this.folderName.length());
            sb.append(" ishide = ");
            sb.append(this.folderName.startsWith("."));
            Logger.logInfo(sb.toString());
            Uri tag = null;
            if (TextUtils.isEmpty(this.dstPath.path)) {
                Logger.logInfo("CreateFolderTask doInBackground empty path ");
                ContentResolver resolver = this.context.getContentResolver();
                try {
                    Uri rootUri = DocumentsContract.buildDocumentUri(this.dstPath.authority, this.dstPath.documentId);
                    // From Q on the resolver creates the document directly; earlier versions
                    // acquire a ContentProviderClient for the authority and create through it.
                    if (SystemUtils.isAndroidQPlus()) {
                        tag = HiddenApiCompat.createDocument(resolver, rootUri, "vnd.android.document/directory", this.folderName);
                    } else {
                        ContentProviderClient client = null;
                        // The client is released after success, after a logged RemoteException,
                        // and before any other throwable is rethrown.
                        try {
                            client = StorageUtils.acquireProviderClient(resolver, this.dstPath.authority);
                            tag = HiddenApiCompat.createDocumentViaClient(client, rootUri, "vnd.android.document/directory", this.folderName);
                            if (client != null) {
                                client.release();
                            }
                        } catch (RemoteException e) {
                            Logger.logInfo("CreateFolderTask doInBackground  e = " + e);
                            if (client != null) {
                                client.release();
                            }
                        } catch (Throwable t) {
                            if (client != null) {
                                client.release();
                            }
                            throw t;
                        }
                    }
                } catch (RemoteException e) {
                    Logger.logInfo("CreateFolderTask doInBackground  e = " + e);
                }
                if (tag != null) {
                    created = true;
                }
                return created;
            }
            // On failure nothing is cached or scanned.
            boolean success = FileOperations.createDirectory(this.dstPath.path, this.folderName);
            Logger.logInfo("CreateFolderTask doInBackground normal path sucess = " + success);
            if (!success) {
                return success;
            }
            String path = this.dstPath.path + File.separator + this.folderName;
            SelectionCache.getInstance().clear();
            FileItem item = FileOperations.createItem(new File(path), new CancellationSignal());
            // A new folder is empty, so count and size are zero without scanning it.
            item.itemCount = 0;
            item.size = 0;
            // Above Q the item also gets an authority from getVolumeNameForPath and a document id
            // of the form first part, colon, second part from splitVolumePath, as CopyTask derives
            // them.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                String[] parts = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), item.path);
                item.authority = StorageUtil.getVolumeNameForPath(GestureBarApplication.getAppContext(), item.path);
                item.documentId = parts[0] + ":" + parts[1];
            }
            item.loadDetails(new CancellationSignal());
            SelectionCache.getInstance().toggle(item);
            // Scanned with a null MIME type since the entry is a directory.
            MediaScanner.getInstance().scanFile(this.context, new MediaScanner.ScanEntry(path, null));
            return success;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * doInBackground checks the signal only once, at its start.
     */
    public void cancelTask() {
        this.cancellationSignal.cancel();
    }

    @Override
    protected void onCancelled(Boolean result) {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationCancelled(this.folderName, OperationListener.OperationType.CreateDoc);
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
        Logger.logInfo("CreateFolderTask onPostExecute ");
        dismissDialog();
        // Failure shows msgs_failure; success shows msgs_success_for_google for the provider
        // branch and msgs_success otherwise.
        this.listener.showMessageResId(!result ? R.string.msgs_failure : TextUtils.isEmpty(this.dstPath.path) ? R.string.msgs_success_for_google : R.string.msgs_success);
        if (TextUtils.isEmpty(this.dstPath.path)) {
            this.listener.onOperationDone(this.folderName, OperationListener.OperationType.CreateDoc);
        } else if (result) {
            this.listener.onOperationDone(this.folderName, OperationListener.OperationType.CreateFolder);
        }
    }


    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);
        // Style 0 with no maximum, since creating a folder reports no progress.
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setTitle(R.string.waiting_dialog_create_title);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CreateFolderTask.this.cancelTask();
                CreateFolderTask.this.cancel(true);
            }
        });
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CreateFolderTask.this.cancelTask();
                CreateFolderTask.this.cancel(true);
            }
        });
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(true);
        this.handler.removeCallbacks(this.showDialogRunnable);
        this.handler.postDelayed(this.showDialogRunnable, 500);
        Logger.logInfo("CreateFolderTask onPreExecute mContext = " + this.context + " mListener = " + this.listener);
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw sneakyThrow(thrown).
        throw (T) thrown;
    }
}
