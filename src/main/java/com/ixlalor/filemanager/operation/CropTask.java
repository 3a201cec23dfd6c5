/*
 * Moves the items of the shared FileSelectionSet into the destination directory from CropParams,
 * on a background thread behind a cancellable progress dialog. doInBackground first sums the
 * items' sizes to scale the dialog, then for each item picks a non-clashing target name, validates
 * the pair, and either renames it to the target or copies it and deletes the source, with copied
 * bytes arriving through onProgress as the ProgressListener. Moved targets are collected in
 * SelectionCache, queued for one media scan and re-pointed in favorites. The shared
 * CancellationSignal is checked between steps, and progressReported keeps onPostExecute from
 * repeating a message already shown.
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

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FilePair;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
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

public final class CropTask extends AsyncTask<Void, Integer, Boolean> implements ProgressListener {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private CropParams cropParams;
    private final Context context;
    /**
     * Taken from cropParams.path; it is also the path checked for free space before each copy.
     */
    private final String destinationDir;
    /**
     * Name of the first target moved successfully; handed to the listener on completion and on
     * cancellation, and null if nothing moved.
     */
    private String firstCroppedName = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final OperationListener listener;
    private ProgressDialog progressDialog;
    /**
     * Running total in dialog units, bytes or MiB as chosen by updateProgressText; kept as a float
     * so fractional MiB steps add up before the int cast.
     */
    private float progressDone = 0.0f;
    /**
     * Set once any message has been published, so onPostExecute does not show a second one.
     */
    private boolean progressReported = false;
    /**
     * Shows the dialog only if it has not been dismissed yet; dismissDialog nulls the field, so
     * fast moves never show it.
     */
    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (CropTask.this.progressDialog != null) {
                CropTask.this.progressDialog.show();
            }
        }
    };
    /**
     * Sum of all selected items' sizes in bytes, computed once at the start of doInBackground.
     */
    private long totalSize = 0;

    public CropTask(Context ctx, CropParams cropParams, OperationListener listener) {
        this.cropParams = cropParams;
        this.destinationDir = cropParams.path;
        this.context = ctx;
        this.listener = listener;
    }

    /**
     * Rejects a pair when the task is cancelled or source and target are the same path, and
     * rejects moving a folder into its own subtree. The subtree test starts with a string prefix
     * and is confirmed by parents and ancestor names: /a/b to /a/b/c/b has parents /a and /a/b/c
     * and the ancestor /a/b is named b, so it is rejected with a message, while /a/b to /a/bc
     * shares parent /a and passes.
     */
    private boolean isValidCrop(FilePair filePair) {
        if (this.cancellationSignal.isCanceled()) {
            Log.i("CropTask", "CancellationSignal canceled.");
            return false;
        }
        String sourcePath = filePair.source.getAbsolutePath();
        String destPath = filePair.target.getAbsolutePath();
        if (sourcePath.equals(destPath)) {
            Log.i("CropTask", "Same folder.");
            return false;
        } else if (!destPath.startsWith(sourcePath)) {
            return true;
        } else {
            File destFile = new File(destPath);
            File sourceFile = new File(sourcePath);
            String srcParent = sourceFile.getAbsoluteFile().getParent();
            String destParent = destFile.getParent();
            if ((srcParent == null || !srcParent.equals(destParent)) && isAncestorNamed(sourceFile.getName(), destFile)) {
                publishProgress(Integer.valueOf(R.string.operation_not_allowed_in_child_directory));
                return false;
            }
            return true;
        }
    }

    /**
     * Decides whether a rename may be tried by stripping a leading /storage/ or /, then every
     * slash followed by word characters, and comparing what remains. /storage/emulated/0/DCIM/a
     * and /storage/emulated/0/Movies/a both reduce to emulated, while /storage/1234-ABCD/a reduces
     * to 1234-ABCD, so only the first pair counts as the same top level. Characters other than
     * word characters, such as a dot in a file name, stay in the compared strings.
     */
    private boolean isSameTopLevel(File sourceFile, File destFile) {
        String destTopPath = destFile.getAbsolutePath().replaceAll("^(/storage/|/)", "");
        return sourceFile.getAbsolutePath().replaceAll("^(/storage/|/)", "").replaceAll("\\/\\w+", "").equals(destTopPath.replaceAll("\\/\\w+", ""));
    }

    /**
     * Walks the parents of file up to the root and reports whether any of them has exactly this
     * name; the file's own name is not checked.
     */
    private boolean isAncestorNamed(String name, File file) {
        File temp = file;
        while (temp.getParent() != null) {
            temp = new File(temp.getParent());
            if (name.equals(temp.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fallback move for one pair: returns false at once when an earlier step failed or the task is
     * cancelled, throws OperationException with the low-space message when the destination lacks
     * room, then copies with this task as progress listener. On success the source is deleted, on
     * failure the destination is deleted. The file list for media-store cleanup is taken before
     * deleting, since the files cannot be listed once removed.
     */
    private boolean copyThenRemove(boolean success, File sourceFile, File destinationFile) throws OperationException, FileNotFoundException {
        File file = destinationFile;
        // Directories whose path has no % or _ are removed by folder path, everything else file by file
        boolean deleteByFolderPath = false;
        if (!success || this.cancellationSignal.isCanceled()) {
            Log.i("CropTask", "CancellationSignal canceled or !success.");
            return false;
        }
        if (!StorageUtil.hasStorageRoom(this.context, this.destinationDir)) {
            throw new OperationException(R.string.space_weak_message);
        }
        if (!FileOperations.copyFile(sourceFile, file, this, this.cancellationSignal)) {
            Log.i("CropTask", "!FileUtil.copy.");
            success = false;
        }
        if (success) {
            List<File> filesToDelete = FileOperations.listAllFiles(sourceFile);
            if (sourceFile.isDirectory()) {
                String sourcePath = sourceFile.getAbsolutePath();
                if (!sourcePath.contains("%") && !sourcePath.contains("_")) {
                    deleteByFolderPath = true;
                }
            }
            FileOperations.deleteFileOrDirectory(sourceFile);
            if (deleteByFolderPath) {
                ArrayList<String> pathList = new ArrayList();
                pathList.add(sourceFile.getAbsolutePath());
                FileOperations.deletePathsInBackground(this.context, pathList);
            } else {
                FileOperations.removeFromMediaStoreInBackground(this.context, (ArrayList) filesToDelete);
            }
        } else {
            // On a failed copy the cleanup targets the destination instead, so whatever the copy
            // wrote there is removed.
            List<File> filesToDelete2 = FileOperations.listAllFiles(file);
            if (destinationFile.isDirectory()) {
                String destPath = destinationFile.getAbsolutePath();
                if (!destPath.contains("%") && !destPath.contains("_")) {
                    deleteByFolderPath = true;
                }
            }
            FileOperations.deleteFileOrDirectory(file);
            if (deleteByFolderPath) {
                ArrayList<String> pathList2 = new ArrayList();
                pathList2.add(destinationFile.getAbsolutePath());
                FileOperations.deletePathsInBackground(this.context, pathList2);
            } else {
                FileOperations.removeFromMediaStoreInBackground(this.context, (ArrayList) filesToDelete2);
            }
        }
        return success;
    }

    /**
     * Same flow as copyThenRemove, except that the copy goes through FileOperations.copyItem,
     * which receives the FileItem, the target file name and cropParams instead of a source and
     * target File. doInBackground takes this path above Android Q when either path lies outside
     * /storage/emulated/0.
     */
    private boolean copyWithMetaThenRemove(boolean success, File sourceFile, File destinationFile, FileItem item) throws OperationException, FileNotFoundException {
        File file = destinationFile;
        FileItem fileItem = item;
        // Directories whose path has no % or _ are removed by folder path, everything else file by file
        boolean deleteByFolderPath = false;
        if (!success || this.cancellationSignal.isCanceled()) {
            Log.i("CropTask", "CancellationSignal canceled or !success.");
            return false;
        }
        if (!StorageUtil.hasStorageRoom(this.context, this.destinationDir)) {
            throw new OperationException(R.string.space_weak_message);
        }
        if (!FileOperations.copyItem(fileItem, file.getName(), this.cropParams, this, this.cancellationSignal)) {
            Log.i("CropTask", "!FileUtil.copy.");
            success = false;
        }
        Logger.logInfo("CropTask cropFile success = ." + success);
        if (success) {
            List<File> filesToDelete = FileOperations.listAllFiles(sourceFile);
            if (sourceFile.isDirectory()) {
                String sourcePath = sourceFile.getAbsolutePath();
                if (!sourcePath.contains("%") && !sourcePath.contains("_")) {
                    deleteByFolderPath = true;
                }
            }
            FileOperations.deleteFileOrDirectory(sourceFile);
            if (deleteByFolderPath) {
                ArrayList<String> pathList = new ArrayList();
                pathList.add(sourceFile.getAbsolutePath());
                FileOperations.deletePathsInBackground(this.context, pathList);
            } else {
                FileOperations.removeFromMediaStoreInBackground(this.context, (ArrayList) filesToDelete);
            }
        } else {
            List<File> filesToDelete2 = FileOperations.listAllFiles(file);
            if (destinationFile.isDirectory()) {
                String destPath = destinationFile.getAbsolutePath();
                if (!destPath.contains("%") && !destPath.contains("_")) {
                    deleteByFolderPath = true;
                }
            }
            FileOperations.deleteFileOrDirectory(file);
            if (deleteByFolderPath) {
                ArrayList<String> pathList2 = new ArrayList();
                pathList2.add(destinationFile.getAbsolutePath());
                FileOperations.deletePathsInBackground(this.context, pathList2);
            } else {
                FileOperations.removeFromMediaStoreInBackground(this.context, (ArrayList) filesToDelete2);
            }
        }
        return success;
    }

    /**
     * Moves one pair using File paths. Returns false when the task is cancelled or success is
     * already false, and passes success through untouched when the source path (with a trailing
     * separator for directories) equals the target path. Otherwise it renames when isSameTopLevel
     * holds and renameTo succeeds, and falls back to copyThenRemove when the top levels differ or
     * the rename fails.
     */
    private boolean cropEntry(boolean success, FilePair filePair) throws OperationException, FileNotFoundException {
        // Directories whose path has no % or _ are removed by folder path, everything else file by file
        boolean deleteByFolderPath = false;
        if (!success || this.cancellationSignal.isCanceled()) {
            Log.i("CropTask", "CancellationSignal canceled or !success in doOperation.");
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(filePair.source.getAbsolutePath());
        sb.append(filePair.source.isDirectory() ? File.separator : "");
        String sourceFullPath = sb.toString();
        String destFullPath = filePair.target.getAbsolutePath();
        if (!sourceFullPath.equals(destFullPath)) {
            File file = filePair.source;
            File destination = filePair.target;
            List<File> filesToDelete = FileOperations.listAllFiles(file);
            if (file.isDirectory()) {
                String sourcePath = file.getAbsolutePath();
                if (!sourcePath.contains("%") && !sourcePath.contains("_")) {
                    deleteByFolderPath = true;
                }
            }
            if (isSameTopLevel(file, destination) && file.renameTo(destination)) {
                // After a successful rename the old path is deleted and its media entries cleared,
                // using the list taken before the rename.
                FileOperations.deleteFileOrDirectory(file);
                if (deleteByFolderPath) {
                    ArrayList<String> pathList = new ArrayList();
                    pathList.add(file.getAbsolutePath());
                    FileOperations.deletePathsInBackground(this.context, pathList);
                } else {
                    FileOperations.removeFromMediaStoreInBackground(this.context, (ArrayList) filesToDelete);
                }
                // A rename reports the whole moved size as one progress step, since no copy
                // listener runs for it.
                onProgress((float) FileOperations.computeSize(filePair.target.getAbsolutePath(), this.cancellationSignal));
            } else {
                success = copyThenRemove(success, file, destination);
            }
        }
        return success;
    }

    /**
     * Same as cropEntry, except that the copy fallback goes through copyWithMetaThenRemove with
     * the item.
     */
    private boolean cropEntryWithMeta(boolean success, FilePair filePair, FileItem item) throws OperationException, FileNotFoundException {
        // Directories whose path has no % or _ are removed by folder path, everything else file by file
        boolean deleteByFolderPath = false;
        if (!success || this.cancellationSignal.isCanceled()) {
            Log.i("CropTask", "CancellationSignal canceled or !success in doOperation.");
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(filePair.source.getAbsolutePath());
        sb.append(filePair.source.isDirectory() ? File.separator : "");
        String sourceFullPath = sb.toString();
        String destFullPath = filePair.target.getAbsolutePath();
        if (!sourceFullPath.equals(destFullPath)) {
            File file = filePair.source;
            File destination = filePair.target;
            List<File> filesToDelete = FileOperations.listAllFiles(file);
            if (file.isDirectory()) {
                String sourcePath = file.getAbsolutePath();
                if (!sourcePath.contains("%") && !sourcePath.contains("_")) {
                    deleteByFolderPath = true;
                }
            }
            if (isSameTopLevel(file, destination) && file.renameTo(destination)) {
                FileOperations.deleteFileOrDirectory(file);
                if (deleteByFolderPath) {
                    ArrayList<String> pathList = new ArrayList();
                    pathList.add(file.getAbsolutePath());
                    FileOperations.deletePathsInBackground(this.context, pathList);
                } else {
                    FileOperations.removeFromMediaStoreInBackground(this.context, (ArrayList) filesToDelete);
                }
                onProgress((float) FileOperations.computeSize(filePair.target.getAbsolutePath(), this.cancellationSignal));
            } else {
                success = copyWithMetaThenRemove(success, file, destination, item);
            }
        }
        return success;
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

    /**
     * Chooses dialog units from totalSize: above 1,048,576 bytes the maximum is whole MiB, so
     * 5,242,880 bytes gives a maximum of 5 with the megabyte format and 2,500,000 gives 2 after
     * integer division; otherwise the maximum is the byte count. onProgress divides its steps at
     * the same threshold, so the two must stay in step.
     */
    private void updateProgressText() {
        if (this.totalSize > 1048576L) {
            this.progressDialog.setMax((int) (this.totalSize / 1048576L));
            this.progressDialog.setProgressNumberFormat(this.context.getString(R.string.copy_percent_megas));
            return;
        }
        this.progressDialog.setMax((int) this.totalSize);
        this.progressDialog.setProgressNumberFormat(this.context.getString(R.string.copy_percent_bytes));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean allSuccess = false;
        // A cancel before start returns false without touching the selection or the cache.
        if (this.cancellationSignal.isCanceled()) {
            Log.i("CropTask", "CancellationSignal canceled.");
            return Boolean.valueOf(false);
        }
        // All sizes are summed before any move so the dialog maximum is known from the start.
        for (FileItem item : FileSelectionSet.getInstance().getList()) {
            this.totalSize += FileOperations.computeSize(item.path, this.cancellationSignal);
        }
        updateProgressText();
        Logger.logInfo("CropTask doInBackground mTotalSize = " + this.totalSize);
        boolean success;
        FileItem fileItem;
        String destinationPath;
        List<MediaScanner.ScanEntry> scanEntries = new ArrayList();
        // Cleared so that after this run it holds only the targets this run moved.
        SelectionCache.getInstance().clear();
        List<String> destinationFileNames = new ArrayList();
        // Names already present in the destination are captured once; with an empty destinationDir
        // the list stays empty.
        if (!TextUtils.isEmpty(this.destinationDir)) {
            File[] listFiles = new File(this.destinationDir).listFiles();
            File[] files = listFiles;
            if (listFiles != null && files.length > 0) {
                for (File file : files) {
                    destinationFileNames.add(file.getName());
                }
            }
        }
        success = true;
        for (FileItem item : FileSelectionSet.getInstance().getList()) {
            if (this.cancellationSignal.isCanceled()) {
                Log.i("CropTask", "CancellationSignal canceled.");
                break;
            }
            FilePair filePair = new FilePair(new File(item.path), new File(this.destinationDir, item.name));
            // A source whose name is already present gets a unique target from buildUniqueName;
            // moved target names are appended below, so two selected items sharing a name do not
            // collide either.
            for (String name : destinationFileNames) {
                if (filePair.source.getName().equals(name)) {
                    filePair.target = new File(FileOperations.buildUniqueName(this.context, filePair.target.getAbsolutePath(), R.string.create_copy_regexp));
                    break;
                }
            }
            // The validation result is passed on as the incoming success, so an invalid pair is
            // skipped inside cropEntry rather than throwing.
            boolean valid = isValidCrop(filePair);
            boolean entrySuccess;
            try {
                // Up to Android Q, or when both paths lie under /storage/emulated/0, plain File
                // operations are used; otherwise the item-based copy path is taken.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || (item.path.startsWith("/storage/emulated/0") && this.destinationDir.startsWith("/storage/emulated/0"))) {
                    entrySuccess = cropEntry(valid, filePair);
                } else {
                    // A missing document id is built from the two parts returned by
                    // splitVolumePath joined with a colon, and the volume name is filled in on the
                    // same selected item.
                    if (TextUtils.isEmpty(item.documentId)) {
                        String[] parts = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), item.path);
                        item.volumeName = StorageUtil.getVolumeNameForPath(GestureBarApplication.getAppContext(), item.path);
                        item.documentId = parts[0] + ":" + parts[1];
                    }
                    entrySuccess = cropEntryWithMeta(valid, filePair, item);
                }
                // success stays true only while every processed entry succeeds; an invalid or
                // failed entry makes the whole result false but the loop goes on.
                success = success && entrySuccess;
            } catch (Exception e2) {
                Exception ex = e2;
                Logger.logInfo("CropTask doInBackgroundcrop e = " + ex);
                ex.printStackTrace();
                if (ex instanceof OperationException) {
                    publishProgress(Integer.valueOf(((OperationException) ex).getErrorCode()));
                } else if (ex instanceof FileNotFoundException) {
                    publishProgress(Integer.valueOf(R.string.some_data_not_allowed));
                }
                break;
            }
            Logger.logInfo("CropTask doInBackgroundcrop success = " + entrySuccess);
            // For a moved entry a fresh FileItem is built from the target, keeping the source's
            // label, extra and tag, and added to SelectionCache; the first such name is kept for
            // the listener.
            if (entrySuccess) {
                fileItem = FileOperations.createItem(filePair.target, new CancellationSignal());
                fileItem.label = item.label;
                fileItem.extra = item.extra;
                fileItem.tag = item.tag;
                SelectionCache.getInstance().toggle(fileItem);
                if (this.firstCroppedName == null) {
                    this.firstCroppedName = filePair.target.getName();
                }
                String mimeType = MimeUtil.getMimeTypeFromFileName(filePair.target.getName());
                // The target is queued for one media scan after the loop, and favorites that
                // pointed at the source are moved to the target path.
                destinationPath = StorageUtils.toStoragePath(this.context, filePair.target.getAbsolutePath());
                scanEntries.add(new MediaScanner.ScanEntry(destinationPath, mimeType));
                SharePreferenceUtil.replaceFavorite(filePair.source.getAbsolutePath(), filePair.target.getAbsolutePath(), this.context);
                destinationFileNames.add(filePair.target.getName());
            }
        }
        destinationFileNames.clear();
        // Runs even after a cancel or an exception broke the loop, so entries moved before the
        // stop are still scanned.
        MediaScanner.getInstance().scanFiles(this.context, scanEntries);
        Logger.logInfo("CropTask doInBackgroundcrop allsuccess = " + success);
        if (success) {
            allSuccess = true;
        }
        return Boolean.valueOf(allSuccess);
    }

    /**
     * Sets only the shared signal, which the loop and the copy helpers poll; the dialog handlers
     * also call cancel(true) so the AsyncTask ends in onCancelled.
     */
    public void cancelTask() {
        this.cancellationSignal.cancel();
    }

    /**
     * Adds one step to the running total in the units chosen by updateProgressText: with a 10 MiB
     * total, a 3,145,728-byte step adds 3.0. Steps that arrive after the dialog is dismissed are
     * dropped.
     */
    @Override
    public void onProgress(float stepProgress) {
        if (this.progressDialog != null) {
            Logger.logInfo("CropTask onProgressChange stepProgress " + stepProgress);
            if (this.totalSize > 1048576L) {
                stepProgress /= 1048576.0f;
            }
            this.progressDone += stepProgress;
            this.progressDialog.setProgress((int) this.progressDone);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Logger.logInfo("CropTask onPostExecute ");
        dismissDialog();
        if (!this.progressReported) {
            if (success.booleanValue()) {
                this.listener.showMessageResId(R.string.msgs_success);
            } else {
                this.listener.showMessageResId(R.string.some_data_not_allowed);
            }
        }
        this.listener.onOperationDone(this.firstCroppedName, OperationListener.OperationType.Crop);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (this.listener != null) {
            this.listener.showMessageResId(values[0].intValue());
            this.progressReported = true;
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        this.listener.showMessageResId(R.string.task_is_canceled);
        this.listener.onOperationDone(this.firstCroppedName, OperationListener.OperationType.Crop);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is built here, before doInBackground sets its maximum, and is shown only
        // after 500 ms so that short moves never display it.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setTitle(R.string.waiting_dialog_crop_title);
        // Both the cancel button and any other dialog cancellation set the signal and cancel the
        // AsyncTask.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CropTask.this.cancelTask();
                CropTask.this.cancel(true);
            }
        });
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.i("CropTask", "ProgressDialog canceled.");
                CropTask.this.cancelTask();
                CropTask.this.cancel(true);
            }
        });
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(true);
        this.handler.removeCallbacks(this.showDialogRunnable);
        this.handler.postDelayed(this.showDialogRunnable, 500);
        Logger.logInfo("CropTask onPreExecute mContext = " + this.context + " mListener = " + this.listener);
    }
}
