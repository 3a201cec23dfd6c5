/*
 * Background task that copies web assets and then writes one rounded PNG thumbnail per file in
 * HttpSendFilesCache into a cache folder under DASH_DIR. For each file it first tries the
 * ImageCache bitmap, then a thumbnail from the document provider, then a default icon drawn at
 * mThumbSize. Each file's cache name is the hash code of its path, and a file that already exists
 * is kept. cancelExcutor sets a shared CancellationSignal, which is checked between steps and
 * passed into the provider thumbnail fetch.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.ContentProviderClient;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;

import com.ixlalor.filemanager.cache.HttpSendFilesCache;
import com.ixlalor.filemanager.cache.ImageCache;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.FileIconUtil;
import com.ixlalor.filemanager.utils.FrameworksUtil;
import com.ixlalor.filemanager.utils.MediaStorageUtil;
import com.ixlalor.filemanager.view.DefaultDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveBitmapTask extends AsyncTask<Void, Void, Void> {
    /**
     * 1048576 bytes, which is 1 MiB; a provider thumbnail allocating more than this is downscaled.
     */
    private static final int BITMAP_SIZE_1MB = 1048576;

    private final Context mContext;
    /**
     * Checked between the steps for each file and handed to the thumbnail fetch so that a running
     * request can also stop.
     */
    private final CancellationSignal mSignal;
    private final Point mThumbSize;

    public SaveBitmapTask(Context context, Point thumbSize) {
        mContext = context;
        mSignal = new CancellationSignal();
        mThumbSize = thumbSize;
    }

    /**
     * The loop checks only mSignal, so setting it is what stops the work; cancel(true) also marks
     * the AsyncTask itself as cancelled.
     */
    public void cancelExcutor() {
        mSignal.cancel();
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on every execution, before any thumbnail work.
        new AssetCopier(mContext).copyWebAssets();
        for (File file : HttpSendFilesCache.getInstance().getFiles()) {
            if (mSignal.isCanceled()) {
                break;
            }
            String path = file.getAbsolutePath();
            String text = FileIconUtil.getText(path);
            int iconId = FileIconUtil.getFileIconByPath(path);
            Uri uri = DocumentProviderUtil.getDocumentUriBypath(mContext, path);

            Bitmap bit = ImageCache.getInstance().getBitmap(uri);
            // Once cancelled, no fallback is tried and nothing is saved for this file.
            if (!mSignal.isCanceled()) {
                if (bit != null) {
                    bit = FileIconUtil.getRoundedCornerBitmap(bit,
                            8.0f);
                } else {
                    bit = createBitmap(path, uri, mContext);
                }
            }

            if (bit == null && !mSignal.isCanceled()) {
                Drawable dr = new DefaultDrawable(mContext.getResources(), iconId, false, text);
                bit = drawableToBitamp(dr);
            }

            if (bit != null && !mSignal.isCanceled()) {
                // The same path always maps to the same file name; when two paths have equal hash
                // codes, the first file written stays because existing files are not overwritten.
                saveBitmap2file(bit, "" + path.hashCode());
            }
        }
        return null;
    }

    private boolean saveBitmap2file(Bitmap bmp, String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        int quality = 100;
        OutputStream stream = null;
        boolean result = false;
        String cachefile = MediaStorageUtil.DASH_DIR + "cache/" + filename
                + ".png";
        File file = new File(cachefile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // An existing file counts as success without writing, so each name is produced only once
        // until its file is removed.
        if (file.exists()) {
            result = true;
        } else {
            try {
                stream = new FileOutputStream(cachefile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            result = bmp.compress(format, quality, stream);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Deleting a failed write keeps the exists check from later treating a partial file as
            // a finished thumbnail.
            if (!result) {
                file.delete();
            }
        }
        return result;
    }

    private Bitmap drawableToBitamp(Drawable drawable) {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // The output always matches mThumbSize, whatever the drawable's own size.
        Bitmap bitmap = Bitmap.createBitmap(mThumbSize.x, mThumbSize.y, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, mThumbSize.x, mThumbSize.y);
        drawable.draw(canvas);
        return bitmap;
    }

    private Bitmap createBitmap(String path, Uri uri, Context context) {
        ContentProviderClient client = null;
        Bitmap bit = null;
        try {
            client = DocumentProviderUtil.acquireProviderOrThrow(context.getContentResolver(),
                    uri.getAuthority());
            bit = FrameworksUtil.getDocumentThumbnail(client, uri, mThumbSize, mSignal);
            if (bit != null && !mSignal.isCanceled()) {
                // Only bitmaps above 1 MiB are scaled, and they are scaled to exactly mThumbSize
                // without keeping the aspect ratio.
                if (bit.getAllocationByteCount() > BITMAP_SIZE_1MB) {
                    bit = Bitmap.createScaledBitmap(bit, mThumbSize.x, mThumbSize.y, true);
                }
            }
            int rotate = FileIconUtil.queryRotate(path);
            // When the file needs rotation, the original is recycled only after the rotated copy
            // exists, and only the rotated copy gets rounded corners.
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);
                Bitmap rotateBitmap = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(),
                        matrix, true);
                if (rotateBitmap != null) {
                    bit.recycle();
                    bit = FileIconUtil.getRoundedCornerBitmap(rotateBitmap,
                            8.0f);
                }
            } else {
                bit = FileIconUtil.getRoundedCornerBitmap(bit, 8.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bit = null;
        } finally {
            // Released in finally so the provider client is freed on both success and failure.
            if (client != null) {
                client.release();
            }
        }
        return bit;
    }
}
