/*
 * Loads the picture embedded in a media file on a background thread, caches it under the file's
 * URI and shows it with rounded corners. The view is updated only if its tag still points at this
 * task, so a recycled view keeps the image from its newest request.
 */
package com.ixlalor.filemanager.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import com.ixlalor.filemanager.cache.ImageCache;
import com.ixlalor.filemanager.utils.FileIconUtil;

import java.io.File;

public class AlbumArtAsyncTask extends BaseAsyncTask {

	private final ImageView mIconThumb;
	private final String mPath;

	public AlbumArtAsyncTask(String path, ImageView imageview) {
		mIconThumb = imageview;
		mPath = path;
	}

	@Override
	protected Bitmap doInBackground(Uri... params) {
		// The shared signal is checked only once, here; the extraction below runs to completion
		// once started.
		if (mSignal.isCanceled()) {
			return null;
		}

		Bitmap bitmap = null;
		Uri uri = Uri.fromFile(new File(mPath));

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		// When the file has no embedded picture, getEmbeddedPicture returns null and reading
		// data.length throws; the catch absorbs that and bitmap stays null, so nothing is cached.
		try {
			retriever.setDataSource(mPath);
			byte[] data = retriever.getEmbeddedPicture();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			// release is wrapped separately so a failure while freeing the retriever cannot escape
			// the task.
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}

		if (bitmap != null) {
			ImageCache.getInstance().addBitmap(uri, bitmap);
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// The tag check drops results from tasks superseded by a newer request on the same view;
		// clearing the tag marks the request done.
		if (mIconThumb.getTag() == this && result != null) {
			mIconThumb.setTag(null);
			mIconThumb.setImageBitmap(FileIconUtil.getRoundedCornerBitmap(
					result, 8));
		}
	}
}
