/*
 * Deletes a list of file items on a background thread and reports its state on the EventBus as
 * Range events tagged with the caller's serial number. It posts 1 on start, 2 with a whole-number
 * percent as items are deleted, and 4 on finish. After deleting, it starts a separate thread for
 * folder and media-store cleanup. That thread is not awaited, so the finish event can arrive
 * before the cleanup ends.
 */
package com.ixlalor.smart.ui.util;

import android.content.Context;
import android.os.AsyncTask;

import app.event.Range;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {

    private final List<FileItem> files;

    private int serialNumber;
    private int progress = 0;
    private final Context context;

    public DeleteFilesTask(Context context, int serialNumber, List<FileItem> files) {
        super();
        this.files = files;
        this.serialNumber = serialNumber;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // state 1: started
        EventBus.getDefault().post(new Range(serialNumber, 1));
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String strFileName;
        // Directories are collected before anything is deleted, since a path that is already
        // deleted would no longer pass exists().
        ArrayList<String> tmpRemovedFolders = new ArrayList<>();
        for (FileItem file : files) {
            if (file == null) {
                Logger.logErrorText("DeleteFilesTask file is null.");
                continue;
            }
            strFileName = file.path;
            File f = new File(strFileName);
            if (f.exists() && f.isDirectory()) {
                tmpRemovedFolders.add(strFileName);
            }
        }
        ArrayList<File> mDeletedFiles = new ArrayList<>();
        // A null item is skipped without a progress report, and progress is the item's position
        // plus one, so the percent follows list position.
        for (int i = 0; i < files.size(); ++i) {
            FileItem file2 = files.get(i);
            if (file2 == null) {
                Logger.logErrorText("DeleteFilesTask file2 is null.");
                continue;
            }
            // mDeletedFiles is handed to deleteFile here and read later as the list of deleted
            // files.
            FileOperations.deleteFile(context, file2.path, null, mDeletedFiles, null);
            publishProgress(i + 1);
        }
        // When no folders were among the items, every deleted file goes straight to media-store
        // removal.
        new Thread(() -> {
            if (0 < tmpRemovedFolders.size()) {
                // The loop runs over a copy so entries can be removed from mDeletedFiles while
                // iterating.
                ArrayList<File> mNeedProcessFiles = new ArrayList<>(mDeletedFiles);
                for (File file : mNeedProcessFiles) {
                    String path = file.getAbsolutePath();
                    for (String folder : tmpRemovedFolders) {
                        int index = mDeletedFiles.indexOf(file);
                        // The index is looked up again for each folder, so a file already removed
                        // gives -1 and is not removed twice. With folder "/a", the files "/a" and
                        // "/a/x.jpg" are dropped but "/ab/y.jpg" stays, because the test appends
                        // the separator.
                        if ((path.equals(folder) || path.contains(folder + File.separator)) && index > -1) {
                            mDeletedFiles.remove(index);
                        }
                    }
                }
                FileOperations.deletePathsInBackground(context, tmpRemovedFolders);
            }
            FileOperations.removeFromMediaStoreInBackground(context, mDeletedFiles);
        }).start();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int size = files.size();
        // An event is posted only when the whole percent changes. For example, with 200 files,
        // a count of 1 gives 0.5, truncated to 0, so nothing is posted; a count of 2 gives 1.
        float percent = (float) (values[0]) * 100.0f / (float) size;
        if (progress != (int) percent) {
            progress = (int) percent;
            // state 2: progress update
            EventBus.getDefault().post(new Range(serialNumber, 2, progress));
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        // state 4: finished
        EventBus.getDefault().post(new Range(serialNumber, 4));
    }
}
