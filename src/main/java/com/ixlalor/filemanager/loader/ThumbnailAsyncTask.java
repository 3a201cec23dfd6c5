package com.ixlalor.filemanager.loader;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.Size;
import android.widget.ImageView;

import com.ixlalor.filemanager.cache.ImageCache;
import com.ixlalor.filemanager.utils.FileIconUtil;


import java.io.IOException;

/**
 * Loads the thumbnail of a uri (a photo, a video, a document; the path is the file's) at the given size, caches it under
 * the uri and shows it in the view if the view still waits for this task. Photos are shown as
 * they are, other thumbnails with rounded corners.
 */
public class ThumbnailAsyncTask extends BaseAsyncTask {

    private final Uri uri;

    private final ImageView imageView;

    private final Point size;

    private final boolean photo;

    public ThumbnailAsyncTask(Uri uri, String path, ImageView imageView, Point size, boolean photo) {
        this.uri = uri;
        this.imageView = imageView;
        this.size = size;
        this.photo = photo;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        if (mSignal.isCanceled()) {
            return null;
        }
        ContentResolver resolver = imageView.getContext().getContentResolver();
        Bitmap bitmap;
        try {
            bitmap = resolver.loadThumbnail(uri, new Size(size.x, size.y), mSignal);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (bitmap != null) {
            ImageCache.getInstance().addBitmap(uri, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (imageView.getTag() == this && result != null) {
            imageView.setTag(null);
            imageView.setImageBitmap(photo ? result : FileIconUtil.getRoundedCornerBitmap(result, 8));
        }
    }
}
