/*
 * Renames one file or folder inside its current parent and keeps favorites, the media store and
 * the selection caches in line with the new path. doInBackground checks the name and builds a
 * source/target pair from the first selected item. doRename then either renames in place with
 * File.renameTo or falls back to moveFile, which copies and then deletes the source. Old paths are
 * listed before anything moves, so their media store entries can be removed afterwards in the
 * background. On success the target is rescanned and becomes the only entry in SelectionCache; on
 * failure FileSelectionSet is cleared.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FilePair;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.selection.SelectionCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.utils.FileIconUtil;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.app.ProgressDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class RenameTask extends AsyncTask<Void, Integer, Boolean> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final OperationListener listener;
    /**
     * Fixes parentDir, supplies the media id and archive path that steer media store cleanup, and
     * has its name and path rewritten by onPostExecute after a success.
     */
    private final FileItem selectedItem;
    private final String newName;
    /**
     * Parent of the item's path as given by File.getParent. Every accepted target must have
     * exactly this parent.
     */
    private final String parentDir;
    private boolean progressReported = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;

    private Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                dialog.show();
            }
        }
    };

    public RenameTask(Context context, final FileItem selectedItem, String name, OperationListener listener) {
        this.selectedItem = selectedItem;
        this.parentDir = new File(selectedItem.path).getParent();
        this.newName = name;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Accepts a pair only if both files are set and the target sits directly in parentDir. The
     * target is built as new File(parentDir, newName), so a name such as "sub/x.txt" gives the
     * parent "parentDir/sub" and is rejected. A cancelled task returns false with no message.
     */
    private boolean isValidTarget(FilePair pair) {
        if (cancellationSignal.isCanceled()) {
            return false;
        }

        if ((pair.source == null) || (pair.target == null)) {
            publishProgress(R.string.some_data_not_allowed);
            return false;
        }

        if (pair.target.getParent() == null) {
            publishProgress(R.string.some_data_not_allowed);
            return false;
        }

        if (pair.target.getParent().compareTo(parentDir) != 0) {
            publishProgress(R.string.some_data_not_allowed);
            return false;
        }

        return true;
    }
    /**
     * Case-insensitive search of the directory's children that compares full paths, with a
     * trailing separator added for subdirectories. Renaming "/d/Foo" to "/d/foo" finds "/d/Foo/"
     * and counts as taken, so case-only renames of existing entries are refused. If listFiles
     * returns null, no match is reported.
     */
    private boolean containsEntry(String directory, String entryName) {
        File file = new File(directory);
        boolean exists = false;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if ((f.getAbsolutePath() + (f.isDirectory() ? File.separator : "")).equalsIgnoreCase(entryName)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }
    /**
     * Returns true unchanged when source and target paths are equal, so renaming to the current
     * name touches nothing on disk. A separator is appended to both paths only when the source is
     * a directory, which matches how containsEntry spells directory entries.
     */
    private boolean doRename(boolean valid, FilePair pair) throws OperationException, FileNotFoundException {
        if (!valid || cancellationSignal.isCanceled()) {
            return false;
        }
        String path1 = pair.source.getAbsolutePath() + (pair.source.isDirectory() ? File.separator : "");
        String path2 = pair.target.getAbsolutePath() + (pair.source.isDirectory() ? File.separator : "");
        if (path1.equals(path2)) {
            return valid;
        }
        final File fromFile = pair.source;
        final File toFile = pair.target;
        // an entry with the same name (ignoring case) already exists in the target folder
        if (containsEntry(toFile.getParent(), path2)) {
            publishProgress(R.string.rename_failed);
            return false;
        }
        final FileItem sourceItem = selectedItem;

        // Fills in the media id now, while the source still exists under its old path.
        if (sourceItem.mediaId == -1L) {
            sourceItem.queryMediaId(context);
        }

        // Collected before renameTo because the old paths no longer exist afterwards. The list
        // drives the per-file media store removal below.
        List<File> unzipFiles = FileOperations.listAllFiles(fromFile);

        // Also fixed before the rename, since isDirectory on the old path would be false once the
        // entry has moved. For example, "/d/My_Photos" contains '_' and takes the per-file route.
        boolean deleteAll = fromFile.isDirectory();
        if (deleteAll) {
            String path = fromFile.getAbsolutePath();
            if (path.contains("%") || path.contains("_")) {
                // such directories are removed entry by entry
                deleteAll = false;
            }
        }

        // Names the same location as pair.target whenever the source lives in parentDir.
        final String dest = pair.source.getParent() + File.separator + newName;

        final File destDir = new File(dest);

        long storageid = FileIconUtil.queryId(context, dest);

        // When nothing exists at the destination on disk yet queryId returns a positive id,
        // renameTo is not even attempted, because the && below short-circuits.
        boolean canSkip = !destDir.exists() && (storageid > 0);

        boolean result = !canSkip && fromFile.renameTo(destDir);

        Logger.logInfo("RenameTask exists = " + destDir.exists() + ", id = " + storageid + " result = " + result);

        if (canSkip || !result) {
            // the rename failed or the media store still has an entry for the target, so copy instead
            valid = moveFile(valid, fromFile, toFile);
        } else {
            long actionT = SystemClock.elapsedRealtime();
            // Runs on the old path after a successful rename.
            FileOperations.deleteFileOrDirectory(fromFile);

            // Only items that had a media id and are not inside an archive are compared.
            // getContentUri builds the URI from the volume name and id, so equal URIs mean the
            // target kept the same id, and the early return skips the background cleanup.
            if ((sourceItem.mediaId != -1L) && TextUtils.isEmpty(sourceItem.archivePath)) {
                final FileItem targetItem = FileOperations.createItem(toFile);
                targetItem.queryMediaId(context);
                final Uri volumeSource = MediaStore.Files.getContentUri("external", selectedItem.mediaId);
                final Uri volumeTarget = MediaStore.Files.getContentUri("external", targetItem.mediaId);
                Logger.logInfo("RenameTask delete source spend " + (SystemClock.elapsedRealtime() - actionT) + "ms");

                if (volumeSource.equals(volumeTarget)) { // the same media store volume.
                    return valid;
                }
            }

            // A plain directory is removed by its single root path. A file, or a directory whose
            // path has '%' or '_', has each pre-listed file removed from the media store instead.
            // The cast requires listAllFiles to return an ArrayList.
            if (deleteAll) {
                final ArrayList<String> paths = new ArrayList<>();
                paths.add(fromFile.getAbsolutePath());
                FileOperations.deletePathsInBackground(context, paths);
            } else {
                FileOperations.removeFromMediaStoreInBackground(context, (ArrayList<File>) unzipFiles);
            }
            Logger.logInfo("RenameTask delete source spend " + (SystemClock.elapsedRealtime() - actionT) + "ms");
        }

        return valid;

    }
    /**
     * Copy-then-delete fallback for when renameTo is skipped or fails. It checks free space in
     * parentDir first, and copyFile receives the cancellation signal so a cancel can stop the copy
     * part-way.
     */
    private boolean moveFile(boolean valid, File file, File toFile) throws OperationException, FileNotFoundException {
        if (!valid || cancellationSignal.isCanceled()) {
            Logger.logInfo("RenameTask cropFile success= " + valid + " mCancellationSignal.isCanceled()=" + cancellationSignal.isCanceled());
            return false;
        }
        if (!StorageUtil.hasStorageRoom(context, parentDir)) {
            Logger.logInfo("RenameTask cropFile storage space is full");
            publishProgress(R.string.space_weak_message);
            return false;
        }
        long startTime = SystemClock.elapsedRealtime();
        // copy file from file to toFile
        valid = FileOperations.copyFile(file, toFile, null, cancellationSignal);

        if (!valid) {
            Logger.logInfo("RenameTask cropFile copy file fail");
        }
        // On success the source is deleted; on failure the partly written target is deleted
        // instead. In both branches the file list and directory flag are read before deletion, and
        // the same '%'/'_' rule as doRename picks whole-path or per-file media store cleanup.
        if (valid) {
            List<File> listFiles = FileOperations.listAllFiles(file);
            boolean deleteAll = false;
            deleteAll = file.isDirectory();
            FileOperations.deleteFileOrDirectory(file);
            String path = file.getAbsolutePath();
            if (deleteAll && !path.contains("%") && !path.contains("_")) {
                deleteAll = true;
            } else {
                deleteAll = false;
            }
            if (deleteAll) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(file.getAbsolutePath());
                FileOperations.deletePathsInBackground(context, paths);
            } else {
                FileOperations.removeFromMediaStoreInBackground(context, (ArrayList<File>) listFiles);
            }
        } else {
            List<File> listFiles = FileOperations.listAllFiles(toFile);
            boolean deleteAll = false;
            deleteAll = toFile.isDirectory();
            FileOperations.deleteFileOrDirectory(toFile);
            String path = toFile.getAbsolutePath();
            if (deleteAll && !path.contains("%") && !path.contains("_")) {
                deleteAll = true;
            } else {
                deleteAll = false;
            }
            if (deleteAll) {
                ArrayList<String> paths = new ArrayList<>();
                paths.add(toFile.getAbsolutePath());
                FileOperations.deletePathsInBackground(context, paths);
            } else {
                FileOperations.removeFromMediaStoreInBackground(context, (ArrayList<File>) listFiles);
            }
        }
        startTime = SystemClock.elapsedRealtime() - startTime;
        Logger.logInfo("RenameTask cropFile spend " + startTime + "ms");
        return valid;
    }
    private void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (cancellationSignal.isCanceled()) {
            Logger.logInfo("RenameTask doInBackground mCancellationSignal.isCanceled");
            return false;
        }
        if (TextUtils.isEmpty(newName)) {
            Logger.logInfo("RenameTask doInBackground name is empty");
            publishProgress(R.string.name_is_empty);
            return false;
        }

        // A rejected "." folder name or ".txt" file name returns false here without a message, so
        // onPostExecute falls back to some_data_not_allowed.
        File file = new File(selectedItem.path);

        if (newName.contains(".")) {
            if (file.isDirectory()) {
                if (newName.equals(".")) {
                    Logger.logInfo("RenameTask doInBackground file name is . start");
                    return false;
                }
            } else {
                String name = newName.substring(0, newName.lastIndexOf("."));
                if (TextUtils.isEmpty(name)) {
                    Logger.logInfo("RenameTask doInBackground folder name is . start");
                    return false;
                }
            }
        }

        List<MediaScanner.ScanEntry> scanEntries = new ArrayList<MediaScanner.ScanEntry>();
        boolean ret = false;
        // Emptied up front so that after a success it holds exactly the one item for the renamed
        // target.
        SelectionCache.getInstance().clear();
        if (FileSelectionSet.getInstance().getList().size() > 0) {
            // This local shadows the field. The source path comes from the selection set, while
            // parentDir and the media checks in doRename still use the item given to the
            // constructor.
            FileItem selectedItem = FileSelectionSet.getInstance().getList().get(0);
            FilePair pair = new FilePair(new File(selectedItem.path), new File(parentDir, newName));
            boolean valid = isValidTarget(pair);
            try {
                ret = doRename(valid, pair);
            } catch (Exception e) {
                if (e instanceof OperationException) {
                    OperationException operationException = (OperationException) e;
                    publishProgress(operationException.getErrorCode());
                }
                return false;
            }
            if (ret) {
                // Favorites, the media scanner and the selection cache learn the new path only
                // after doRename reports success.
                SharePreferenceUtil.replaceFavorite(pair.source.getAbsolutePath(), pair.target.getAbsolutePath(), context);
                String mimeType = MimeUtil.getMimeTypeFromFileName(pair.target.getName());
                String mFilePath = null;
                mFilePath = StorageUtils.toStoragePath(context, pair.target.getAbsolutePath());
                MediaScanner.ScanEntry scanEntry = new MediaScanner.ScanEntry(mFilePath, mimeType);
                scanEntries.add(scanEntry);
                MediaScanner.getInstance().scanFiles(context, scanEntries);
                FileItem mFileItem = FileOperations.createItem(pair.target,new CancellationSignal());
                mFileItem.category = selectedItem.category;
                mFileItem.subCategory = selectedItem.subCategory;
                mFileItem.tag = selectedItem.tag;
                // volumeLabel joins the first two parts of the split, so parts "A" and "B" give
                // "A:B". splitVolumePath must therefore return at least two elements.
                String[] volumePaths = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), mFileItem.path);
                String storgePath = StorageUtil.getVolumeNameForPath(GestureBarApplication.getAppContext(), mFileItem.path);
                mFileItem.volumeName = storgePath;
                mFileItem.volumeLabel = volumePaths[0] + ":" + volumePaths[1];
                SelectionCache.getInstance().toggle(mFileItem);
            } else {
                // A failed rename drops the whole selection.
                FileSelectionSet.getInstance().clear();
            }
        } else {
            publishProgress(R.string.rename_no_file);
        }
        return ret;
    }

    public void cancelTask() {
        // Closes the dialog at once, then sets the signal that doInBackground, doRename, moveFile
        // and copyFile check.
        dismissDialog();
        cancellationSignal.cancel();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.logInfo("RenameTask onPostExecute result " + result);
        dismissDialog();
        // The in-memory item gets the new name and path only when no earlier message was
        // published. A failure is reported through onOperationStart with the attempted name;
        // success goes through onOperationDone.
        if (!progressReported) {
            if (!result) {
                listener.showMessageResId(R.string.some_data_not_allowed);
            } else {
                listener.showMessageResId(R.string.msgs_success);
                selectedItem.name = newName;
                selectedItem.path = parentDir + File.separator + newName;
            }
        }
        if (!result) {
            listener.onOperationStart(newName, OperationListener.OperationType.Rename);
        } else {
            listener.onOperationDone(newName, OperationListener.OperationType.Rename);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (null != listener && !progressReported) {
            listener.showMessageResId(values[0]);
            progressReported = true;
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();

        listener.showMessageResId(R.string.task_is_canceled);
        listener.onOperationDone(newName, OperationListener.OperationType.Rename);
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(0);

        dialog.setTitle(R.string.waiting_dialog_rename_title);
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

        // The dialog appears only if the task is still running after 500 ms, because dismissDialog
        // nulls dialog and the delayed runnable checks for that.
        handler.removeCallbacks(showDialogRunnable);
        handler.postDelayed(showDialogRunnable, 500);
        Logger.logInfo("RenameTask onPreExecute mContext = " + context + " mListener = " + listener);

    }
}
