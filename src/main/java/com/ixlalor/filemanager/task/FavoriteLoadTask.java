/*
 * Turns the favorite paths stored in preferences into items, using FolderItem for directories, but
 * keeps only paths that lie on a known external-storage volume. Details and thumbnails are then
 * loaded on the worker thread. Favorites whose files no longer exist are collected and removed
 * from preferences; in that case a copy of the list is published first. Both the progress update
 * and the final result store the list in CategoryCache under Favorite and notify the listener, so
 * the listener can be called twice for one load.
 */
package com.ixlalor.filemanager.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoriteLoadTask extends AsyncTask<Void, ArrayList<FileItem>, ArrayList<FileItem>> {
    private final CancellationSignal cancellationSignal = new CancellationSignal();
    private final Context context;
    private final LoadListener listener;
    /**
     * Filled during doInBackground with favorites that are on a known volume but no longer exist.
     */
    private final ArrayList<String> deletePaths = new ArrayList();

    public FavoriteLoadTask(Context context, LoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        ArrayList<FileItem> fileItems = new ArrayList();
        // Paths that match none of these volumes are neither listed nor removed from the
        // favorites.
        ArrayList<StorageVolume2> storageVolumeList = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");
        List<String> favoritePaths = SharePreferenceUtil.getFavorites(this.context);
        String tag = "LoadFavoriteTask";
        StringBuilder message = new StringBuilder().append("doInBackground favoritePaths size = ");
        int i = -1;
        if (favoritePaths != null) {
            i = favoritePaths.size();
        }
        Logger.logInfoIfEnabled(tag, message.append(i).toString());
        // A null favorites list returns an empty list, which onPostExecute still caches and
        // reports.
        if (favoritePaths == null) {
            return fileItems;
        }
        for (String path : favoritePaths) {
            if (this.cancellationSignal.isCanceled()) {
                break;
            }
            File f_file;
            if (StorageUtil.matchesAnyVolume(storageVolumeList, path)) {
                f_file = new File(path);
                if (f_file.exists()) {
                    if (f_file.isDirectory()) {
                        // Folders are given size 0 rather than a computed size.
                        fileItems.add(new FolderItem(f_file.getAbsolutePath(), f_file.getName(), 0, f_file.lastModified()));
                    } else {
                        fileItems.add(new FileItem(f_file.getAbsolutePath(), f_file.getName(), f_file.length(), f_file.lastModified()));
                    }
                } else {
                    // Removal is deferred until after the loop, so preferences are not changed
                    // while the favorites are still being read.
                    this.deletePaths.add(path);
                }
            }
            Logger.logInfoIfEnabled("LoadFavoriteTask", "doInBackground favoritePaths size = " + favoritePaths.size() + " mDeletePaths = " + this.deletePaths.size());
        }
        for (FileItem fileItem : fileItems) {
            if (this.cancellationSignal.isCanceled()) {
                break;
            }
            // Details and thumbnails load synchronously on this worker thread, so the result
            // arrives with thumbnails already loaded.
            fileItem.loadDetails(this.context, this.cancellationSignal);
            fileItem.loadDetails(this.cancellationSignal);
            fileItem.loadThumbnail(this.context);
        }
        if (this.deletePaths.size() > 0) {
            // A shallow clone is published, so the main thread gets its own list while the items
            // themselves stay shared; publishing happens before the stale favorites are removed
            // from preferences.
            publishProgress(new ArrayList[]{(ArrayList) fileItems.clone()});
            SharePreferenceUtil.removeFavorites(this.deletePaths, this.context);
        }
        return fileItems;
    }

    public void cancel() {
        this.cancellationSignal.cancel();
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> files) {
        Logger.logInfoIfEnabled("LoadFavoriteTask", "onPostExecute");
        CategoryCache.getInstance().markLoaded(Category.Favorite);
        CategoryCache.getInstance().putFiles(Category.Favorite, files);
        if (this.listener != null) {
            this.listener.onLoadFinished(Category.Favorite, files, null, true);
        }
    }

    @Override
    protected void onProgressUpdate(ArrayList<FileItem>... files) {
        // Only one list is ever published, so files[0] is that list.
        CategoryCache.getInstance().putFiles(Category.Favorite, files[0]);
        if (this.listener != null) {
            this.listener.onLoadFinished(Category.Favorite, files[0], null, true);
        }
    }

    @Override
    protected void onPreExecute() {
        CategoryCache.getInstance().markLoading(Category.Favorite);
        Logger.logInfoIfEnabled("LoadFavoriteTask", "onPreExecute mListener = " + this.listener);
    }
}
