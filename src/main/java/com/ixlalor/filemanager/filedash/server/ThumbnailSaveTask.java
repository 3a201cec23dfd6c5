/*
 * Renders a PNG thumbnail for every directory listed in DirectoryCache and writes each into the
 * "cache" folder under StorageUtil.dashDir, on the AsyncTask background thread. For each path,
 * doInBackground prefers a bitmap already held in BitmapCache. Failing that, it asks the document
 * provider through loadThumbnail, and as a last resort it draws a BadgeDrawable icon through
 * drawableToBitmap. saveBitmap then writes the result. One CancellationSignal is shared by the
 * loop, the provider request and cancelTask, and it is checked between the steps of each pass.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.ContentProviderClient;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;

import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.filemanager.selection.DirectoryCache;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.view.BadgeDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ThumbnailSaveTask extends AsyncTask<Void, Void, Void> {
    private final CancellationSignal cancelSignal;
    private final Context context;
    private final Point thumbnailSize;

    @Override
    protected Void doInBackground(Void... params) {
        Bitmap bitmap;
        // The web asset copy runs once before the loop and is not checked against the cancel
        // signal.
        new AssetCopier(this.context).copyWebAssets();
        for (File file : DirectoryCache.getInstance().getDirectories()) {
            // The signal is checked at the top of each pass and again before each costly step, so
            // a cancel stops the loop between files.
            if (this.cancelSignal.isCanceled()) {
                break;
            }
            String absolutePath = file.getAbsolutePath();
            // Type and icon are worked out up front, but they are only used by the badge fallback
            // when no real thumbnail is found.
            String documentType = FileThumbnails.getDocumentType(absolutePath);
            int fileIcon = FileThumbnails.getFileIcon(absolutePath);
            Uri buildDocumentUri = StorageUtils.buildDocumentUri(this.context, absolutePath);
            Bitmap cached = BitmapCache.getInstance().get(buildDocumentUri);
            // When cancelled here, the cached bitmap is taken without scaling; the save check
            // below then skips it anyway.
            if (this.cancelSignal.isCanceled()) {
                bitmap = cached;
            } else if (cached != null) {
                bitmap = FileThumbnails.scaleToThumbnail(cached, 8.0f);
            } else {
                bitmap = loadThumbnail(absolutePath, buildDocumentUri, this.context);
            }
            if (bitmap == null && !this.cancelSignal.isCanceled()) {
                // The fallback badge is drawn at the full thumbnail size, so every pass that is
                // not cancelled ends with a bitmap to save.
                bitmap = drawableToBitmap(new BadgeDrawable(this.context.getResources(), fileIcon, false, documentType));
            }
            if (bitmap != null && !this.cancelSignal.isCanceled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                // The file name is the decimal hashCode of the absolute path, which can be
                // negative; a hash of -12345 gives "-12345.png".
                sb.append(absolutePath.hashCode());
                saveBitmap(bitmap, sb.toString());
            }
        }
        return null;
    }

    /**
     * size holds the thumbnail width in x and height in y; it sizes both the badge bitmap and the
     * resize of large provider bitmaps.
     */
    public ThumbnailSaveTask(Context context, Point size) {
        this.context = context;
        this.cancelSignal = new CancellationSignal();
        this.thumbnailSize = size;
    }

    /**
     * Rasterizes the drawable by stretching its bounds over a new ARGB_8888 bitmap of exactly
     * thumbnailSize.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(this.thumbnailSize.x, this.thumbnailSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, this.thumbnailSize.x, this.thumbnailSize.y);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns true when the file is written or already exists, and false when the stream cannot be
     * opened or compression fails; the parent folder is created on demand.
     */
    private boolean saveBitmap(Bitmap bitmap, String name) {
        String nameTest = StorageUtil.dashDir + "cache/" + name + ".png";
        File cacheFile = new File(nameTest);
        if (!cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs();
        }
        // An existing file is left untouched and counts as success, so a thumbnail written once is
        // not replaced on later runs.
        if (cacheFile.exists()) {
            return true;
        }
        try {
            OutputStream os = new FileOutputStream(nameTest);
            try {
                // The PNG format is lossless and the Bitmap API ignores the quality argument for
                // it. A failed compress removes the partial file and returns false.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    os.close();
                    return true;
                }
                os.close();
                cacheFile.delete();
                return false;
            } catch (Throwable error) {
                try {
                    os.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                cacheFile.delete();
                throw error;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks the provider that owns the document's authority for a thumbnail at thumbnailSize,
     * passing the shared cancel signal so the request can be aborted. Returns null when the
     * provider gives nothing or the task was cancelled.
     */
    private Bitmap loadThumbnail(String presentPath, Uri documentUri, Context context) {
        ContentProviderClient unstableProvider = null;
        // On failure the last bitmap produced so far is returned.
        Bitmap thumbnail = null;
        try {
            unstableProvider = StorageUtils.acquireProviderClient(context.getContentResolver(), documentUri.getAuthority());
            Bitmap ret = HiddenApiCompat.getDocumentThumbnail(unstableProvider, documentUri, this.thumbnailSize, this.cancelSignal);
            thumbnail = ret;
            if (ret == null || this.cancelSignal.isCanceled()) {
                if (unstableProvider != null) {
                    unstableProvider.close();
                }
                return null;
            }
            // Bitmaps over 1 MiB are first resized to exactly thumbnailSize. At 4 bytes per pixel,
            // 1024x1024 needs 4,194,304 bytes and is resized, while 512x512 needs exactly
            // 1,048,576 and is not.
            if (ret.getAllocationByteCount() > 1048576) {
                ret = Bitmap.createScaledBitmap(ret, this.thumbnailSize.x, this.thumbnailSize.y, true);
                thumbnail = ret;
            }
            thumbnail = FileThumbnails.scaleToThumbnail(ret, 8.0f);
            if (unstableProvider != null) {
                unstableProvider.close();
            }
            return thumbnail;
        } catch (Exception e) {
            Logger.logInfo("SaveBitmapTask createBitmap e = " + e);
            if (unstableProvider != null) {
                unstableProvider.close();
            }
            return thumbnail;
        } catch (Throwable throwable) {
            if (unstableProvider != null) {
                unstableProvider.close();
            }
            throw throwable;
        }
    }

    /**
     * Sets the shared signal, which the loop and the provider call observe, then cancels the
     * AsyncTask with interruption so onCancelled runs instead of onPostExecute.
     */
    public void cancelTask() {
        this.cancelSignal.cancel();
        cancel(true);
    }
}
