/*
 * Reads the picture embedded in a media file on a background thread, decodes it into a Bitmap,
 * caches it in BitmapCache under the file's uri and, back on the main thread, shows a scaled
 * thumbnail in the ImageView. The image is only shown if the view still carries this task as its
 * tag.
 */
package com.ixlalor.filemanager.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.filemanager.util.FileThumbnails;

import java.io.File;

public class AlbumArtTask extends CancelableBitmapTask {
    private final ImageView imageView;
    private final String filePath;

    public AlbumArtTask(String path, ImageView imageView) {
        this.imageView = imageView;
        this.filePath = path;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Bitmap result = null;
        // Cancellation is checked only here, before any work; a cancel that arrives later does not
        // stop the retrieval or the decode.
        if (this.cancellationSignal.isCanceled()) {
            return null;
        }
        Uri uri = Uri.fromFile(new File(this.filePath));
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(this.filePath);
            byte[] rawArt = mmr.getEmbeddedPicture();
            if (rawArt != null) {
                // A file with no embedded picture returns null here, so result stays null and
                // nothing is cached or shown.
                result = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
            }
            try {
                mmr.release();
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            // Any exception from setDataSource, getEmbeddedPicture or decoding is swallowed after
            // releasing the retriever, so the task quietly returns whatever result holds, normally
            // null.
            try {
                mmr.release();
            } catch (Exception e3) {
            }
        } catch (Throwable throwable) {
            // Errors, which the Exception branch cannot catch, still release the retriever before
            // being rethrown.
            try {
                mmr.release();
            } catch (Exception e4) {
            }
            throw throwable;
        }
        if (result != null) {
            BitmapCache.getInstance().put(uri, result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A recycled view may have been handed to a newer task while this one ran; identity
        // comparison lets only the task still set as the tag draw, and the tag is then cleared.
        if (this.imageView.getTag() == this && result != null) {
            this.imageView.setTag(null);
            this.imageView.setImageBitmap(FileThumbnails.scaleToThumbnail(result, 8.0f));
        }
    }
}
