/*
 * Builds the file list for the downloads category in one of three modes fixed at construction. A
 * search filters the Down files already held in CategoryCache by name. A manager-root load lists
 * the downloads documents provider. Any other load walks the fixed DownloadPaths directories on
 * disk. Non-search results are stored in CategoryCache under DownDoc or Down and marked loaded,
 * and the listener is always told Category.Down. cancel() sets the task's own CancellationSignal,
 * which the loops poll between files.
 */
package com.ixlalor.filemanager.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.File;
import java.util.ArrayList;

public class DownloadListTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {
    /**
     * Separate from AsyncTask's own cancel flag; every loop here polls this signal, and cancel()
     * sets only this signal.
     */
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final boolean isManagerRoot;
    private final LoadListener listener;
    private final boolean needMinSearchTime;
    private final String query;
    private boolean isSearch;

    /**
     * Loads one item's thumbnail on the shared background executor, so the directory walk does not
     * wait for thumbnails; a thumbnail may still be loading after the list has been delivered.
     */
    static class ThumbnailRunnable implements Runnable {
        private FileItem fileInfo;

        public ThumbnailRunnable(FileItem fileInfo) {
            this.fileInfo = fileInfo;
        }

        @Override
        public void run() {
            this.fileInfo.loadThumbnail(GestureBarApplication.getAppContext());
        }
    }

    public DownloadListTask(Context context, LoadListener listener, boolean isManagerRoot) {
        // Plain non-search load with no query and no minimum delay.
        this(context, listener, isManagerRoot, null, false, false);
    }

    public DownloadListTask(Context context, LoadListener listener, boolean isManagerRoot, String query, boolean search, boolean needMinSearchTime) {
        this.context = context;
        this.listener = listener;
        this.isManagerRoot = isManagerRoot;
        this.query = query;
        this.isSearch = search;
        this.needMinSearchTime = needMinSearchTime;
    }

