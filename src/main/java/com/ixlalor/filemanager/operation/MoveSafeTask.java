/*
 * Moves each selected file into destDir on a background thread, trying File.renameTo first and
 * falling back to a copy followed by deletion of the source. Names that clash with entries already
 * in destDir get a unique copy name, and moves into a directory's own subtree are refused. Each
 * moved item is added to SelectionCache and queued for one media scan. Progress is counted in
 * bytes, or in megabytes above 1 MiB total, and an error published through publishProgress
 * replaces the generic result message. Afterwards the safe files directory is checked to update
 * BoxVacuoState, and the listener receives the first moved name.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FilePair;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.safebox.storage.BoxVacuoState;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class MoveSafeTask extends AsyncTask<Void, Integer, Boolean> implements ProgressListener {

    private final Context context;
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final OperationListener listener;
    private ProgressDialog progressDialog;
    /**
     * Set once an error message has been shown through onProgressUpdate, so onPostExecute does not
     * add a second message.
     */
    private boolean hasReportedError = false;
    /**
     * Byte total of the selection, computed before moving; it picks the byte or megabyte progress
     * unit.
     */
    private long totalSize = 0;
    private final String destDir;
    /**
     * Running progress in the dialog's unit, kept as a float so partial megabytes add up before
     * the cast to int.
     */
    public float progressDone = 0f;
    /**
     * Name of the first successfully moved target; it stays null if nothing moved and is passed to
     * the listener on completion or cancel.
     */
    private String firstFileName = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null){
                progressDialog.show();
            }
        }
    };

    public MoveSafeTask(Context context, String dir, OperationListener listener) {
        this.context = context;
        this.listener = listener;
        this.destDir = dir;
    }

    /**
     * Refuses a move when the target path starts with the source path, lies under a different
     * parent, and has an ancestor with the source's name. Example: source /a/b, target /a/b/c/b.
     * The prefix matches, the parents /a and /a/b/c differ, and the ancestor /a/b is named b, so
     * the error is published and false is returned.
     */
    private boolean validateMove(final FilePair pair) {
        if (cancellationSignal.isCanceled()) {
            return false;
        }
        String sourceAbsPath = pair.source.getAbsolutePath();
        String destAbsPath = pair.target.getAbsolutePath();
        if (destAbsPath.startsWith(sourceAbsPath)) {
            File destFile = new File(destAbsPath);
            File srcFile = new File(sourceAbsPath);
            if (!srcFile.getAbsoluteFile().getParent().equals(destFile.getParent())
                    && isAncestorNamed(srcFile.getName(), destFile)) {
                publishProgress(new Integer[]{
                        R.string.operation_not_allowed_in_child_directory});
                return false;
            }
        }
        return true;
    }

    /**
     * Walks up the parent chain one level at a time, returning true at the first ancestor whose
     * name equals name and false on reaching the root.
     */
    private boolean isAncestorNamed(String name, File f) {
        while (f.getParent() != null) {
            File parent = new File(f.getParent());
            if (name.equals(parent.getName())) {
                return true;
            }
            f = parent;
        }
        return false;
    }

    /**
     * Copies only when validation passed and the task is not cancelled. The copy is skipped when
     * the target equals the source path (with a trailing separator added for directories), which
     * leaves success true.
     */
    private boolean moveWithFallback(boolean success, FilePair pair, FileItem fileItem)
            throws OperationException, FileNotFoundException {
        if (success && !cancellationSignal.isCanceled()) {
            String parentDirDest = pair.source.getAbsolutePath()
                    + (pair.source.isDirectory() ? File.separator : "");
            if (!parentDirDest.equals(pair.target.getAbsolutePath())) {
                success = copyFileAndCleanup(success, pair.source, pair.target);
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Throws OperationException when destDir lacks room; doInBackground catches it, publishes its
     * code and stops the loop.
     */
    private boolean copyFileAndCleanup (boolean success, File sourceDir, File targetDir)
            throws OperationException, FileNotFoundException {
        Logger.logInfo("MoveSafeTask doOperation first success = " + success);
        if (success && !cancellationSignal.isCanceled()) {
            if (!StorageUtil.hasStorageRoom(context, destDir)) {
                throw new OperationException(R.string.space_weak_message);
            } else {
                Logger.logInfo("MoveSafeTask doOperation cropFile start");
                success = FileOperations.copyFile(sourceDir, targetDir, this, cancellationSignal);
                Logger.logInfo("MoveSafeTask doOperation copy success = " + success);
                if (success) {
                    // The file list is taken before deleting, because afterwards there would be
                    // nothing left to list for the MediaStore removal.
                    List<File> list = FileOperations.listAllFiles(sourceDir);
                    FileOperations.deleteFileOrDirectory(sourceDir);
                    FileOperations.removeFromMediaStoreInBackground(context, (ArrayList<File>) list);
                } else {
                    // On a failed copy, the partial target is removed instead and the source is
                    // left in place.
                    List<File> list = FileOperations.listAllFiles(targetDir);
                    FileOperations.deleteFileOrDirectory(targetDir);
                    FileOperations.removeFromMediaStoreInBackground(context, (ArrayList<File>) list);
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 5 MiB total gives a maximum of 5 with the megabyte format, while 500000 bytes gives
     * a maximum of 500000 with the byte format.
     */
    private void updateProgressText() {
        // above 1 MB the progress is counted in megabytes
        if (totalSize > 1048576L) {
            progressDialog.setMax((int) (totalSize / 1048576L));
            progressDialog.setProgressNumberFormat(context
                    .getString(R.string.copy_percent_megas));
        } else {
            progressDialog.setMax((int) totalSize);
            progressDialog.setProgressNumberFormat(context.getString(R.string.copy_percent_bytes));
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (cancellationSignal.isCanceled()) {
            return false;
        }
        boolean success = true;
        Logger.logInfo("MoveSafeTask doInBackground SelectFilesCache.getInstance().getFiles() = " + FileSelectionSet.getInstance().getList());

        // Sizes are summed before any move, so the dialog maximum is fixed for the whole run.
        for (FileItem file : FileSelectionSet.getInstance().getList()) {
            totalSize += FileOperations.computeSize(file.path, cancellationSignal);
        }
        Logger.logInfo("MoveSafeTask doInBackground mTotalSize = " + totalSize);
        updateProgressText();

        List<MediaScanner.ScanEntry> scanEntries = new ArrayList<>();
        // Cleared here and then filled with the destination item of each successful move.
        SelectionCache.getInstance().clear();

        // Names present in destDir, extended as items move in, so two selected items with the same
        // name do not collide with each other either.
        List<String> existFileNames= new ArrayList<>();
        if (!TextUtils.isEmpty(destDir)) {
            final File[] dstFiles = new File(destDir).listFiles();
            if (dstFiles != null && dstFiles.length > 0) {
                for (File file : dstFiles) {
                    existFileNames.add(file.getName());
                }
            }
        }

        for (FileItem fileItem : FileSelectionSet.getInstance().getList()) {
            if (cancellationSignal.isCanceled()) {
                break;
            }
            final FilePair pair = new FilePair(new File(fileItem.path), new File(destDir, fileItem.name));
            // Only the source name is compared; on a clash, buildUniqueName derives a new target
            // path from the intended one.
            for (String name : existFileNames) {
                boolean nameExists = pair.source.getName().equals(name);
                if (nameExists) {
                    String newUniqueName = FileOperations
                            .buildUniqueName(context, pair.target.getAbsolutePath(), R.string.create_copy_regexp);
                    pair.target = new File(newUniqueName);
                    break;
                }
            }
            // The validation result only matters if renameTo fails, where it gates the copy
            // fallback.
            boolean validMove = validateMove(pair);
            boolean moved;
            try {
                moved = pair.source.renameTo(pair.target);
                Logger.logInfo("MoveSafeTask doInBackground renameTo = " + moved);
                if (!moved) {
                    moved = moveWithFallback(validMove, pair, fileItem);
                } else {
                    // After a successful rename the size is read from the target path, since the
                    // source no longer exists.
                    onProgress(FileOperations.computeSize(pair.target.getPath(), cancellationSignal));
                }
            } catch (Exception e) {
                // Any exception stops the loop and leaves the remaining items unmoved; an
                // OperationException's code is shown through onProgressUpdate.
                Logger.logInfo("MoveSafeTask doInBackground doOperation e = " + e);
                if (e instanceof OperationException) {
                    publishProgress(((OperationException) e).getErrorCode());
                }
                success = false;
                break;
            }
            Logger.logInfo("MoveSafeTask doInBackground success = " + moved);
            // A failed item makes the overall result false but, unlike an exception, does not stop
            // the loop.
            success = success && moved;
            if (moved) {
                FileItem destinationItem = FileOperations.createItem(pair.target,
                        new CancellationSignal());
                destinationItem.tag = fileItem.tag;
                SelectionCache.getInstance().toggle(destinationItem);
                if (firstFileName == null) {
                    firstFileName = pair.target.getName();
                }
                String mimeType = MimeUtil.getMimeTypeFromFileName(pair.target.getName());
                // Each entry carries the storage path and a MIME type taken from the file name;
                // all are scanned in one call after the loop.
                String filePath = StorageUtils.toStoragePath(context, pair.target.getAbsolutePath());
                scanEntries.add(new MediaScanner.ScanEntry(filePath, mimeType));

                existFileNames.add(pair.target.getName());
            }
        }
        existFileNames.clear();
        MediaScanner.getInstance().scanFiles(context, scanEntries);

        String mEncryptionBoxAbsolutePath = StorageLocations.getCurrent().getSafeFilesDirectory(context);
        File[] safefiles = new File(mEncryptionBoxAbsolutePath).listFiles();
        int safefileslength = 0;
        safefileslength = (safefiles != null)?safefiles.length:-1;
        Logger.logInfo("MoveSafeTask doInBackground safefiles = " + safefileslength);
        // A missing, unreadable or empty safe files directory sets the box-empty flag; anything
        // else clears it.
        if (safefiles == null || safefiles.length <= 0) {
            BoxVacuoState.setBoxVacuo(true);
        } else {
            BoxVacuoState.setBoxVacuo(false);
        }

        return success;
    }

    public void cancelTask() {
        cancellationSignal.cancel();
    }

    @Override
    public void onProgress(float stepProgress) {
        if (progressDialog != null) {
            // In megabyte mode each byte step is divided by 1048576. For example, three 512 KiB
            // steps add 0.5 each, giving 1.5 and a displayed 1.
            if (totalSize > 1048576L) {
                stepProgress = stepProgress / 1.048576E06F;
            }
            Logger.logInfo("MoveSafeTask onProgressChange stepProgress = " + stepProgress);
            progressDone += stepProgress;
            progressDialog.setProgress((int) progressDone);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("MoveSafeTask onPostExecute result = " + result);
        dismissDialog();
        // Skipped when an error was already shown, so only that message remains.
        if (!hasReportedError) {
            listener.showMessageResId(!result ? R.string.some_data_not_allowed : R.string.msgs_success);
        }
        listener.onOperationDone(firstFileName, OperationListener.OperationType.MoveSafe);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Every value published in this class is an error message id, so showing one marks the
        // error as reported.
        if (listener != null){
            listener.showMessageResId(values[0]);
            hasReportedError = true;
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone(firstFileName,OperationListener.OperationType.MoveSafe);
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(1);
        progressDialog.setTitle(R.string.waiting_dialog_unsafe_title);
        // The button and the cancel listener both set the signal checked by validateMove, the loop
        // and the copy helper, and cancel(true) routes completion to onCancelled.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel),
                (dialogInterface, which) -> {
                    cancelTask();
                    cancel(true);
                });
        progressDialog.setOnCancelListener(dialogInterface -> {
            cancelTask();
            cancel(true);
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // The dialog shows only if the move lasts beyond 500 ms; the wake lock taken next is
        // released in onPostExecute and onCancelled.
        handler.removeCallbacks(showDialogRunnable);
        handler.postDelayed(showDialogRunnable, 500);
        WakeLockHelper.acquireWakeLock(context);
        Logger.logInfo("MoveSafeTask onPreExecute mContext = "
                + context + " mListener = " + listener);
    }

}
