/*
 * Builds small thumbnails for file items and returns them as PNG bytes. For videos it uses the
 * media store's thumbnail, rotated if needed. For audio it uses the embedded cover art. For other
 * files it decodes the file directly on Q and later when a path exists, or asks the document
 * provider for a thumbnail. Every non-null bitmap is scaled and cropped toward 120×120 before
 * bitmapToPngBytes encodes it. Failures end in null rather than an exception, except a Throwable
 * that is not an Exception in the audio branch, which is rethrown after release.
 */
package com.ixlalor.filemanager.util;

import app.clean.ui.ThumbnailTask;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;

import com.ixlalor.filemanager.item.FileItem;

import java.io.ByteArrayOutputStream;

public class ThumbnailUtils2 {
    public ThumbnailUtils2() {
    }

    /**
     * Sample factor for a 96-pixel target. It is 1 when both sides reach 96; otherwise it is the
     * floor of 96 divided by the nonzero side or sides, using the smaller result. Example: 48×32
     * gives min(floor(96/32)=3, floor(96/48)=2) = 2; width 200 with height 0 gives floor(0.48) =
     * 0.
     */
    public static int computeSampleSize(int width, int height) {
        int sampleSize = 1;
        if (96 <= height && 96 <= width) {
            sampleSize = 1;
        } else if (height == 0) {
            sampleSize = (int) Math.floor((float) 96 / (float) width);
        } else if (width == 0) {
            sampleSize = (int) Math.floor((float) 96 / (float) height);
        } else {
            sampleSize = Math.min((int) Math.floor((float) 96 / (float) height), (int) Math.floor((float) 96 / (float) width));
        }

        return sampleSize;
    }

    /**
     * Decodes the item's stored thumbnail bytes and rotates them by the image's rotation with
     * filtering; an empty byte array yields null.
     */
    public static Bitmap decodeRotatedBitmap(FileItem fileItem) {
        Bitmap bitmap = null;
        int imageRotation = FileThumbnails.getImageRotation(fileItem.path);
        byte[] thumbnail = fileItem.thumbnail;
        if (thumbnail.length != 0) {
            Bitmap decoded = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            Matrix matrix = new Matrix();
            matrix.postRotate((float) imageRotation);
            bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        }
        return bitmap;
    }

    public static byte[] getThumbnailBytes(Context context, FileItem fileItem, CancellationSignal cancellationSignal) {
        Bitmap result = null;
        boolean isVideo = FileThumbnails.isVideo(fileItem.path);
        boolean isAudio = FileThumbnails.isAudio(fileItem.path);
        ContentResolver contentResolver = context.getContentResolver();
        if (isVideo) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // These settings leave inJustDecodeBounds false and inSampleSize 1
                // (computeSampleSize(120, 120)), so the thumbnail is fully decoded.
                options.inJustDecodeBounds = true;
                options.inSampleSize = computeSampleSize(120, 120);
                options.inJustDecodeBounds = false;
                // Kind 1 is MediaStore's mini thumbnail kind; a null result returns null at once
                // instead of encoding.
                result = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, fileItem.mediaId, 1, options);
                if (result == null) {
                    return null;
                }
                Matrix matrix;
                int imageRotation = FileThumbnails.getImageRotation(fileItem.path);
                if (imageRotation > 0) {
                    matrix = new Matrix();
                    matrix.setRotate((float) imageRotation);
                    Bitmap bitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                    // The unrotated bitmap is recycled only after a rotated copy exists.
                    if (bitmap != null) {
                        result.recycle();
                        result = bitmap;
                    }
                }
            } catch (Exception e) {
            }
        } else if (isAudio) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(fileItem.path);
                byte[] embeddedPicture = mediaMetadataRetriever.getEmbeddedPicture();
                result = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                if (result != null) {
                    result = FileThumbnails.scaleAndCropBitmap(result, 120.0f, 120.0f);
                }
                // The retriever is released on the normal path and in each failure path; release
                // errors are ignored.
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e2) {
                }
            } catch (Exception e3) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e4) {
                }
            } catch (Throwable throwable) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e5) {
                }
                // Throwables that are not Exceptions propagate after release; Exceptions, such as
                // a missing embedded picture, fall through with a null result.
                throw throwable;
            }
        } else {
            Uri uri;
            ContentProviderClient acquireProviderClient = null;
            // Items known to the media store use its files Uri; others get a document Uri built
            // from the path.
            if (fileItem.mediaId != -1) {
                uri = MediaStore.Files.getContentUri("external", fileItem.mediaId);
            } else {
                uri = StorageUtils.buildDocumentUri(context, fileItem.path);
            }
            try {
                // On Q and later, an item with a path is decoded directly and no provider client
                // is acquired.
                if (SystemUtils.isAndroidQPlus() && fileItem.path != null) {
                    result = ThumbnailTask.decodeSampledBitmap(fileItem.path, new Point(120, 120));
                } else {
                    acquireProviderClient = StorageUtils.acquireProviderClient(contentResolver, uri.getAuthority());
                    result = HiddenApiCompat.getDocumentThumbnail(acquireProviderClient, uri, new Point(120, 120), cancellationSignal);
                }
                // Extremely long and thin images get no thumbnail
                if (result == null || ((result.getWidth() <= 1000 || result.getHeight() >= 50) && (result.getHeight() <= 1000 || result.getWidth() >= 50))) {
                    if (result != null) {
                        result = FileThumbnails.scaleAndCropBitmap(result, 120.0f, 120.0f);
                    }
                    // A bitmap still over 1 MiB after cropping is rescaled to exactly 120×120,
                    // unless the operation was cancelled.
                    if (!(result == null || cancellationSignal.isCanceled() || result.getAllocationByteCount() <= 1048576)) {
                        result = Bitmap.createScaledBitmap(result, 120, 120, true);
                    }
                } else {
                    // Rejects strips wider than 1000 and under 50 high, or the reverse; e.g.
                    // 2000×40 returns null here.
                    return null;
                }
            } catch (Exception e6) {
                e6.printStackTrace();
            } finally {
                // The provider client is closed whether decoding succeeded, failed or returned
                // early.
                if (acquireProviderClient != null) {
                    acquireProviderClient.close();
                }
            }
        }
        return result != null ? ThumbnailUtils2.bitmapToPngBytes(result) : null;
    }

    /**
     * Encodes the bitmap as PNG into memory and returns the bytes.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
