/*
 * Builds a thumbnail for one image file and hands it to an ImageView. doInBackground decodes with
 * a power-of-two sample size, scale-crops to the target Point, shrinks again if the result is
 * still large, applies the file's rotation and stores the result in BitmapCache. onPostExecute
 * sets the bitmap only while the ImageView's tag is this task, so the caller must tag the view
 * with the task before running it.
 */
package app.clean.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.widget.ImageView;

import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;

import java.io.File;

/**
 * 为已知文件解码、缩放并旋转缩略图，结果放入缓存
 */
public class ThumbnailTask extends CancelableBitmapTask {

    private final Uri uri;

    private final File file;

    private final ImageView imageView;

    private final Point size;

    public ThumbnailTask(Uri uri, File file, ImageView imageView, Point size) {
        super();
        this.uri = uri;
        this.file = file;
        this.imageView = imageView;
        this.size = size;
    }

    /**
     * Doubles the sample size while both halved sides stay above the request, so the decoded image
     * stays at least as large as asked. Example: a 4000x3000 image for 200x150 has halves 2000 and
     * 1500. The loop goes 2, 4, 8, 16 and stops when 1500/16=93 is not above 150, giving 16, about
     * 250x187. An image no larger than the request gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String path, Point size) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass fills only outWidth and outHeight without pixels. An undecodable file
        // leaves them at -1, so the sample size stays 1 and the second pass returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, size.x, size.y);

        // Must be cleared, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        // A task canceled before it starts returns null without decoding, so nothing is cached or
        // shown.
        if (cancellationSignal.isCanceled())
            return null;

        Bitmap bmp = decodeSampledBitmap(file.getPath(), size);

        if (null != bmp) {
            bmp = FileThumbnails.scaleAndCropBitmap(bmp, size.x, size.y);
        }

        if (null != bmp) {
            // Only a bitmap still over 1 MiB after cropping, and only while not canceled, is
            // rescaled to exactly size.x by size.y with filtering.
            if (!cancellationSignal.isCanceled() && bmp.getAllocationByteCount() > 1048576) {
                bmp = Bitmap.createScaledBitmap(bmp, size.x, size.y, true);
            }
        }

        int rotate = FileThumbnails.getImageRotation(file.getPath());

        Logger.logErrorText("LoadThumbnailTask / rotate: " + Integer.toString(rotate));

        final Bitmap rTarget = bmp;
        // When a rotated copy is returned, the unrotated source is recycled to free its memory;
        // otherwise the unrotated bitmap is kept.
        if ((rotate > 0) && (rTarget != null)) {
            Matrix mtx = new Matrix();
            mtx.setRotate(rotate);
            bmp = Bitmap.createBitmap(rTarget, 0, 0, rTarget.getWidth(), rTarget.getHeight(), mtx, false);
            if (bmp != null) {
                rTarget.recycle();
            } else {
                bmp = rTarget;
            }
        }

        if (null != bmp) {
            // The cache key is the constructor uri, not the varargs parameters, so lookups must
            // use that same uri.
            BitmapCache.getInstance().put(uri, bmp);
        }

        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The tag check drops the result when the reused view now belongs to another task. The tag
        // is cleared after a successful set, and a null result leaves both the image and the tag
        // unchanged.
        if (imageView.getTag() == this) {
            if (null != result) {
                imageView.setTag(null);
                imageView.setImageBitmap(result);
            }
        }
    }
}
