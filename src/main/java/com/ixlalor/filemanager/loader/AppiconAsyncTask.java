/*
 * Produces an icon bitmap in the background for either an app-related folder or a single file,
 * caches it under the file URI and posts it to the view. The mIsFile flag picks both the lookup
 * path and whether the result gets rounded corners, and the cancellation signal is passed down
 * into both lookups.
 */
package com.ixlalor.filemanager.loader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.ixlalor.filemanager.cache.ImageCache;
import com.ixlalor.filemanager.scan.AppTagHelper;
import com.ixlalor.filemanager.utils.FileIconUtil;
import com.ixlalor.filemanager.utils.MediaStorageUtil;

import java.io.File;

public class AppiconAsyncTask extends BaseAsyncTask {
	private final ImageView mIconThumb;
	private final String mPath;
	private final boolean mIsFile;

	public AppiconAsyncTask(String path, ImageView imageview, boolean isfile) {
		mIconThumb = imageview;
		mPath = path;
		mIsFile = isfile;
	}

	@Override
	protected Bitmap doInBackground(Uri... params) {
		if (mSignal.isCanceled()) {
			return null;
		}

		Uri uri = Uri.fromFile(new File(mPath));
		Bitmap bitmap = null;
		// For folders, the path is first mapped through MediaStorageUtil.getFolderPath and
		// AppTagHelper supplies the icon for that folder.
		if (!mIsFile) {
			String folderPath = MediaStorageUtil.getFolderPath(
					mIconThumb.getContext(), mPath);
			bitmap = AppTagHelper.getAppIcon(mIconThumb.getContext(),
					folderPath,mSignal);
		} else {
			String appPath = Uri.decode(uri.toString().substring(
					"file:///".length()));
			bitmap = FileIconUtil.getAppIcon(mIconThumb.getContext(), appPath,mSignal);
		}

		if (bitmap != null) {
			ImageCache.getInstance().addBitmap(uri, bitmap);
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Only a result for the view's current request is shown; stale or null results are
		// ignored.
		if (mIconThumb.getTag() == this && result != null) {
			mIconThumb.setTag(null);
			// File icons get an 8-pixel corner radius, while folder icons are shown unchanged.
			if (mIsFile) {
				mIconThumb.setImageBitmap(FileIconUtil.getRoundedCornerBitmap(
						result, 8));
			} else {
				mIconThumb.setImageBitmap(result);
			}
		}
	}
}
