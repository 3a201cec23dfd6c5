/*
 * Copies every entry of the shared FileSelectionSet into the directory held by dstPath on a
 * background thread, behind a dialog shown only if the work lasts 500 ms. doInBackground first
 * sums all source sizes so updateProgressDialog can pick a byte or megabyte scale. It then, for
 * each entry, renames name collisions, rejects copies into a child of the source, copies through
 * plain files or the document provider, caches the copy and queues a media scan. One
 * CancellationSignal is shared by the dialog, every step and the FileOperations copy calls, which
 * report through onProgress.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FilePair;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class CopyTask extends AsyncTask<Void, Integer, Boolean> implements ProgressListener {
    /**
     * Set by the dialog's cancel actions; once set the loop stops and checkNotChildDirectory,
     * doOperation and doOperationWithDocument all return false.
     */
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    /**
     * Destination with path, authority and document id; the document branch passes it whole to
     * FileOperations.copyItem, while dstDirPath keeps its path for file copies and space checks.
     */
    private CropParams dstPath;
    private final String dstDirPath;
    /**
     * Target name of the first entry that copied successfully, possibly renamed; handed to the
     * listener on completion or cancellation, and null if nothing copied.
     */
    private String firstFileName = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final OperationListener listener;
    /**
     * Running progress in the dialog's unit; a float, so fractional megabyte steps add up before
     * the int cast in onProgress.
     */
    public float progress = 0.0f;
    private ProgressDialog progressDialog;
    /**
     * Set once any message resource is published, so onPostExecute skips its own summary message.
     */
    private boolean progressPublished = false;
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (CopyTask.this.progressDialog != null) {
                CopyTask.this.progressDialog.show();
            }
        }
    };
    /**
     * Sum in bytes of all selected sources, computed before any copy; it picks the dialog's unit
     * and maximum.
     */
    private long totalSize = 0;

    public CopyTask(Context context, CropParams dstPath, OperationListener listener) {
        this.dstPath = dstPath;
        this.dstDirPath = dstPath.path;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Refuses when cancelled, or when the target lies inside a directory of the source's name. For
     * example, source /a/b and target /a/b/c/b share a prefix, their parents /a and /a/b/c differ,
     * and ancestor /a/b is named b, so a message is published and false returned. A target in the
     * source's own parent passes.
     */
    private boolean checkNotChildDirectory(FilePair pair) {
        if (this.cancellationSignal.isCanceled()) {
            Log.i("CopyTask", "CancellationSignal canceled.");
            return false;
        } else if (pair.target.getAbsolutePath() == null || pair.target.getAbsolutePath().startsWith(pair.source.getAbsolutePath())) {
            File dstFile = new File(pair.target.getAbsolutePath());
            File srcFile = new File(pair.source.getAbsolutePath());
            if (!srcFile.getAbsoluteFile().getParent().equals(dstFile.getParent()) && hasAncestorNamed(srcFile.getName(), dstFile)) {
                publishProgress(R.string.operation_not_allowed_in_child_directory);
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from base's parent up to the root, comparing each ancestor's name; base itself is not
     * compared.
     */
    private boolean hasAncestorNamed(String name, File base) {
        while (true) {
            if (base.getParent() != null) {
                File parentFile = new File(base.getParent());
                if (name.equals(parentFile.getName())) {
                    return true;
                }
                base = parentFile;
            } else {
                return false;
            }
        }
    }

    /**
     * An earlier failure or cancellation gives false, no room at the destination throws
     * OperationException with the space message, and a target equal to the source path (a
     * separator added for directories) returns success without copying. Otherwise
     * FileOperations.copyFile copies, reporting progress to this task.
     */
    private boolean doOperation(boolean success, FilePair pair) throws OperationException, FileNotFoundException {
        if (this.cancellationSignal.isCanceled() || !success) {
            Log.i("CopyTask", "CancellationSignal canceled.");
            return false;
        } else if (StorageUtil.hasStorageRoom(this.context, this.dstDirPath)) {
            StringBuilder sb = new StringBuilder();
            sb.append(pair.source.getAbsolutePath());
            sb.append(pair.source.isDirectory() ? File.separator : "");
            return !sb.toString().equals(pair.target.getAbsolutePath()) ? FileOperations.copyFile(pair.source, pair.target, this, this.cancellationSignal) : success;
        } else {
            throw new OperationException(R.string.space_weak_message);
        }
    }

    /**
     * Same gates as doOperation, but the copy goes through FileOperations.copyItem with the source
     * item's authority and document id, the destination CropParams and the target's name, which
     * may already be the renamed one.
     */
    private boolean doOperationWithDocument(boolean success, FilePair pair, FileItem source) throws OperationException, FileNotFoundException {
        if (this.cancellationSignal.isCanceled() || !success) {
            Log.i("CopyTask", "CancellationSignal canceled.");
            return false;
        } else if (StorageUtil.hasStorageRoom(this.context, this.dstDirPath)) {
            Logger.logInfo("CopyTask doOperation22 1  src.mAuthority = " + source.authority + " src.mDocumentId != null " + (source.documentId != null) + " mDstOPPath.mAuthority = " + this.dstPath.authority + " mDstOPPath.mDocumentId != null " + (this.dstPath.documentId != null));
            StringBuilder sb = new StringBuilder();
            sb.append(pair.source.getAbsolutePath());
            sb.append(pair.source.isDirectory() ? File.separator : "");
            return !sb.toString().equals(pair.target.getAbsolutePath()) ? FileOperations.copyItem(source, pair.target.getName(), this.dstPath, this, this.cancellationSignal) : success;
        } else {
            throw new OperationException(R.string.space_weak_message);
        }
    }

    /**
     * Nulling the field makes later calls and the delayed show runnable do nothing; exceptions
     * from dismiss are only printed.
     */
    private void dismissDialog() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        boolean result = true;
        if (this.cancellationSignal.isCanceled()) {
            Log.i("CopyTask", "CancellationSignal canceled.");
            return false;
        }
        for (FileItem item : FileSelectionSet.getInstance().getList()) {
            this.totalSize += FileOperations.computeSize(item.path, this.cancellationSignal);
        }
        // Fixes the dialog's scale before the first onProgress call arrives from a copy.
        updateProgressDialog();
        Logger.logInfo("CopyTask doInBackground mTotalSize = " + this.totalSize);
        List<MediaScanner.ScanEntry> filesToScan = new ArrayList<>();
        // Emptied so that afterwards the cache holds exactly the copies made by this run.
        SelectionCache.getInstance().clear();
        // Snapshot of names already in the destination; finished copies are appended later so two
        // entries with one name in a single run also get distinct targets.
        List<String> allFileNameOfParent = new ArrayList<>();
        if (!TextUtils.isEmpty(this.dstDirPath)) {
            File[] files = new File(this.dstDirPath).listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    allFileNameOfParent.add(file.getName());
                }
            }
        }
        for (FileItem sourceFile : FileSelectionSet.getInstance().getList()) {
            if (this.cancellationSignal.isCanceled()) {
                break;
            }
            FilePair linkRes = new FilePair(new File(sourceFile.path), new File(this.dstDirPath, sourceFile.name));
            Logger.logInfo("CopyTask doInBackground linkRes.source = " + linkRes.source.exists() + " linkRes.target = " + linkRes.target.exists());
            // A source whose name already exists at the destination gets a new target from
            // buildUniqueName with the create_copy_regexp pattern; one match is enough, hence the
            // break.
            for (String existingName : allFileNameOfParent) {
                if (linkRes.source.getName().equals(existingName)) {
                    linkRes.target = new File(FileOperations.buildUniqueName(this.context, linkRes.target.getAbsolutePath(), R.string.create_copy_regexp));
                    break;
                }
            }
            // Its result is the success input of the copy step, so a refused child-directory copy
            // is skipped there.
            boolean operationResult = checkNotChildDirectory(linkRes);
            try {
                // Outside the primary storage on newer Android versions the copy goes through the document provider.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || (sourceFile.path.startsWith("/storage/emulated/0") && this.dstDirPath.startsWith("/storage/emulated/0"))) {
                    operationResult = doOperation(operationResult, linkRes);
                } else {
                    // Without a document id, one is built as the first part from splitVolumePath,
                    // a colon and the second part, with the authority from getVolumeNameForPath;
                    // both are written into the shared selection item.
                    if (TextUtils.isEmpty(sourceFile.documentId)) {
                        String[] tag = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), sourceFile.path);
                        sourceFile.authority = StorageUtil.getVolumeNameForPath(GestureBarApplication.getAppContext(), sourceFile.path);
                        String volume = tag[0];
                        sourceFile.documentId = volume + ":" + tag[1];
                    }
                    operationResult = doOperationWithDocument(operationResult, linkRes, sourceFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof OperationException) {
                    publishProgress(((OperationException) e).getErrorCode());
                } else if (e instanceof FileNotFoundException) {
                    publishProgress(R.string.some_data_not_allowed);
                }
                break;
            }
            // Once an entry fails result stays false, while later entries are still attempted.
            result = result && operationResult;
            if (operationResult) {
                // Built from the target but takes count, size and type from the source, so the
                // copy needs no rescan.
                FileItem item = FileOperations.createItem(linkRes.target, new CancellationSignal());
                item.itemCount = sourceFile.itemCount;
                item.size = sourceFile.size;
                item.fileType = sourceFile.fileType;
                SelectionCache.getInstance().toggle(item);
                if (this.firstFileName == null) {
                    this.firstFileName = linkRes.target.getName();
                }
                // Uses the storage form of the target path and a MIME type from its name; all
                // entries are scanned together after the loop.
                filesToScan.add(new MediaScanner.ScanEntry(StorageUtils.toStoragePath(this.context, linkRes.target.getAbsolutePath()), MimeUtil.getMimeTypeFromFileName(linkRes.target.getName())));
                allFileNameOfParent.add(linkRes.target.getName());
            }
        }
        allFileNameOfParent.clear();
        MediaScanner.getInstance().scanFiles(this.context, filesToScan);
        return result;
    }

    public void cancelCopy() {
        this.cancellationSignal.cancel();
    }

    @Override
    public void onProgress(float stepProgress) {
        if (this.progressDialog != null) {
            if (this.totalSize > 1048576) {
                stepProgress /= 1048576.0f;
            }
            Log.d("CopyTask", "onProgressChange stepProgress = " + stepProgress);
            this.progress += stepProgress;
            this.progressDialog.setProgress((int) this.progress);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationCancelled(this.firstFileName, OperationListener.OperationType.Copy);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        OperationListener operationListener = this.listener;
        if (operationListener != null) {
            operationListener.showMessageResId(values[0]);
            this.progressPublished = true;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("CopyTask onPostExecute result = " + result);
        dismissDialog();
        if (!this.progressPublished) {
            this.listener.showMessageResId(!result ? R.string.some_data_not_allowed : R.string.msgs_success);
        }
        this.listener.onOperationDone(this.firstFileName, OperationListener.OperationType.Copy);
        WakeLockHelper.releaseWakeLock();
    }


    @Override
    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setTitle(R.string.waiting_dialog_copy_title);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getResources().getString(android.R.string.cancel), (dialog, which) -> {
            cancelCopy();
            cancel(true);
        });
        this.progressDialog.setOnCancelListener(dialog -> {
            Log.i("CopyTask", "ProgressDialog canceled.");
            cancelCopy();
            cancel(true);
        });
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(true);
        View view = this.progressDialog.findViewById(R.id.progress_number);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
        this.handler.removeCallbacks(this.showDialogRunnable);
        this.handler.postDelayed(this.showDialogRunnable, 500);
        WakeLockHelper.acquireWakeLock(this.context);
        Logger.logInfo("CopyTask onPreExecute mContext = " + this.context + " mListener = " + this.listener);
    }

    private void updateProgressDialog() {
        // Above 1 MiB the maximum is whole megabytes with the megabyte format, e.g. 3,500,000
        // bytes gives 3; otherwise it is the byte count. The count view is then made visible on
        // the main looper.
        if (this.totalSize > 1048576) {
            this.progressDialog.setMax((int) (this.totalSize / 1048576));
            this.progressDialog.setProgressNumberFormat(this.context.getString(R.string.copy_percent_megas));
        } else {
            this.progressDialog.setMax((int) this.totalSize);
            this.progressDialog.setProgressNumberFormat(this.context.getString(R.string.copy_percent_bytes));
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                View view = CopyTask.this.progressDialog.findViewById(R.id.progress_number);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
