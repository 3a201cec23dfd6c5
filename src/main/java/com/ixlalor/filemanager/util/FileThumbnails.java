/*
 * Maps file paths to icon resources and media categories by their lower-cased suffix, and loads
 * bitmaps into ImageViews. The show methods share one pattern: cancel any CancelableBitmapTask
 * held in the view's tag, show a bitmap from BitmapCache if one exists, otherwise show a
 * placeholder, then start a load task on the application's IO executor and store it in the tag.
 * The tag holds the view's single pending load. Helpers turn drawables into bitmaps, including APK
 * icons and adaptive icons with a drawn shadow. Other helpers scale and centre-crop bitmaps to
 * 120x120 thumbnails and read EXIF rotation.
 */
package com.ixlalor.filemanager.util;

import app.clean.ui.ThumbnailTask;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.filemanager.task.AlbumArtTask;
import com.ixlalor.filemanager.task.AppIconTask;
import com.ixlalor.filemanager.task.CancelableBitmapTask;
import com.ixlalor.filemanager.view.BadgeDrawable;

import java.io.File;

public class FileThumbnails {
    
    /**
     * A fixed 120x120 rectangle, set once in the static block; it matches the size used by
     * scaleToThumbnail.
     */
    private static Rect thumbBounds;

    static {
        thumbBounds = new Rect(0, 0, 120, 120);
        new RectF(thumbBounds);
    }

    public static int getMenuBackIcon() {
        return R.drawable.dr_menu_back;
    }

