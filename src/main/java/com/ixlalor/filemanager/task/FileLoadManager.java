/*
 * Starts and cancels file loads for one category. Down loads go to DownloadListTask on the
 * application task executor. Every other category goes to FileLoadTask, with a query built from
 * MediaCategories and SearchUtil, on the default executor. Only the latest task of each kind is
 * tracked, and each new load cancels both earlier tasks first. loadFilesNow runs the same work on
 * the calling thread and does its own caching.
 */
package com.ixlalor.filemanager.task;

import android.content.Context;
import android.net.Uri;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MediaCategories.Category;

import java.util.ArrayList;

public class FileLoadManager {
    private final Context context;
    private FileLoadTask fileTask;
    private DownloadListTask downloadTask;
    private final Category type;

    public FileLoadManager(Context context, Category category) {
        this.context = context;
        this.type = category;
    }

    private QueryInfo buildQuery() {
        Uri uri = getUri();
        String selection = getSelection();
        // Large files are sorted by _size, largest first; every other category is sorted by
        // date_modified, newest first.
        String sortOrder = this.type == Category.Large ? "_size DESC " : "date_modified DESC ";
        String[] projection = SearchUtil.DEFAULT_PROJECTION;
        if (this.type == Category.Picture) {
            projection = SearchUtil.PICTURE_PROJECTION;
        }
        return new QueryInfo(uri, projection, selection, sortOrder);
    }

    /**
     * cancel(true) stops AsyncTask delivery to onPostExecute, and the task's own cancel() sets the
     * signal its loops and query poll; both are needed for a prompt stop with no late callback.
     */
    public void cancelAll() {
        if (this.fileTask != null) {
            this.fileTask.cancel(true);
            this.fileTask.cancel();
            this.fileTask = null;
        }
        if (this.downloadTask != null) {
            this.downloadTask.cancel(true);
            this.downloadTask.cancel();
            this.downloadTask = null;
        }
    }

    public void loadFiles(LoadListener listener, String queryString, boolean search) {
        loadFilesWithMinTime(listener, queryString, search, false);
    }

    public void loadFilesWithMinTime(LoadListener listener, String queryString, boolean search, boolean needMinSearchTime) {
        // Cancelling first keeps a stale task from reporting to a listener after a newer load has
        // begun.
        cancelAll();
        if (this.type == Category.Down) {
            // isManagerRoot is false here, so Down loads either search the cache or walk the
            // DownloadPaths directories.
            this.downloadTask = new DownloadListTask(this.context, listener, false, queryString, search, needMinSearchTime);
            this.downloadTask.executeOnExecutor(FilemanagerApplication.getInstance().getTaskExecutor(), new Void[0]);
            return;
        }
        this.fileTask = new FileLoadTask(buildQuery(), this.context, listener, this.type, queryString, search, needMinSearchTime);
        this.fileTask.executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
    }

    /**
     * Loads the category on the calling thread, for a provider's query that must answer at once,
     * and caches the files as a finished load does.
     */
    public ArrayList<FileItem> loadFilesNow() {
        CategoryCache.getInstance().markLoading(this.type);
        // doInBackground is called directly, so onPreExecute and onPostExecute never run; the
        // loading and loaded marks and the cache write are therefore done here, and there is no
        // listener.
        ArrayList<FileItem> files = this.type == Category.Down
                ? new DownloadListTask(this.context, null, false).doInBackground()
                : new FileLoadTask(buildQuery(), this.context, null, this.type, null, false, false).doInBackground();
        CategoryCache.getInstance().markLoaded(this.type);
        CategoryCache.getInstance().putFiles(this.type, files);
        return files;
    }

    public String getSelection() {
        return MediaCategories.getSelection(this.type);
    }

    public Uri getUri() {
        return MediaCategories.getCategoryUri(this.type);
    }
}
