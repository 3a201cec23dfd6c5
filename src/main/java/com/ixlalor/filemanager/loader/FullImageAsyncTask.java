/*
 * Decodes an image file in two passes, first reading its bounds and then subsampling toward a
 * list-icon size taken from resources. It rotates the result by the file's recorded orientation,
 * caches it under the file URI and shows it if the view's tag still names this task. The static
 * getOneDrawable exposes the same decode to callers outside a task.
 */
package com.ixlalor.filemanager.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.CancellationSignal;
import android.widget.ImageView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.ImageCache;
import com.ixlalor.filemanager.utils.FileIconUtil;

import java.io.File;

public class FullImageAsyncTask extends BaseAsyncTask {

    private final ImageView mIconThumb;
    private final String mPath;
    /**
     * Target size shared by every instance, read from resources on the first decode; 0 means not
     * read yet.
     */
    private static int sViewWidth = 0;
    private static int sViewHeight = 0;
    private Context mContext;

    public FullImageAsyncTask(String path, ImageView imageview) {
        mIconThumb = imageview;
        mPath = path;
        mContext = mIconThumb.getContext();
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        if (mSignal.isCanceled()) {
            return null;
        }

        Bitmap bitmap = null;
        bitmap = getOneDrawable(mContext, mPath, mSignal);
        if (bitmap != null) {
            Uri uri = Uri.fromFile(new File(mPath));
            ImageCache.getInstance().addBitmap(uri, bitmap);
        }
        return bitmap;
    }

    public static Bitmap getOneDrawable(Context context, String path, CancellationSignal signal) {
        Bitmap bitmap = decodeBitmapForFile(context, path, signal);
        return bitmap;
    }

    private static Bitmap decodeBitmapForFile(Context context, String path,
            CancellationSignal signal) {

        // Width and height are always set together, so checking the width alone is enough.
        if (sViewWidth == 0) {
            sViewWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.list_picture_oneicon_width);
            sViewHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.list_picture_oneicon_height);
        }

        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        mOptions.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        // The signal is checked before each costly step, so cancelling returns null without
        // decoding further.
        if (!signal.isCanceled()) {
            BitmapFactory.decodeFile(path, mOptions);
            if (!signal.isCanceled()) {
                mOptions.inSampleSize = computeScale(mOptions, sViewWidth,
                        sViewHeight);
                if (!signal.isCanceled()) {
                    // BitmapFactory rounds inSampleSize down to a power of two, so a computed
                    // scale of 30 decodes at 1/16 size.
                    mOptions.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(path, mOptions);
                    int rotate = FileIconUtil.queryRotate(path);
                    // Only positive rotations are applied; 0 leaves the decoded bitmap as is.
                    if (bitmap != null && rotate > 0) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(rotate);
                        // After the full decode outWidth and outHeight hold the subsampled size,
                        // so this covers the whole bitmap; the original is recycled only once a
                        // replacement exists.
                        Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, mOptions.outWidth,
                                mOptions.outHeight, matrix, true);
                        if (temp != null) {
                            bitmap.recycle();
                            bitmap = temp;
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (mIconThumb.getTag() == this && result != null) {
            mIconThumb.setTag(null);
            mIconThumb.setImageBitmap(result);
        }
    }

    /**
     * Picks the smaller of the rounded width and height ratios, e.g. a 4000x3000 image with a
     * 100x100 target gives 40 and 30, so 30. A zero target or an image already within bounds
     * returns 1, so images are never upscaled and division by zero is avoided.
     */
    private static int computeScale(BitmapFactory.Options options, int minWidth, int minHeight) {
        if (minWidth == 0 || minHeight == 0) {
            return 1;
        }

        int scale = 1;
        int w = options.outWidth;
        int h = options.outHeight;

        if (w > minWidth || h > minHeight) {

            int widthScale = Math.round((float) w / minWidth);
            int heightScale = Math.round((float) h / minHeight);
            if (widthScale < heightScale) {
                scale = widthScale;
            } else {
                scale = heightScale;
            }
        }
        return scale;
    }
}
