/*
 * Builds a thumbnail bitmap for a content uri off the main thread and shows it in an image view.
 * doInBackground picks a path from the resolver's MIME type. Videos go through MediaStore video
 * thumbnails, or through a thumbnail built from the file path for one authority. Images are
 * decoded from the file path or by the resolver's loadThumbnail on Android Q and later, and
 * through a provider client before that. The result may be rotated and is put in the shared
 * BitmapCache. onPostExecute sets it on the view only while the view's tag still refers to this
 * task; other MIME types yield null.
 */
package com.ixlalor.filemanager.task;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.widget.ImageView;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.util.ThumbnailUtils2;

/** Loads the thumbnail of a video or image uri in the background and sets it on an image view.
 */
public class ThumbnailTask
  extends CancelableBitmapTask
{
  private final ImageView imageView;
  private final ContentResolver resolver;
  private final Uri uri;
  /**
   * Target size in pixels: x is the width, y the height.
   */
  private final Point size;
  /**
   * May be null; a non-null path enables path-based decoding and rotation lookup.
   */
  private final FileItem fileInfo;
  /**
   * When false, the bitmap is passed through FileThumbnails.scaleToThumbnail with 8.0F before
   * display; when true, it is shown as returned.
   */
  private final boolean roundCorners;

  public ThumbnailTask(Uri uri, FileItem fileItem, ImageView imageView, Point size, boolean roundCorners)
  {
    this.uri = uri;
    this.fileInfo = fileItem;
    this.imageView = imageView;
    this.size = size;
    this.roundCorners = roundCorners;
    // The resolver comes from the view's context, so imageView must be non-null here.
    this.resolver = imageView.getContext().getContentResolver();
  }

  @Override
  protected Bitmap doInBackground(Uri[] uris)
  {
    // A task cancelled before it starts returns null and caches nothing.
    if (this.cancellationSignal.isCanceled())
      return null;
    if (this.uri == null)
      return null;
    boolean isVideo=false;
    boolean isImage=false;
    // A null or unmatched type leaves both flags false, so neither branch runs and null is
    // returned.
    String mimeType = this.resolver.getType(this.uri);
    if(mimeType!=null && mimeType.startsWith("video/"))
      isVideo=true;
    else if(mimeType!=null && mimeType.startsWith("image/"))
      isImage=true;
    Bitmap originalThumb = null;
    // A video uri whose text names either of these providers fails this test and, with isImage
    // false, also skips the image branch; it ends with null.
    if(isVideo && !uri.toString().contains("com.android.externalstorage.documents") && !uri.toString().contains("com.google.android.apps.docs.storage"))
    {
      // These options reach getThumbnail with inJustDecodeBounds false and a sample size that
      // ThumbnailUtils2 computes from the target size.
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      o.inSampleSize = ThumbnailUtils2.computeSampleSize(this.size.x, this.size.y);
      o.inJustDecodeBounds = false;

      if (this.cancellationSignal.isCanceled()) {
        return null;
      }
      // Without an authority, originalThumb stays null in this branch.
      if (this.uri != null && this.uri.getAuthority() != null)
      {
        // For the authority matched here, the thumbnail comes from the file path, not from a media
        // id, so it needs fileInfo.path.
        if( this.uri.getAuthority().contains("cn.oneplus.filemanager.Safebox") ) {
          if(fileInfo!=null && fileInfo.path!=null) {
            originalThumb = ThumbnailUtils.createVideoThumbnail(fileInfo.path, MediaStore.Video.Thumbnails.MINI_KIND);
          }
        } else {
          long videoID;
          try {
            // parseId reads the last path segment as the id; a non-numeric segment ends the task
            // with null.
            videoID = ContentUris.parseId(this.uri);
          } catch (NumberFormatException e) {
            return null;
          }
          originalThumb = MediaStore.Video.Thumbnails.getThumbnail(this.resolver, videoID, MediaStore.Video.Thumbnails.MINI_KIND, o);
        }
      }
      if(fileInfo!=null && fileInfo.path!=null) {
        int rotate = FileThumbnails.getImageRotation(fileInfo.path);
        if(rotate>0 && originalThumb != null) {
          Matrix m = new Matrix();
          m.setRotate(rotate);
          // The matrix copy swaps the sides for quarter turns, so a 320x240 thumbnail rotated 90
          // becomes 240x320.
          Bitmap thm = Bitmap.createBitmap(originalThumb, 0, 0, originalThumb.getWidth(), originalThumb.getHeight(), m, true);
          if(thm!=null) {
            if (originalThumb != null && !originalThumb.isRecycled()) {
              originalThumb.recycle();
              originalThumb = null;
            }
            originalThumb = thm;
          }
        }
      }
    } else if(isImage){
      // Whenever it was acquired, the client is closed in the finally block below.
      ContentProviderClient mProvider = null;
      try {
        int rotate = 0;
        Logger.logErrorText("ThumbnailAsyncTask / mUri: " + this.uri);
        try {
          // A failed acquisition is only logged; before Q this leaves no thumbnail, since that
          // path needs the client.
          mProvider = StorageUtils.acquireProviderClient(this.resolver, this.uri.getAuthority());
        } catch (Exception e) {
          Log.d("ThumbnailAsyncTask", "acquireProviderOrThrow e = " + e);
          mProvider = null;
        }

        // On Q and later, a known file path takes precedence over the uri.
        if (SystemUtils.isAndroidQPlus() || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
          if (fileInfo != null && fileInfo.path != null) {
            originalThumb = app.clean.ui.ThumbnailTask.decodeSampledBitmap(fileInfo.path, new Point(this.size.x, this.size.y));
          } else {
            originalThumb = this.resolver.loadThumbnail(this.uri, new Size(this.size.x, this.size.y),
                this.cancellationSignal);
          }
        } else {
          if(mProvider != null) {
            originalThumb = HiddenApiCompat.getDocumentThumbnail(mProvider, this.uri, this.size, this.cancellationSignal);
          }
        }
        if (originalThumb != null) {
          int width = originalThumb.getWidth();
          int height = originalThumb.getHeight();
          // Rejects strip-shaped results: 1200x40 or 30x1500 returns null and is not cached.
          if ((width > 1000 && height < 50) || (height > 1000 && width < 50)) {
            return null;
          }
        }

        if (originalThumb != null) {
          originalThumb = FileThumbnails.scaleAndCropBitmap(originalThumb, this.size.x, this.size.y);
        }
        if (originalThumb != null && !this.cancellationSignal.isCanceled()) {
          // The limit is 1 MiB; a 600x600 ARGB_8888 bitmap takes 1,440,000 bytes and is rescaled
          // to exactly size.x by size.y.
          if (originalThumb.getAllocationByteCount() > 1048576) {
            originalThumb = Bitmap.createScaledBitmap(originalThumb, this.size.x, this.size.y, true);
          }
        }
        if (originalThumb != null) {
          if (this.fileInfo != null) {
            // A stored rotation is used first; only 0 falls back to reading it from the file path.
            rotate = this.fileInfo.rotation;
          }
          if (rotate == 0 && this.fileInfo != null && this.fileInfo.path != null) {
            rotate = FileThumbnails.getImageRotation(fileInfo.path);
          }
          Logger.logErrorText("ThumbnailAsyncTask / rotate: " + Integer.toString(rotate));
          if (rotate > 0) {
            Matrix m = new Matrix();
            m.setRotate(rotate);
            Bitmap thm = Bitmap.createBitmap(originalThumb, 0, 0, originalThumb.getWidth(),
                originalThumb.getHeight(), m, true);
            if (thm != null) {
              originalThumb.recycle();
              originalThumb = thm;
            }
          }
        }
      } catch (Exception e) {
        // Any exception in this branch is printed and swallowed, and a bitmap assigned before it
        // is still cached and returned.
        e.printStackTrace();
      } finally {
        if(mProvider!=null) {
          mProvider.close();
        }
      }
    }
    if(originalThumb != null) { // Cache the thumbnail unless the file's timestamp is within five seconds of now
      // A null fileInfo or path skips the timestamp test, so such thumbnails are always cached.
      if(fileInfo==null || fileInfo.path==null || Math.abs(fileInfo.lastModified - System.currentTimeMillis())>5*1000) {
        BitmapCache.getInstance().put(this.uri, originalThumb);
      }
    }
    return originalThumb;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap)
  {
    Logger.logInfoIfEnabled("ThumbnailAsyncTask", " onPostExecute result = " + bitmap + " mUri = " + this.uri);
    // A view whose tag points elsewhere has been rebound and keeps its image; clearing the tag
    // marks this task as applied.
    if ((this.imageView.getTag() == this) && (bitmap != null))
    {
      this.imageView.setTag(null);
      this.imageView.setImageBitmap(roundCorners ? bitmap : FileThumbnails.scaleToThumbnail(bitmap, 8.0F));
    }
  }
}