    /**
     * Depth-first walk that returns every non-hidden regular file under path. Hidden entries are
     * skipped, and so is everything beneath a hidden directory. An unreadable path or a
     * non-directory makes listFiles return null and yields an empty list. On cancel, the files
     * found so far are returned.
     */
    private ArrayList<FileItem> listFilesRecursively(String path) {
        ArrayList<FileItem> result = new ArrayList<FileItem>();
        File[] f_files = new File(path).listFiles();
        if (f_files != null) {
            for (File f_file : f_files) {
                if (this.cancellationSignal.isCanceled()) {
                    return result;
                }
                boolean isHide = f_file.isHidden();
                boolean isFile = f_file.isFile();
                String file_path = f_file.getAbsolutePath();
                String file_name = f_file.getName();
                long file_size = f_file.length();
                long time_modified = f_file.lastModified();
                if (!isHide) {
                    if (isFile) {
                        result.add(new FileItem(file_path, file_name, file_size, time_modified));
                    } else if (!(file_path.startsWith(DownloadPaths.ucCacheDir) || file_path.startsWith("/storage/sdcard1/UCDownloads/cache"))) {
                        result.addAll(listFilesRecursively(file_path));
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        ArrayList<FileItem> downloadFiles = new ArrayList<FileItem>();
        // Search never touches the disk: it matches only the Down list already cached, so a search
        // made before a full load finds nothing. Matching is a case-insensitive substring test, so
        // the query PDF matches report.pdf. A null or empty query returns an empty list.
        if (this.isSearch) {
            long beginTime = SystemClock.elapsedRealtime();
            ArrayList<FileItem> searchResult = new ArrayList<FileItem>();
            if (!TextUtils.isEmpty(this.query)) {
                ArrayList<FileItem> cachedFiles = CategoryCache.getInstance().getFiles(Category.Down);
                if (cachedFiles != null && cachedFiles.size() > 0) {
                    for (FileItem d_file : cachedFiles) {
                        if (this.cancellationSignal.isCanceled()) {
                            break;
                        }
                        if (d_file.name.toLowerCase().contains(this.query.toLowerCase())) {
                            searchResult.add(d_file);
                        }
                    }
                }
                Logger.logInfoIfEnabled("LoadDownLoadTask", "doInBackground downloadFiles size = " + (cachedFiles != null ? cachedFiles.size() : -1) + " result size = " + searchResult.size());
            }
            if (this.needMinSearchTime) {
                // Given the time the search began, so the wait is measured from the start of the
                // search rather than from this point.
                TermsGuard.waitMinimumDelay(beginTime);
            }
            return searchResult;
        } else if (this.isManagerRoot) {
            Uri uri;
            // The child-documents uri for the downloads root of the downloads documents provider;
            // requestManageMode may return a replacement uri, and a null return falls back to this
            // one.
            Uri downloadsUri = DocumentsContract.buildChildDocumentsUri("com.android.providers.downloads.documents", "downloads");
            Uri result = HiddenApiCompat.requestManageMode(downloadsUri);
            if (result != null) {
                uri = result;
            } else {
                uri = downloadsUri;
            }
            boolean showHidden = SharePreferenceUtil.isShowHiddenFiles(this.context);
            // Hidden files follow the user's setting here, unlike the disk walk, which always
            // skips them. The returned list may be null and is passed on unchanged.
            ArrayList<FileItem> managerFiles = FileOperations.listFilesFromProvider(this.context, uri, showHidden, this.cancellationSignal);
            Logger.logInfoIfEnabled("LoadDownLoadTask", "doInBackground uri = " + downloadsUri + "managerUri =  allDownloadFiles size = " + (managerFiles != null ? managerFiles.size() : -1));
            return managerFiles;
        } else {
            // Directories are walked in array order and the results are not de-duplicated;
            // directories that do not exist are skipped.
            for (String path : DownloadPaths.downloadDirs) {
                if (this.cancellationSignal.isCanceled()) {
                    break;
                }
                if (new File(path).exists()) {
                    downloadFiles.addAll(listFilesRecursively(path));
                }
            }
            for (FileItem file : downloadFiles) {
                if (this.cancellationSignal.isCanceled()) {
                    break;
                }
                // Both loadDetails overloads run here on the worker thread, before the thumbnail
                // is queued.
                file.loadDetails(this.context, this.cancellationSignal);
                file.loadDetails(this.cancellationSignal);
                FilemanagerApplication.backgroundExecutor.execute(new ThumbnailRunnable(file));
            }
            Logger.logInfoIfEnabled("LoadDownLoadTask", "doInBackground allDownloadFiles size = " + downloadFiles.size());
            return downloadFiles;
        }
    }

    /**
     * Sets only the signal and does not call AsyncTask.cancel, so onPostExecute still runs unless
     * the caller also cancels the task, as FileLoadManager.cancelAll does.
     */
    public void cancel() {
        this.cancellationSignal.cancel();
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> files) {
        Logger.logInfoIfEnabled("LoadDownLoadTask", "onPostExecute");
        // Search results are not cached, so a filtered list never replaces the full category list.
        if (!this.isSearch) {
            // Manager-root loads are cached under DownDoc, yet the listener below is still told
            // Category.Down.
            CategoryCache.getInstance().markLoaded(this.isManagerRoot ? Category.DownDoc : Category.Down);
            CategoryCache.getInstance().putFiles(this.isManagerRoot ? Category.DownDoc : Category.Down, files);
        }
        if (this.listener != null) {
            this.listener.onLoadFinished(Category.Down, files, this.query, true);
        }
    }

    @Override
    protected void onPreExecute() {
        // Marks the category as loading for searches too, while only non-search runs mark it
        // loaded again.
        CategoryCache.getInstance().markLoading(this.isManagerRoot ? Category.DownDoc : Category.Down);
        Logger.logInfoIfEnabled("LoadDownLoadTask", "onPreExecute mListener = " + this.listener + " mManagerRoot = " + this.isManagerRoot + " mQueryString=" + this.query + " mSearch = " + this.isSearch + " mNeedMinSearchTime = " + this.needMinSearchTime);
    }
}
