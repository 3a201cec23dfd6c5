package com.ixlalor.filemanager.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.task.QueryInfo;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads one category of the older lists from the media store into OPFiles. A plain load keeps the
 * files that exist and stores the list in FileCacheManager; a search (search set, path holding the
 * words) keeps the rows whose name contains them (the path match of the query only narrows the
 * rows) and leaves the cache alone.
 */
public class LoadFileTask extends AsyncTask<Void, Void, ArrayList<OPFile>> {

    private final CancellationSignal mSignal = new CancellationSignal();
    private final QueryInfo mInfo;
    private final Context mContext;
    private final LoadFileListener mListener;
    private final FileCategory mType;
    private final String mPath;
    private final boolean mSearch;
    private volatile boolean mFailed;

    public LoadFileTask(QueryInfo info, Context context, LoadFileListener listener, FileCategory type,
                        String path, boolean search) {
        mInfo = info;
        mContext = context;
        mListener = listener;
        mType = type;
        mPath = path;
        mSearch = search;
    }

    @Override
    protected void onPreExecute() {
        if (!mSearch) {
            FileCacheManager.getInstance().notifyStart(mType);
        }
    }

    @Override
    protected ArrayList<OPFile> doInBackground(Void... params) {
        ArrayList<OPFile> files = new ArrayList<OPFile>();
        if (mSearch && TextUtils.isEmpty(mPath)) {
            return files;
        }
        String selection = mInfo.getSelection();
        String[] args = null;
        if (mSearch) {
            selection = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ")
                    + MediaStore.MediaColumns.DATA + " LIKE ?";
            args = new String[]{"%" + mPath + "%"};
        }
        try (Cursor cursor = mContext.getContentResolver().query(mInfo.getUri(), mInfo.getProjection(),
                selection, args, mInfo.getSortOrder(), mSignal)) {
            while (cursor != null && cursor.moveToNext() && !mSignal.isCanceled()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                File file = path == null ? null : new File(path);
                if (file == null || !file.exists()) {
                    continue;
                }
                if (mSearch && !file.getName().toLowerCase().contains(mPath.toLowerCase())) {
                    continue;
                }
                OPFile item = new OPFile(path, file.getName(), file.length(), file.lastModified());
                item.mFileId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                int bucket = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                if (bucket >= 0) {
                    item.mBucketId = cursor.getLong(bucket);
                    item.mBucketName = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                }
                files.add(item);
            }
        } catch (RuntimeException e) {
            // A failed or cancelled query gives the rows read so far, marked as incomplete.
            mFailed = true;
        }
        if (mSignal.isCanceled()) {
            mFailed = true;
        }
        return files;
    }

    @Override
    protected void onPostExecute(ArrayList<OPFile> files) {
        if (!mSearch) {
            FileCacheManager.getInstance().notifyEnd(mType);
            // A failed load keeps the earlier list; its rows are stored only when there is none.
            if (!mFailed || FileCacheManager.getInstance().getFilesByType(mType) == null) {
                FileCacheManager.getInstance().setFilesByType(mType, files);
            }
        }
        if (mListener != null) {
            mListener.onLoaded(mType, files, mPath, !mFailed && !files.isEmpty());
        }
    }

    public void cancelExcute() {
        mSignal.cancel();
    }
}
