/*
 * Runs media-store queries for one file category, keeping at most one LoadFileTask alive. Each
 * startLoad cancels the previous task, builds the query (URI, selection, projection and
 * newest-first sort) and runs it on the shared thread pool.
 */
package com.ixlalor.filemanager.loader;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixlalor.filemanager.task.QueryInfo;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;

public class LoadBase {

	private final FileCategory mType;
	private final Context mContext;
	private LoadFileTask mTask;

	public LoadBase(Context context, FileCategory type) {
		mContext = context;
		mType = type;
	}

	private QueryInfo createLoaderInfo() {
		Uri uri = getUri();
		String selection = getSelection();
		// Newest files first; only the Picture category swaps in the image projection.
		String sortOrder = "date_modified DESC ";
		String[] projection = QueryConstant.FILE_PROJECTION;

		if (mType == FileCategory.Picture) {
			projection = QueryConstant.IMAGE_PROJECTION;
		}

		return new QueryInfo(uri, projection, selection, sortOrder);
	}

	public void startLoad(LoadFileListener listener, String path,
			boolean managerRoot) {
		// The earlier task is cancelled first, and a cancelled AsyncTask skips onPostExecute, so
		// an older load cannot deliver results after a newer one starts.
		cancelLoad();
		mTask = new LoadFileTask(createLoaderInfo(), mContext, listener, mType,
				path, managerRoot);

		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Safe to call repeatedly; both the AsyncTask and the task's own cancellation are triggered
	 * before the reference is dropped.
	 */
	public void cancelLoad() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask.cancelExcute();
			mTask = null;
		}
	}

	public Uri getUri() {
		return FileCategoryUtil.getUriByType(mType);
	}

	public String getSelection() {
		return FileCategoryUtil.getSelectionByType(mType);
	}
}
