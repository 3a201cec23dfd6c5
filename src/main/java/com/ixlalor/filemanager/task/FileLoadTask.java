/*
 * Loads one category from a content provider using a QueryInfo and turns each row into a FileItem.
 * A normal load keeps valid, unfiltered items and queues a duration lookup for audio and video. A
 * search adds a path LIKE clause to the selection and keeps rows that match the query and are not
 * filtered. Pictures also get a group index per parent folder. Only non-search results are marked
 * loaded and cached in CategoryCache, but the listener is notified in both cases.
 */
package com.ixlalor.filemanager.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.TermsGuard;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileLoadTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    /**
     * Read from preferences once, at construction, so changing the setting affects only later
     * tasks.
     */
    private boolean filterSmallPhoto;
    private boolean isSearch = false;
    private final LoadListener listener;
    private final boolean needMinSearchTime;
    private final String query;
    private final QueryInfo info;
    private final Category type;

    /**
     * Per-task state used by assignIndexes, so group indexes restart at 0 on each load.
     */
    private int nextIndex = 0;
    private Map<String, Integer> idMap = new HashMap<String, Integer>();

    /**
     * Despite its name, fills in the duration of one audio or video item on the background
     * executor; the value can arrive after the list has been delivered.
     */
    static class IconLoadRunnable implements Runnable {
        private FileItem fileInfo;

        public IconLoadRunnable(FileItem fileInfo) {
            this.fileInfo = fileInfo;
        }

        @Override
        public void run() {
            this.fileInfo.duration = StorageUtil.getVideoDuration(GestureBarApplication.getAppContext(), new File(this.fileInfo.path));
        }
    }

    public FileLoadTask(QueryInfo info, Context context, LoadListener listener, Category type, String queryString, boolean search, boolean needMinSearchTime) {
        this.info = info;
        this.query = queryString;
        this.context = context;
        this.listener = listener;
        this.type = type;
        this.isSearch = search;
        this.filterSmallPhoto = SharePreferenceUtil.isFilterSmallPhoto(context);
        this.needMinSearchTime = needMinSearchTime;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        FileItem fileInfo = null;
        ArrayList<FileItem> fileList = new ArrayList<FileItem>();
        Cursor cursor = null;
        long beginTime = SystemClock.elapsedRealtime();
        try {
            if (this.isSearch) {
                if (!TextUtils.isEmpty(this.query)) {
                    // Appends to the category selection a match on _data, with the escaped query
                    // between % wildcards, so the text can occur anywhere in the path; a null or
                    // empty query leaves the cursor null and the result empty.
                    String selectString = this.info.getSelection() + " AND " + "_data" + " LIKE + '%" + SearchUtil.escapeQuery(this.query) + "%' ";
                    cursor = this.context.getContentResolver().query(this.info.getUri(), this.info.getProjection(), selectString, null, this.info.getSortOrder(), this.cancellationSignal);
                }
            } else {
                cursor = this.context.getContentResolver().query(this.info.getUri(), this.info.getProjection(), this.info.getSelection(), null, this.info.getSortOrder(), this.cancellationSignal);
            }
        } catch (Exception e) {
            // A failed query is only logged, leaving the cursor null and the returned list empty.
            e.printStackTrace();
        }
        if (!this.cancellationSignal.isCanceled() && cursor != null) {
            // Rewinds to before the first row so the moveToNext loop starts at row 0.
            cursor.moveToPosition(-1);
            try {
                while (cursor.moveToNext()) {
                    // After a cancel, all three guards are false, so the loop just runs through
                    // the remaining rows without adding anything.
                    if (!this.cancellationSignal.isCanceled()) {
                        if (this.type != Category.Picture) {
                            fileInfo = FileItem.fromCursor(cursor);
                        } else {
                            fileInfo = FileItem.fromPictureCursor(cursor);
                        }
                    }
                    if (!this.cancellationSignal.isCanceled()) {
                        fileInfo.loadDetails(this.context);
                    }
                    if (!this.cancellationSignal.isCanceled()) {
                        // A normal load adds an item only if it is valid and not filtered, and
                        // skips the rest. A search adds an item only if it matches the query and
                        // is not filtered; isValid is not checked for search results.
                        if (!this.isSearch && fileInfo.isValid() && !fileInfo.isFiltered(this.filterSmallPhoto, this.type)) {
                            if (FileThumbnails.isAudio(fileInfo.name) || FileThumbnails.isVideo(fileInfo.name)) {
                                FilemanagerApplication.backgroundExecutor.execute(new IconLoadRunnable(fileInfo));
                            }
                        } else if (!this.isSearch || !fileInfo.matchesQuery(this.query) || fileInfo.isFiltered(this.filterSmallPhoto, this.type)) {
                            continue;
                        }
                        fileList.add(fileInfo);
                    }
                }
            } catch (Exception e2) {
                // An exception while reading rows ends the loop but keeps the items collected so
                // far.
                Log.d("LoadFileTask", " doInBackground e = " + e2);
            }
        }
        if (!this.cancellationSignal.isCanceled() && this.type == Category.Picture) {
            assignIndexes(fileList);
        }
        // The row count is read before the cursor is closed just below.
        Logger.logInfoIfEnabled("LoadFileTask", "doInBackground cursor size = " + (cursor != null ? cursor.getCount() : -1) + " fileList size= " + fileList.size() + " mType = " + this.type);
        if (cursor != null) {
            cursor.close();
        }
        // The minimum delay applies only to searches, measured from beginTime.
        if (this.isSearch && this.needMinSearchTime) {
            TermsGuard.waitMinimumDelay(beginTime);
        }
        return fileList;
    }

    // gives every item with the same parent path the same group index
    private ArrayList<FileItem> assignIndexes(ArrayList<FileItem> fileList) {
        for (FileItem file : fileList) {
            String parentDir = file.parentPath;
            if (!this.idMap.containsKey(parentDir)) {
                file.groupIndex = this.nextIndex;
                this.idMap.put(parentDir, nextIndex);
                ++this.nextIndex;
            } else {
                file.groupIndex = this.idMap.get(parentDir);
            }
        }
        return fileList;
    }

    /**
     * The signal is also handed to the content query, so cancelling can abort a query that is
     * still running as well as the row loop.
     */
    public void cancel() {
        this.cancellationSignal.cancel();
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> files) {
        Logger.logInfoIfEnabled("LoadFileTask", "onPostExecute");
        // Search results are not cached, so they never replace the full category list.
        if (!this.isSearch) {
            CategoryCache.getInstance().markLoaded(this.type);
            CategoryCache.getInstance().putFiles(this.type, files);
        }
        if (this.listener != null) {
            this.listener.onLoadFinished(this.type, files, this.query, true);
        }
    }

    @Override
    protected void onPreExecute() {
        // Only non-search runs mark the category as loading, matching onPostExecute.
        if (!this.isSearch) {
            CategoryCache.getInstance().markLoading(this.type);
        }
        Logger.logInfoIfEnabled("LoadFileTask", "LoadFileTask mInfo = " + this.info + " mQueryString = " + this.query + " mContext = " + this.context + " mListener = " + this.listener + " mType = " + this.type + " mSearch = " + this.isSearch + " mFilterSmallPhoto = " + this.filterSmallPhoto + " mNeedMinSearchTime = " + this.needMinSearchTime);
    }
}
