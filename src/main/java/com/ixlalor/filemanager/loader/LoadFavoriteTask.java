/*
 * Reads the saved favorite paths and keeps those under the external storage roots, turning
 * existing paths into directory or file entries with size, time and id loaded. Paths that no
 * longer exist are collected, and after the scan they are removed from preferences. When any were
 * removed, the list is published once as progress before that removal and again at the end. The
 * cache manager brackets the whole load with start and end notices.
 */
package com.ixlalor.filemanager.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;

import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.cache.RootCacheManager;
import com.ixlalor.filemanager.model.OPDirectory;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;
import com.ixlalor.filemanager.utils.MediaStorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LoadFavoriteTask extends AsyncTask<Void, ArrayList<OPFile>, ArrayList<OPFile>> {

    private final Context mContext;
    private final LoadFileListener mListener;
    private final CancellationSignal mCancellationSignal = new CancellationSignal();
    /**
     * Filled during one run; paths outside the storage roots are never added, so they are neither
     * shown nor removed.
     */
    private final ArrayList<String> mDeletePaths = new ArrayList<String>();

    public LoadFavoriteTask(Context context, LoadFileListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void cancelExcute() {
        mCancellationSignal.cancel();
    }

    @Override
    protected void onPreExecute() {
        FileCacheManager.getInstance().notifyStart(FileCategory.Favorite);
    }

    @Override
    protected ArrayList<OPFile> doInBackground(Void... params) {
        ArrayList<OPFile> allSaveFiles = new ArrayList<OPFile>();
        List<OPRootInfo> rootInfos = RootCacheManager.getInstance()
                .getRootsByAuthority("com.android.externalstorage.documents");

        List<String> saveFiles = SharePreferenceUtil.getFavorites(mContext);
        for (String filePath : saveFiles) {
            if (mCancellationSignal.isCanceled()) {
                break;
            }

            // Favorites not under any external storage root are skipped silently.
            if (!MediaStorageUtil.inStorageRoots(rootInfos, filePath)) {
                continue;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                mDeletePaths.add(filePath);
            } else {
                if (file.isDirectory()) {
                    // Directories are created with size 0; loadFileSize below fills in their real
                    // value.
                    allSaveFiles.add(new OPDirectory(file.getAbsolutePath(), file.getName(), 0, file
                            .lastModified()));
                } else {
                    allSaveFiles.add(new OPFile(file.getAbsolutePath(), file.getName(), file.length(), file
                            .lastModified()));
                }
            }
        }

        // Cancelling breaks this loop but still runs the removal step and returns the partial
        // list.
        for (OPFile file : allSaveFiles) {
            if (mCancellationSignal.isCanceled()) {
                break;
            }

            file.loadFileSize(mContext, mCancellationSignal);
            file.formatTime(mCancellationSignal);
            file.loadFileId(mContext);
        }
        // The progress list is a shallow copy, a separate ArrayList from the one returned, so the
        // listener is called twice when paths were missing: once here and once at the end.
        if (mDeletePaths.size() > 0) {
            @SuppressWarnings("unchecked")
            ArrayList<OPFile> copyFiles = (ArrayList<OPFile>) allSaveFiles.clone();
            publishProgress(copyFiles);
            // Preferences are changed only after the scan, using the complete list of missing
            // paths.
            SharePreferenceUtil.removeFavorites(mDeletePaths, mContext);
        }
        return allSaveFiles;
    }

    @Override
    protected void onProgressUpdate(ArrayList<OPFile>... values) {
        FileCacheManager.getInstance().setFilesByType(FileCategory.Favorite, values[0]);
        if (null != mListener) {
            mListener.onLoaded(FileCategory.Favorite, values[0], null, true);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<OPFile> files) {
        // Only the final delivery sends notifyEnd; the progress delivery just stores the list and
        // calls the listener.
        FileCacheManager.getInstance().notifyEnd(FileCategory.Favorite);
        FileCacheManager.getInstance().setFilesByType(FileCategory.Favorite, files);
        if (null != mListener) {
            mListener.onLoaded(FileCategory.Favorite, files, null, true);
        }
    }
}