    /**
     * Returns the first match in a fixed order of suffix checks, so the order decides ties;
     * lower-casing makes "Movie.MP4" match ".mp4" and give the video icon. Null, empty or
     * unmatched paths give the unknown-file icon, and ".epub" gets the generic document icon.
     */
    public static int getFileIcon(String path) {
        if (TextUtils.isEmpty(path)) {
            return R.drawable.dr_file_unkown;
        }
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".txt")) {
            return R.drawable.dr_file_doc_txt;
        }
        if (lowerPath.endsWith(".doc") || lowerPath.endsWith(".docx")) {
            return R.drawable.dr_file_doc_word;
        }
        if (lowerPath.endsWith(".ppt") || lowerPath.endsWith(".pptx") || lowerPath.endsWith(".pps") || lowerPath.endsWith(".ppsx")) {
            return R.drawable.dr_file_doc_ppt;
        }
        if (lowerPath.endsWith(".xls") || lowerPath.endsWith(".xlsx") || lowerPath.endsWith(".csv")) {
            return R.drawable.dr_file_doc_excel;
        }
        if (lowerPath.endsWith(".pdf")) {
            return R.drawable.dr_file_doc_pdf;
        }
        if (lowerPath.endsWith(".epub")) {
            return R.drawable.dr_file_doc;
        }
        if (lowerPath.endsWith(".bmp") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".png") || lowerPath.endsWith(".gif") || lowerPath.endsWith(".tiff") || lowerPath.endsWith(".webp") || lowerPath.endsWith(".wbmp") || lowerPath.endsWith(".dng") || lowerPath.endsWith(".cr2") || lowerPath.endsWith(".nef") || lowerPath.endsWith(".nrw") || lowerPath.endsWith(".arw") || lowerPath.endsWith(".rw2") || lowerPath.endsWith(".orf") || lowerPath.endsWith(".raf") || lowerPath.endsWith(".pef") || lowerPath.endsWith(".srw")) {
            return R.drawable.dr_file_picture;
        }
        if (lowerPath.endsWith(".wma") || lowerPath.endsWith(".mp3") || lowerPath.endsWith(".wav") || lowerPath.endsWith(".mid") || lowerPath.endsWith(".ogg") || lowerPath.endsWith(".ape") || lowerPath.endsWith(".flac") || lowerPath.endsWith(".amr") || lowerPath.endsWith(".aac") || lowerPath.endsWith(".ra") || lowerPath.endsWith(".mod") || lowerPath.endsWith(".qcp") || lowerPath.endsWith(".ac3") || lowerPath.endsWith(".ec3") || lowerPath.endsWith(".aif") || lowerPath.endsWith(".aiff") || lowerPath.endsWith(".dsf") || lowerPath.endsWith(".dsd") || lowerPath.endsWith(".m3u") || lowerPath.endsWith(".pls") || lowerPath.endsWith(".m3u8") || lowerPath.endsWith(".aac") || lowerPath.endsWith(".mka") || lowerPath.endsWith(".midi") || lowerPath.endsWith(".xmf") || lowerPath.endsWith(".rtttl") || lowerPath.endsWith(".smf") || lowerPath.endsWith(".imy") || lowerPath.endsWith(".rtx") || lowerPath.endsWith(".ota") || lowerPath.endsWith(".mxmf") || lowerPath.endsWith(".mpga") || lowerPath.endsWith(".m4a") || lowerPath.endsWith(".wav") || lowerPath.endsWith(".awb")) {
            return R.drawable.dr_file_audio;
        }
        if (lowerPath.endsWith(".apk")) {
            return R.drawable.dr_file_apk;
        }
        if (lowerPath.endsWith(".3gp") || lowerPath.endsWith(".avi") || lowerPath.endsWith(".flv") || lowerPath.endsWith(".mkv") || lowerPath.endsWith(".mp4") || lowerPath.endsWith(".mpeg") || lowerPath.endsWith(".rmvb") || lowerPath.endsWith(".wmv") || lowerPath.endsWith(".swf") || lowerPath.endsWith(".mov") || lowerPath.endsWith(".mpg") || lowerPath.endsWith(".m4v") || lowerPath.endsWith(".3gpp") || lowerPath.endsWith(".3g2") || lowerPath.endsWith(".3gpp2") || lowerPath.endsWith(".webm") || lowerPath.endsWith(".ts") || lowerPath.endsWith(".asf") || lowerPath.endsWith(".divx")) {
            return R.drawable.dr_file_video;
        }
        if (lowerPath.endsWith(".zip") || lowerPath.endsWith(".rar")) {
            return R.drawable.dr_file_compress;
        }
        return R.drawable.dr_file_unkown;
    }

    /**
     * Looks up the media row id whose _data column equals the path, in the content URI that
     * MediaCategories picks for it. If no row matches, it retries once with
     * StorageUtils.toNonPrimaryPath of the same path. It returns -1 when neither query finds a
     * row.
     */
    public static long getMediaIdByPath(Context context, String path) {
        long mId = -1;
        String[] columnArr = new String[]{"_id"};
        Uri contentUri = MediaCategories.getContentUri(path);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, columnArr, " _data = ? ", new String[]{path}, null);
            if (cursor != null && cursor.moveToNext()) {
                mId = cursor.getLong(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            // Clearing the reference after the first close keeps the finally block from closing
            // this cursor again when the second query is skipped.
            cursor = null;
            if (mId == -1) {
                cursor = context.getContentResolver().query(contentUri, columnArr, " _data = ? ", new String[]{StorageUtils.toNonPrimaryPath(context, path)}, null);
                if (cursor != null && cursor.moveToNext()) {
                    mId = cursor.getLong(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mId;
    }

    /**
     * Converts a drawable by kind. A BitmapDrawable gives Bitmap.createBitmap over its whole
     * bitmap, and a VectorDrawable goes through vectorToBitmap. An AdaptiveIconDrawable is
     * rendered only on API levels above N_MR1, because AdaptiveIconDrawable exists only there. Any
     * other drawable, or an adaptive icon on an older level, gives null.
     */
    private static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else if (drawable instanceof VectorDrawable) {
            return vectorToBitmap((VectorDrawable) drawable);
        } else {
            int b;
            Paint paint;
            Canvas canvas;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 || !(drawable instanceof AdaptiveIconDrawable)) {
                return null;
            }
            // Adaptive icons are drawn over their mask with two soft shadow layers.
            AdaptiveIconDrawable adaptiveIconDrawable = (AdaptiveIconDrawable) drawable;
            // The icon is drawn at least at the system app icon size, so a small intrinsic height
            // is raised to it.
            int size = Math.max(context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size), adaptiveIconDrawable.getIntrinsicHeight());
            adaptiveIconDrawable.setBounds(0, 0, size, size);
            // Stroke and shadow are fixed fractions of the icon size, so the shadow margins scale
            // with it.
            float stroke = ((float) size) * 0.010416667f;
            float shadow = ((float) size) * 0.020833334f;
            // The bitmap side is the icon size plus a stroke margin on each side plus one shadow
            // offset, truncated to int, which leaves room for the shifted shadow layer.
            b = (int) ((((stroke * 2.0f) + ((float) size)) + shadow));
            bitmap = Bitmap.createBitmap(b, b, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // Offsets the drawing by the stroke margin, plus half the shadow horizontally, so the
            // shadow blur is not clipped at the top-left edge.
            canvas.translate(stroke + (shadow / 2.0f), stroke);
            // Flag 1 is Paint.ANTI_ALIAS_FLAG. The colour 0 is fully transparent, so only the
            // shadow layer around the mask path shows.
            paint = new Paint(1);
            paint.setColor(0);
            paint.setShadowLayer(stroke, 0.0f, 0.0f, 503316480);
            canvas.drawPath(adaptiveIconDrawable.getIconMask(), paint);
            // The second shadow pass is shifted down by the shadow amount. The icon is then drawn
            // at this shifted position on top of both shadows.
            canvas.translate(0.0f, shadow);
            paint.setShadowLayer(stroke, 0.0f, 0.0f, 1023410176);
            canvas.drawPath(adaptiveIconDrawable.getIconMask(), paint);
            adaptiveIconDrawable.draw(canvas);
            // Detaches the bitmap from the canvas before returning it.
            canvas.setBitmap(null);
            return bitmap;
        }
    }

    /**
     * Reads the package info of an uninstalled archive and loads its declared icon. It returns
     * null if the archive cannot be parsed or the signal is cancelled after either slow step. The
     * caller must pass a non-null CancellationSignal.
     */
    public static Bitmap getApkIcon(Context context, String path, CancellationSignal cs) {
        PackageManager pm = context.getPackageManager();
        // Flag 1 is PackageManager.GET_ACTIVITIES.
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, 1);
        if (pkgInfo == null || cs.isCanceled()) {
            return null;
        }
        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        // Pointing both source dirs at the archive path lets PackageManager resolve the icon from
        // the archive's own resources.
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        Drawable drawable = pm.getDrawable(appInfo.packageName, appInfo.icon, appInfo);
        if (drawable == null || cs.isCanceled()) {
            return null;
        }
        return drawableToBitmap(context, pm.getDrawable(appInfo.packageName, appInfo.icon, appInfo));
    }

    /**
     * Always crops to a 120x120 square. The density argument is not read.
     */
    public static Bitmap scaleToThumbnail(Bitmap bitmap, float density) {
        int thumbWidth = 120;
        return scaleAndCropBitmap(bitmap, thumbWidth, thumbWidth);
    }

    /**
     * Scales uniformly so the shorter side fits, then centre-crops the longer side. For example, a
     * 400x200 bitmap with a 120x120 target has a wider ratio, so scale = 120/200 = 0.6 and dx =
     * (400 - 120/0.6)/2 = 100. A 200x200 region from x=100 is then scaled to 120x120. A 200x400
     * bitmap takes the other branch with dy = 100.
     */
    public static Bitmap scaleAndCropBitmap(Bitmap bitmap, float width, float height) {
        float sx;
        float dx = 0.0f;
        float dy = 0.0f;
        float scale = 0.0f;
        float bitmapWidth = (float) bitmap.getWidth();
        float bitmapHeight = (float) bitmap.getHeight();
        // A positive result means the source is wider than the target, a negative one means it is
        // taller, and zero means the aspect ratios are equal, so no crop is needed.
        int result = Float.compare(bitmapWidth / bitmapHeight, width / height);
        Matrix matrix = new Matrix();
        if (result > 0) {
            scale = height / bitmapHeight;
            dx = (bitmapWidth - (width / scale)) / 2.0f;
        } else if (result < 0) {
            sx = width / bitmapWidth;
            scale = sx;
            dy = (bitmapHeight - (height / sx)) / 2.0f;
        } else {
            scale = width / bitmapWidth;
        }
        matrix.postScale(scale, scale);
        // If Bitmap.createBitmap throws, for example on a zero-sized region, the stack trace is
        // printed and the uncropped input is returned.
        try {
            return Bitmap.createBitmap(bitmap, (int) dx, (int) dy, (int) (bitmapWidth - (dx * 2.0f)), (int) (bitmapHeight - (2.0f * dy)), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Renders the vector at its intrinsic size. Opacity -1 is PixelFormat.OPAQUE, which uses the
     * smaller RGB_565 format without alpha; every other opacity keeps ARGB_8888. Running out of
     * memory gives null.
     */
    public static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        try {
            int w = vectorDrawable.getIntrinsicWidth();
            int h = vectorDrawable.getIntrinsicHeight();
            Bitmap.Config config = vectorDrawable.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap bitmap = Bitmap.createBitmap(w, h, config);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * A resId of 0 gives null. A null provider name loads the drawable from this app's own
     * resources. Otherwise the resource id is resolved in the package that owns the named content
     * provider, and null is returned if no such provider resolves.
     */
    public static Drawable getProviderDrawable(Context context, String providerName, int resId) {
        if (resId == 0) {
            return null;
        }
        if (providerName == null) {
            return context.getDrawable(resId);
        }
        PackageManager pm = context.getPackageManager();
        ProviderInfo providerInfo = pm.resolveContentProvider(providerName, 0);
        if (providerInfo != null) {
            return pm.getDrawable(providerInfo.packageName, resId, providerInfo.applicationInfo);
        }
        return null;
    }

    public static void showUriThumbnail(ImageView iv, int defaultResId, Uri uri, Point orisize, String description) {
        showUriThumbnailWithCallback(iv, defaultResId, uri, null, orisize, description);
    }

    /**
     * A cached bitmap is shown at once as a 120x120 thumbnail. A load still starts when nothing is
     * cached, or when the cached bitmap is narrower or shorter than orisize. The badge placeholder
     * with the description is shown only when there is no cached bitmap.
     */
    public static void showUriThumbnailWithCallback(ImageView iv, int defaultResId, Uri uri, FileItem fileItem, Point orisize, String description) {
        Object tObject = iv.getTag();
        // Cancels the view's earlier load and clears the tag before any new image or task is set
        // for this view.
        if (tObject != null && (tObject instanceof CancelableBitmapTask)) {
            ((CancelableBitmapTask) tObject).cancelLoad();
            iv.setTag(null);
        }
        if (uri == null) {
            iv.setImageDrawable(new BadgeDrawable(iv.getResources(), defaultResId, false, description));
            return;
        }
        Bitmap bmp = BitmapCache.getInstance().get(uri);
        if (bmp != null) {
            iv.setImageBitmap(scaleToThumbnail(bmp, 8.0f));
        }
        // orisize is read only when a cached bitmap exists, because the null check short-circuits
        // first.
        if (bmp == null || bmp.getWidth() < orisize.x || bmp.getHeight() < orisize.y) {
            if (bmp == null) {
                iv.setImageDrawable(new BadgeDrawable(iv.getResources(), defaultResId, false, description));
            }
            // The last argument false distinguishes this thumbnail load from the full-image load
            // in showUriImage, which passes true.
            com.ixlalor.filemanager.task.ThumbnailTask loadTask = new com.ixlalor.filemanager.task.ThumbnailTask(uri, fileItem, iv, orisize, false);
            iv.setTag(loadTask);
            loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor(), new Uri[0]);
        }
    }

    /**
     * Same flow as showUriThumbnailWithCallback, but the cached bitmap is shown unscaled and a
     * plain colour resource is the placeholder.
     */
    public static void showUriImage(ImageView iv, Uri uri, FileItem fileItem, Point orisize) {
        Object tObject = iv.getTag();
        if (tObject != null && (tObject instanceof CancelableBitmapTask)) {
            ((CancelableBitmapTask) tObject).cancelLoad();
            iv.setTag(null);
        }
        if (uri == null) {
            iv.setImageResource(R.color.picture_default);
            return;
        }
        Bitmap bmp = BitmapCache.getInstance().get(uri);
        if (bmp != null) {
            iv.setImageBitmap(bmp);
        }
        if (bmp == null || bmp.getWidth() < orisize.x || bmp.getHeight() < orisize.y) {
            if (bmp == null) {
                iv.setImageResource(R.color.picture_default);
            }
            com.ixlalor.filemanager.task.ThumbnailTask loadTask = new com.ixlalor.filemanager.task.ThumbnailTask(uri, fileItem, iv, orisize, true);
            iv.setTag(loadTask);
            loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor(), new Uri[0]);
        }
    }

    /**
     * Same flow as showUriImage, but it loads through ThumbnailTask from app.clean.ui, which takes
     * a File instead of a FileItem.
     */
    public static void showFileThumbnail(ImageView iv, Uri uri, File file, Point orisize) {
        Object tObject = iv.getTag();
        if (tObject != null && (tObject instanceof CancelableBitmapTask)) {
            ((CancelableBitmapTask) tObject).cancelLoad();
            iv.setTag(null);
        }
        if (uri == null) {
            iv.setImageResource(R.color.picture_default);
            return;
        }
        Bitmap bmp = BitmapCache.getInstance().get(uri);
        if (bmp != null) {
            iv.setImageBitmap(bmp);
        }
        if (bmp == null || bmp.getWidth() < orisize.x || bmp.getHeight() < orisize.y) {
            if (bmp == null) {
                iv.setImageResource(R.color.picture_default);
            }
            ThumbnailTask loadTask = new ThumbnailTask(uri, file, iv, orisize);
            iv.setTag(loadTask);
            loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor(), new Uri[0]);
        }
    }

    /**
     * Uses the file URI of the path as the cache key. A cache hit is shown as a thumbnail and
     * returns with no size check and no task. On a miss, the badge placeholder is shown and
     * AlbumArtTask loads the image.
     */
    public static void showPathThumbnail(ImageView iv, String path, int defaultResId) {
        Object tObject = iv.getTag();
        if (tObject != null && (tObject instanceof CancelableBitmapTask)) {
            ((CancelableBitmapTask) tObject).cancelLoad();
            iv.setTag(null);
        }
        Uri uri = Uri.fromFile(new File(path));
        Bitmap bmp = BitmapCache.getInstance().get(uri);
        if (bmp != null) {
            iv.setImageBitmap(scaleToThumbnail(bmp, 8.0f));
            return;
        }
        iv.setImageDrawable(new BadgeDrawable(iv.getResources(), defaultResId, false, null));
        AlbumArtTask loadTask = new AlbumArtTask(path, iv);
        iv.setTag(loadTask);
        loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor(), new Uri[0]);
    }

    /**
     * Works like showPathThumbnail, but loads through AppIconTask, and requiredAdjust chooses the
     * display. When it is true, the 120x120 thumbnail and the badge placeholder are used. When it
     * is false, the raw cached bitmap is shown and the view is cleared while loading.
     */
    public static void showPathThumbnailOptional(ImageView iv, String path, int defaultResId, boolean requiredAdjust) {
        Object tObject = iv.getTag();
        if (tObject != null && (tObject instanceof CancelableBitmapTask)) {
            ((CancelableBitmapTask) tObject).cancelLoad();
            iv.setTag(null);
        }
        Uri uri = Uri.fromFile(new File(path));
        Bitmap bmp = BitmapCache.getInstance().get(uri);
        if (bmp != null) {
            if (requiredAdjust) {
                iv.setImageBitmap(scaleToThumbnail(bmp, 8.0f));
                return;
            } else {
                iv.setImageBitmap(bmp);
                return;
            }
        }
        if (requiredAdjust) {
            iv.setImageDrawable(new BadgeDrawable(iv.getResources(), defaultResId, false, null));
        } else {
            iv.setImageBitmap(null);
        }
        AppIconTask loadTask = new AppIconTask(path, iv, requiredAdjust);
        iv.setTag(loadTask);
        loadTask.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor(), new Uri[0]);
    }

    public static int getMenuCloseIcon() {
        return R.drawable.dr_menu_close;
    }

    /**
     * Returns a type label only for text, Word, PowerPoint, Excel and PDF suffixes. Null or empty
     * paths and every other suffix, including ".epub", give null.
     */
    public static String getDocumentType(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".txt")) {
            return "TEXT";
        }
        if (lowerPath.endsWith(".doc") || lowerPath.endsWith(".docx")) {
            return "WORD";
        }
        if (lowerPath.endsWith(".ppt") || lowerPath.endsWith(".pptx") || lowerPath.endsWith(".pps") || lowerPath.endsWith(".ppsx")) {
            return "PPT";
        }
        if (lowerPath.endsWith(".xls") || lowerPath.endsWith(".xlsx") || lowerPath.endsWith(".csv")) {
            return "EXCEL";
        }
        if (lowerPath.endsWith(".pdf")) {
            return "PDF";
        }
        return null;
    }

    public static boolean isApk(String path) {
        if (path == null) {
            return false;
        }
        if (path.toLowerCase().endsWith(".apk")) {
            return true;
        }
        return false;
    }

    /**
     * Suffix list for audio; it also accepts ".dff", which getFileIcon does not check.
     */
    public static boolean isAudio(String path) {
        if (path == null) {
            return false;
        }
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".wma") || lowerPath.endsWith(".mp3") || lowerPath.endsWith(".wav") || lowerPath.endsWith(".mid") || lowerPath.endsWith(".ogg") || lowerPath.endsWith(".ape") || lowerPath.endsWith(".flac") || lowerPath.endsWith(".amr") || lowerPath.endsWith(".aac") || lowerPath.endsWith(".qcp") || lowerPath.endsWith(".ac3") || lowerPath.endsWith(".ec3") || lowerPath.endsWith(".aif") || lowerPath.endsWith(".aiff") || lowerPath.endsWith(".dsf") || lowerPath.endsWith(".dff") || lowerPath.endsWith(".dsd") || lowerPath.endsWith(".m3u") || lowerPath.endsWith(".pls") || lowerPath.endsWith(".m3u8") || lowerPath.endsWith(".aac") || lowerPath.endsWith(".mka") || lowerPath.endsWith(".midi") || lowerPath.endsWith(".xmf") || lowerPath.endsWith(".rtttl") || lowerPath.endsWith(".smf") || lowerPath.endsWith(".imy") || lowerPath.endsWith(".rtx") || lowerPath.endsWith(".ota") || lowerPath.endsWith(".mxmf") || lowerPath.endsWith(".mpga") || lowerPath.endsWith(".m4a") || lowerPath.endsWith(".wav") || lowerPath.endsWith(".awb") || lowerPath.endsWith(".ra") || lowerPath.endsWith(".mod");
    }

    public static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".bmp") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".png") || lowerPath.endsWith(".gif") || lowerPath.endsWith(".wbmp") || lowerPath.endsWith(".dng") || lowerPath.endsWith(".cr2") || lowerPath.endsWith(".nef") || lowerPath.endsWith(".nrw") || lowerPath.endsWith(".arw") || lowerPath.endsWith(".rw2") || lowerPath.endsWith(".orf") || lowerPath.endsWith(".raf") || lowerPath.endsWith(".pef") || lowerPath.endsWith(".srw") || lowerPath.endsWith(".tiff") || lowerPath.endsWith(".webp");
    }

    public static boolean isVideo(String path) {
        if (path == null) {
            return false;
        }
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".3gp") || lowerPath.endsWith(".avi") || lowerPath.endsWith(".flv") || lowerPath.endsWith(".mkv") || lowerPath.endsWith(".mp4") || lowerPath.endsWith(".mpeg") || lowerPath.endsWith(".rmvb") || lowerPath.endsWith(".wmv") || lowerPath.endsWith(".mpg") || lowerPath.endsWith(".m4v") || lowerPath.endsWith(".3gpp") || lowerPath.endsWith(".3g2") || lowerPath.endsWith(".3gpp2") || lowerPath.endsWith(".webm") || lowerPath.endsWith(".ts") || lowerPath.endsWith(".asf") || lowerPath.endsWith(".divx") || lowerPath.endsWith(".swf") || lowerPath.endsWith(".mov");
    }

    public static boolean isCompressed(String path) {
        if (path == null) {
            return false;
        }
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".rar") || lowerPath.endsWith(".zip");
    }

    /**
     * Compares the whole lower-cased string exactly, so a MIME type with parameters appended does
     * not match.
     */
    public static boolean isCompressedMimeType(String mimetype) {
        if (mimetype == null) {
            return false;
        }
        mimetype = mimetype.toLowerCase();
        return mimetype.equals("application/zip") || mimetype.equals("application/rar");
    }

    /**
     * Reads the EXIF Orientation tag and maps codes 3, 6 and 8 to 180, 90 and 270 degrees. A
     * missing tag, the mirrored codes, or a read failure leave 0. Failures are logged, and the
     * stack trace is printed.
     */
    public static int getImageRotation(String path) {
        int degree = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt("Orientation", 0)) {
                case 3:
                    degree = 180;
                    break;
                case 6:
                    degree = 90;
                    break;
                case 8:
                    degree = 270;
                    break;
            }
        } catch (Exception ex) {
            Logger.logErrorText(ex.getMessage());
            ex.printStackTrace();
        }
        return degree;
    }
}
