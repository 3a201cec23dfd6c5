/*
 * Builds small PNG thumbnails as byte arrays and picks the source by file type. Videos use
 * MediaStore video thumbnails and audio files use their embedded cover art. Every other file uses
 * the documents provider through FrameworksUtil.getDocumentThumbnail. Audio art and provider
 * thumbnails are zoomed to THUMBNAIL_SIZE, while video and provider results are rotated by the
 * angle from FileIconUtil.queryRotate. Any bitmap is encoded by bitmap2Bytes, failures yield null,
 * and bytes2Bimap decodes such bytes back.
 */
package com.ixlalor.filemanager.utils;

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

import com.ixlalor.filemanager.model.OPFile;

import java.io.ByteArrayOutputStream;

public class ImageUtil {
    /**
     * 1 MiB in bytes (1024 × 1024); provider thumbnails whose allocation exceeds it are rescaled.
     */
    public static final long FILE_SIZE_1MB = 1048576;
    /**
     * Edge length in pixels of the square every thumbnail path works toward.
     */
    private static final int THUMBNAIL_SIZE = 120;

    public static byte[] getThumbnailByte(Context context, OPFile file, CancellationSignal signal) {
        boolean isVideo = FileIconUtil.isVideo(file.mPath);
        boolean isAudio = FileIconUtil.isAudio(file.mPath);
        ContentResolver cr = context.getContentResolver();
        Bitmap bitmap = null;
        Uri documentUri;
        ContentProviderClient client = null;
        if (isVideo) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With THUMBNAIL_SIZE 120 the fixed 96 source in calculateInSampleSize is not
                // larger than the request, so the sample size is 1 and nothing is subsampled.
                options.inSampleSize = calculateInSampleSize(THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                options.inJustDecodeBounds = false;
                // Kind 1 is MediaStore's MINI_KIND thumbnail for the media row mFileId.
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, file.mFileId, 1, options);
                int rotation = FileIconUtil.queryRotate(file.mPath);
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate((float) rotation);
                    // The rotated copy is a new bitmap; the original is recycled only once that
                    // copy exists.
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (bitmap2 != null) {
                        bitmap.recycle();
                        bitmap = bitmap2;
                    }
                }
            } catch (Exception e) {
            }
        } else if (isAudio) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.mPath);
                // getEmbeddedPicture returns null for a file without cover art, so the length read
                // throws and the catch leaves bitmap null.
                byte[] data = retriever.getEmbeddedPicture();
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    bitmap = FileIconUtil.zoomBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                }
                // The retriever is released on every exit: after success, after an Exception, and
                // before rethrowing any other Throwable.
                try {
                    retriever.release();
                } catch (Exception e2) {
                }
            } catch (Exception e3) {
                try {
                    retriever.release();
                } catch (Exception e5) {
                }
            } catch (Throwable throwable) {
                try {
                    retriever.release();
                } catch (Exception e4) {
                }
                throw throwable;
            }
        } else {
            // Files known to MediaStore (id other than -1) are addressed by their external files
            // content Uri; others get a documents Uri built from their path.
            if (file.mFileId != -1) {
                documentUri = MediaStore.Files.getContentUri("external", file.mFileId);
            } else {
                documentUri = DocumentProviderUtil.getDocumentUriBypath(context, file.mPath);
            }
            try {
                // The finally block releases the client whether the thumbnail call succeeds,
                // throws, or one of the early returns below is taken.
                client = DocumentProviderUtil.acquireProviderOrThrow(cr, documentUri.getAuthority());
                bitmap = FrameworksUtil.getDocumentThumbnail(client, documentUri, new Point(THUMBNAIL_SIZE, THUMBNAIL_SIZE), signal);
                int bitW = bitmap.getWidth();
                int bitH = bitmap.getHeight();
                // Skip extremely long and thin images
                if (!(bitW <= 1000 || bitH >= 50)) {
                    // Example: a 1200×40 result is wider than 1000 and shorter than 50, so no
                    // thumbnail is produced, while 1200×60 passes.
                    return null;
                } else if (!(bitH <= 1000 || bitW >= 50)) {
                    // Same test with the axes swapped, e.g. 40×1200.
                    return null;
                } else {
                    if (bitmap != null) {
                        bitmap = FileIconUtil.zoomBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                    }
                    // After zooming, a bitmap still over 1 MiB of allocation is rescaled to
                    // exactly 120×120 unless the request was cancelled.
                    if (!(bitmap == null || signal.isCanceled() || (long) bitmap.getAllocationByteCount() <= FILE_SIZE_1MB)) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
                    }
                    int rotation = FileIconUtil.queryRotate(file.mPath);
                    if (rotation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate((float) rotation);
                        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE, matrix, true);
                        if (bitmap2 != null) {
                            bitmap.recycle();
                            bitmap = bitmap2;
                        }
                    }
                }
            } catch (Exception e7) {
            } finally {
                if (client != null) {
                    client.release();
                }
            }
        }
        if (bitmap == null) {
            return null;
        }
        return bitmap2Bytes(bitmap);
    }

    // Sample size computed against a fixed 96px source size
    public static int calculateInSampleSize(int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int originalSize = 96;
        // Only a request side under 96 lowers the sample size. For example, 40×30 gives
        // min(floor(96/30)=3, floor(96/40)=2) = 2, and a zero side falls back to the other side's
        // ratio.
        if (originalSize > reqHeight || originalSize > reqWidth) {
            if (reqHeight == 0) {
                inSampleSize = (int) Math.floor((float) originalSize / reqWidth);
            } else if (reqWidth == 0) {
                inSampleSize = (int) Math.floor((float) originalSize / reqHeight);
            } else {
                int inSampleSizeH = (int) Math.floor((float) originalSize / reqHeight);
                inSampleSize = Math.min(inSampleSizeH, (int) Math.floor((float) originalSize / reqWidth));
            }
        }
        return inSampleSize;
    }

    /**
     * Expects a non-null array; an empty one returns null without decoding.
     */
    public static Bitmap bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return null;
    }

    /**
     * Encodes losslessly as PNG, which ignores the quality value of 100.
     */
    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
