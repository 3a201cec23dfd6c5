/*
 * Copies the items in the shared FileSelectionSet into the folder that sourceDocument points to,
 * using the documents provider API, and shows a progress dialog while it works; for a move it then
 * deletes the sources. onPreExecute builds the dialog and schedules it to appear after half a
 * second. doInBackground flattens selected folders into allFiles, sums their sizes to set the
 * dialog's scale, then creates each folder and streams each file, reporting bytes through
 * changeProgress. Folders must be created before their contents, because ensureUri places each
 * item under its parent's new uri. onPostExecute or onCancelled closes the dialog, shows one
 * message and tells the listener the CropDoc operation is done.
 */
package com.ixlalor.filemanager.operation;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class CopyOrCropDocTask extends AsyncTask<Void, Integer, Boolean> {

    private ProgressDialog progressDialog;
    private final Context context;
    private final ContentResolver resolver;
    /**
     * The destination folder. Its path, or its authority and documentId when it has no path, gives
     * the uri that top-level items are created under.
     */
    private final CropParams sourceDocument;
    private final OperationListener listener;

    /**
     * Running progress in the dialog's units: megabytes when totalSize exceeds 1 MiB, otherwise
     * bytes. It is a float so that chunks smaller than a megabyte still add up.
     */
    public float copiedProgress = 0f;

    /**
     * Passed to the folder listing and the size computation, and checked before each entry is
     * copied, so a cancel stops work between entries.
     */
    private final CancellationSignal cancellationSignal = new CancellationSignal();

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted with a delay from onPreExecute. Once dismissDialog has run it finds progressDialog
     * null, so a task that ends quickly never shows the dialog.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    };
    /**
     * Set once a message id is published, so that onPostExecute does not show a second message on
     * top of it.
     */
    private boolean progressReported = false;
    private final boolean isCopy;
    /**
     * Sum of all entry sizes in bytes. It decides whether the dialog counts in megabytes or in
     * bytes.
     */
    private long totalSize = 0l;
    /**
     * Flattened work list with each folder ahead of its contents. It is filled and read only
     * inside doInBackground.
     */
    private final ArrayList<FileItem> allFiles = new ArrayList<FileItem>();

    public CopyOrCropDocTask(Context context, CropParams sourceDocument, boolean isCopy,
                             OperationListener listener) {
        this.sourceDocument = sourceDocument;
        this.context = context;
        this.listener = listener;
        this.isCopy = isCopy;
        this.resolver = context.getContentResolver();
    }

    /**
     * Only sets the signal; the running copy notices it at its next check.
     */
    public void cancelCopying() {
        this.cancellationSignal.cancel();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("CopyOrCropDocTask onPostExecute result = " + result);
        dismissDialog();
        // A published message takes precedence. Otherwise the result picks the failure or success
        // text, and a destination without a path gets its own success text.
        if (!progressReported) {
            if (!result) {
                listener.showMessageResId(R.string.some_data_not_allowed);
            } else {
                boolean isForGoogle = TextUtils.isEmpty(sourceDocument.path);
                listener.showMessageResId(isForGoogle ? R.string.msgs_success_for_google : R.string.msgs_success);
            }
        }
        this.listener.onOperationDone("", OperationListener.OperationType.CropDoc);
    }

    @Override
    protected void onProgressUpdate(Integer... errorId) {
        // Progress updates here carry a message resource id, not a percentage.
        if (this.listener != null) {
            this.listener.showMessageResId(errorId[0]);
            progressReported = true;
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationDone(null, OperationListener.OperationType.CropDoc);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(1);
        progressDialog.setTitle(isCopy ? R.string.waiting_dialog_copy_title
                : R.string.waiting_dialog_crop_title);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both steps are needed. The signal stops the listing and copy loops, and
                        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
                        cancelCopying();
                        cancel(true);
                    }
                });

        // Back-press or other dialog cancellation takes the same path as the Cancel button.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCopying();
                cancel(true);

            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // Removing any pending show before posting keeps a single delayed show queued.
        handler.removeCallbacks(showDialogRunnable);
        handler.postDelayed(showDialogRunnable, 500);
        Logger.logInfo("CopyOrCropDocTask onPreExecute mContext = " + context + " mListener " + this.listener
                + " mCopy = " + isCopy);
    }

    /** Creates the item's document under its parent's new uri, or under currentUri. */
    private Uri ensureUri(FileItem fileItem, Uri currentUri) {
        ContentProviderClient client = null;
        Uri uri = null;

        try {
            // A parent tagged by listChildFiles already holds its new uri from an earlier call, so
            // nested items land inside the copied folder rather than at the destination root.
            if (fileItem.parent != null && fileItem.parent.uri != null) {
                currentUri = fileItem.parent.uri;
            }
            // Folders get the directory MIME type so that the provider creates a folder rather
            // than a file.
            if (fileItem.isDirectory()) {
                fileItem.mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
            }
            // From Android Q the resolver creates the document directly. Earlier versions go
            // through a provider client for the destination authority, which the finally block
            // closes.
            if (SystemUtils.isAndroidQPlus()) {
                uri = HiddenApiCompat.createDocument(resolver, currentUri, fileItem.mimeType,
                        fileItem.name);
            } else {
                client = StorageUtils.acquireProviderClient(resolver,
                        sourceDocument.authority);
                uri = HiddenApiCompat.createDocumentViaClient(client, currentUri, fileItem.mimeType,
                        fileItem.name);
            }
            return uri;
        } catch (RemoteException e) {
            // A RemoteException is logged and null is returned.
            Logger.logInfo("CopyOrCropDocTask ensureUri  e = " + e);
        } finally {
            if (client != null) {
                client.close();
            }

        }
        return uri;
    }

    /**
     * Returns the descendants, flattened, each folder ahead of its own children. Each listed child
     * is tagged with the folder it came from, so ensureUri can place it.
     */
    private ArrayList<FileItem> listChildFiles(FileItem folder) {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        boolean isRecursive = true;
        // Anything that is not a folder yields an empty list.
        if (folder.isDirectory()) {
            ArrayList<FileItem> resFiles = null;
            // Items without a local path are listed through their provider's child-documents uri;
            // the others are listed from the file system.
            if (TextUtils.isEmpty(folder.path)) {
                Uri folderUri = DocumentsContract.buildChildDocumentsUri(folder.authority,
                        folder.documentId);
                resFiles = FileOperations.listFilesFromProvider(context,
                        folderUri, isRecursive, cancellationSignal);
            } else {
                resFiles = FileOperations.listFiles(context,
                        folder.path, isRecursive, cancellationSignal);
            }
            int N = resFiles.size();
            for (int i = 0; i < N; i++) {
                FileItem file = resFiles.get(i);
                file.parent = folder;
                // Recursing right after adding a folder keeps each folder ahead of its children,
                // for example A, A/B, A/B/x, A/y. doInBackground relies on this order to create
                // parents first.
                if (file.isDirectory()) {
                    fileItems.add(file);
                    fileItems.addAll(listChildFiles(file));
                } else {
                    fileItems.add(file);
                }
            }
        }
        return fileItems;
    }

    private void changeProgress(float deal) {
        if (progressDialog != null) {
            Logger.logInfo("CopyOrCropDocTask changeProgress stepProgress = " + deal);
            // Converts bytes to megabytes to match the max set by updateDialogText. With totalSize
            // at 3 MiB, a 1048576-byte chunk adds 1.0 and a 524288-byte chunk adds 0.5.
            if (totalSize > 1048576L) {
                deal = deal / (1024f * 1024f);
            }
            copiedProgress += deal;
            // The cast truncates, so the bar moves only in whole units while copiedProgress keeps
            // the fractions.
            progressDialog.setProgress((int) copiedProgress);
        }
    }

    private void dismissDialog() {
        // Exceptions from dismiss are swallowed. The field is cleared so that later calls and the
        // delayed show do nothing.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {

        }
    }

    private void updateDialogText() {
        // The division truncates. For example, 5,242,880 bytes and 5.5 MiB both give a max of 5
        // with the megabyte format, while 500,000 bytes gives a max of 500000 with the byte
        // format.
        if (totalSize > 1048576L) {
            this.progressDialog.setMax((int) (totalSize / 1048576L));
            this.progressDialog.setProgressNumberFormat(context
                    .getString(R.string.copy_percent_megas));
        } else {
            this.progressDialog.setMax((int) totalSize);
            this.progressDialog.setProgressNumberFormat(
                    context.getString(R.string.copy_percent_bytes));
        }
    }

    /**
     * Selected folders are created first and expanded into their files. The total size is summed
     * for the dialog, then each entry is copied until a cancel. For a move, copied sources are
     * deleted.
     */
    @Override
    protected Boolean doInBackground(Void... args) {
        boolean allSucess = true;
        ArrayList<Uri> allNewFiles = new ArrayList<Uri>();
        // A cancel that came before the task started ends it at once.
        if (this.cancellationSignal.isCanceled()) {
            return false;
        }
        Uri currentUri;
        if (TextUtils.isEmpty(sourceDocument.path)) {
            currentUri = DocumentsContract.buildDocumentUri(sourceDocument.authority, sourceDocument.documentId);
        } else {
            currentUri = StorageUtils.buildDocumentUri(context, sourceDocument.path);
        }

        ArrayList<FileItem> selectionList = FileSelectionSet.getInstance().getList();
        for (FileItem selectItem : selectionList) {
            // A selected folder is created at the destination before its contents are listed, so
            // its uri is ready to be the parent of its listed children. Its source uri is kept for
            // the delete that follows a move.
            if (selectItem.isDirectory() || (selectItem instanceof FolderItem)) {
                try {
                    selectItem.uri = ensureUri(selectItem, currentUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                allFiles.addAll(listChildFiles(selectItem));
                allNewFiles.add(TextUtils.isEmpty(selectItem.path)
                        ? DocumentsContract.buildDocumentUri(selectItem.authority, selectItem.documentId)
                        : StorageUtils.buildDocumentUri(context, selectItem.path));
            } else {
                allFiles.add(selectItem);
            }
        }

        for (FileItem selectItem : allFiles) {
            // Files with a local path are measured on disk; folders and provider items use their
            // stored size, so a listed folder's files are not counted twice.
            long size = selectItem.size;
            if (selectItem.path != null && !selectItem.isDirectory()) {
                size = FileOperations.computeSize(selectItem.path, cancellationSignal);
            }
            totalSize += size;
        }
        Logger.logInfo("CopyOrCropDocTask doInBackground mAllFiles size = " + allFiles.size() + " mTotalSize = " + totalSize);
        // Sets the dialog's max and units from totalSize before any bytes are reported.
        updateDialogText();
        for (FileItem sItem : allFiles) {
            if (this.cancellationSignal.isCanceled()) {
                return false;
            }
            Uri sourceFile;
            if (TextUtils.isEmpty(sItem.path)) {
                sourceFile = DocumentsContract.buildDocumentUri(sItem.authority,
                        sItem.documentId);
            } else {
                sourceFile = StorageUtils.buildDocumentUri(context,
                        sItem.path);
            }
            boolean ret = false;
            // Listed folders are only created here; on success their source uri is queued for
            // deletion after a move.
            if (sItem.isDirectory() || (sItem instanceof FolderItem)) {
                try {
                    sItem.uri = ensureUri(sItem, currentUri);
                    ret = true;
                } catch (Exception e) {

                }
                if (ret) {
                    allNewFiles.add(sourceFile);
                }
            } else {
                ret = false;
                Uri targetFile = null;
                OutputStream os = null;
                InputStream is = null;
                try {
                    // The target is created before any bytes are written, so the catch below can
                    // remove it if writing fails.
                    targetFile = ensureUri(sItem, currentUri);
                    ret = true;
                    os = resolver.openOutputStream(targetFile);
                    is = resolver.openInputStream(sourceFile);
                    // Both streams buffer 1 MiB and the loop reads 1 MiB at a time. Each chunk is
                    // flushed and its length passed to changeProgress.
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(is, 1048576);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os, 1048576);
                    int bufferS = 1048576;
                    byte[] buffer = new byte[bufferS];
                    int totalByteAvailable = 0;
                    while ((totalByteAvailable = bufferedInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, totalByteAvailable);
                        bufferedOutputStream.flush();
                        changeProgress(totalByteAvailable);
                    }
                    bufferedOutputStream.close();
                    bufferedInputStream.close();
                } catch (Exception e) {
                    ret = false;
                    // drop the partially written target
                    if (targetFile != null) {
                        HiddenApiCompat.deleteDocument(context, targetFile);
                    }
                } finally {
                    // The raw streams are closed again here so they are released on the failure
                    // path too; errors from closing are ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            // empty
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            // empty
                        }
                    }
                }
            }
            // Once any entry fails, allSucess stays false; otherwise it follows this entry's
            // result.
            if (allSucess == false) {
                allSucess = false;
            } else {
                allSucess = ret;
            }
            // a move deletes the source once it was copied
            if (ret && !isCopy && !(sItem.isDirectory() || (sItem instanceof FolderItem))) {
                HiddenApiCompat.deleteDocument(this.context, sourceFile);
            }
        }
        Logger.logInfo("CopyOrCropDocTask doInBackground allSucess = " + allSucess);
        // For a move, source folders are deleted only after all files have been copied, as a
        // folder goes with whatever is left in it. allNewFiles holds the source uris of the
        // selected folders and of the folders listed in them.
        if (!isCopy && allSucess) {
            for (Uri uri : allNewFiles) {
                HiddenApiCompat.deleteDocument(this.context, uri);
            }
        }
        // The result goes to onPostExecute, where false selects the failure message.
        return allSucess;
    }
}
