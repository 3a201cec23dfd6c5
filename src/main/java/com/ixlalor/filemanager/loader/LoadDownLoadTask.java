/*
 * Builds the downloads list in one of two ways. Without the manager-root flag it walks the fixed
 * download directories recursively and fills in size, time and id for each file. With the flag it
 * queries the downloads documents provider. The cache manager is told about the start before work
 * begins; at the end it is told the load finished and is given the list under DownDoc or Down, and
 * the listener is called.
 */
package com.ixlalor.filemanager.loader;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;

import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.FrameworksUtil;

import java.io.File;
import java.util.ArrayList;

public class LoadDownLoadTask extends AsyncTask<Void, Void, ArrayList<OPFile>> {
    private final Context mContext;
    private final LoadFileListener mListener;
    private final boolean mManagerRoot;
    /**
     * cancelExcute sets only this signal and does not cancel the AsyncTask, so onPostExecute still
     * runs and publishes whatever was collected.
     */
    private final CancellationSignal mCancellationSignal = new CancellationSignal();

    public LoadDownLoadTask(Context context, LoadFileListener listener, boolean managerRoot) {
        mContext = context;
        mListener = listener;
        mManagerRoot = managerRoot;
    }

    public void cancelExcute() {
        mCancellationSignal.cancel();
    }

    @Override
    protected void onPreExecute() {
        FileCacheManager.getInstance().notifyStart(
                mManagerRoot ? FileCategory.DownDoc : FileCategory.Down);
    }

    @Override
    protected ArrayList<OPFile> doInBackground(Void... params) {
        ArrayList<OPFile> allDownloadFiles = new ArrayList<OPFile>();
        // Directory walk first, then details per file, with the signal checked before each
        // directory and each file.
        if (!mManagerRoot) {
            ArrayList<OPFile> filesList = null;
            for (String downloadPath : DownloadPathProvider.sDownloadDirs) {
                if (mCancellationSignal.isCanceled()) {
                    return allDownloadFiles;
                }
                filesList = listFilesByDir(downloadPath);
                allDownloadFiles.addAll(filesList);
            }

            for (OPFile file : allDownloadFiles) {
                if (mCancellationSignal.isCanceled()) {
                    return allDownloadFiles;
                }
                file.loadFileSize(mContext, mCancellationSignal);
                file.formatTime(mCancellationSignal);
                file.loadFileId(mContext);
            }
        } else {
            boolean showHidden = SharePreferenceUtil.isShowHiddenFiles(mContext);
            // Lists the children of the downloads root; when setManageMode returns null the plain
            // URI is queried instead.
            Uri originUri = DocumentsContract.buildChildDocumentsUri(
                    "com.android.providers.downloads.documents", "downloads");
            Uri uri = originUri;
            Uri mUri = FrameworksUtil.setManageMode(uri);
            allDownloadFiles = FileUtil.queryDocument(mContext, mUri == null ? uri : mUri,
                    showHidden, mCancellationSignal);
        }
        return allDownloadFiles;
    }

    @Override
    protected void onPostExecute(ArrayList<OPFile> files) {
        FileCacheManager.getInstance().notifyEnd(
                mManagerRoot ? FileCategory.DownDoc : FileCategory.Down);
        // The list is stored in the cache before the listener runs, so the listener can read the
        // cache.
        FileCacheManager.getInstance().setFilesByType(
                mManagerRoot ? FileCategory.DownDoc : FileCategory.Down, files);
        if (null != mListener) {
            // The listener gets Down in both modes, with a null path and hasData true even when
            // the list is empty.
            mListener.onLoaded(FileCategory.Down, files, null, true);
        }
    }

    /**
     * Returns visible regular files found at any depth below path; a missing or unreadable
     * directory gives an empty list, e.g. Download/a.apk, Download/sub/b.zip and Download/.x yield
     * a.apk and b.zip.
     */
    private ArrayList<OPFile> listFilesByDir(String path) {
        ArrayList<OPFile> tempFiles = new ArrayList<OPFile>();
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            return tempFiles;
        }

        File[] files = dirFile.listFiles();
        if (files == null) {
            return tempFiles;
        }

        for (File file : files) {
            if (mCancellationSignal.isCanceled()) {
                return tempFiles;
            }

            // Anything that is not a visible directory outside the cache prefixes lands here; of
            // those only visible regular files are kept, so excluded directories are skipped.
            if (file.isHidden() || !file.isDirectory()
                    || file.getAbsolutePath().startsWith(DownloadPathProvider.sUncludeDir1)
                    || file.getAbsolutePath().startsWith(DownloadPathProvider.sUncludeDir2)) {
                if (file.isHidden() || !file.isFile()) {
                    continue;
                }

                tempFiles.add(new OPFile(file.getAbsolutePath(), file.getName(), file.length(), file
                        .lastModified()));
                continue;
            }

            // Recurses on the same signal, so a cancel stops every level and each returns what it
            // has so far.
            tempFiles.addAll(listFilesByDir(file.getAbsolutePath()));

        }
        return tempFiles;
    }
}
