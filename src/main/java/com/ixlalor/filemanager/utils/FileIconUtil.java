/*
 * Works out file-type labels and icon resources from a path's lowercased extension, and loads and
 * shapes the bitmaps that list rows show. The bind methods share one pattern: cancel the
 * BaseAsyncTask stored in the ImageView's tag, look the image up in ImageCache by Uri, then show
 * the cached bitmap or a placeholder. On a miss they start a loader task on the application's IO
 * executor and store it in the tag so the next bind can cancel it. Cached thumbnails pass through
 * getRoundedCornerBitmap, which uses zoomBitmap and the shared 120x120 rectangles to make a
 * centred, rounded square. The rest covers APK icon extraction, content-provider id lookups and
 * EXIF rotation.
 */
package com.ixlalor.filemanager.utils;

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
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.ImageCache;
import com.ixlalor.filemanager.loader.AlbumArtAsyncTask;
import com.ixlalor.filemanager.loader.AppiconAsyncTask;
import com.ixlalor.filemanager.loader.BaseAsyncTask;
import com.ixlalor.filemanager.loader.FullImageAsyncTask;
import com.ixlalor.filemanager.loader.ThumbnailAsyncTask;
import com.ixlalor.filemanager.view.DefaultDrawable;

import java.io.File;

/**
 * All members are static, and the only shared state is the two rectangles below, which no method
 * here changes.
 */
public class FileIconUtil
{
    /**
     * Fixed 120x120 bounds that getRoundedCornerBitmap uses as both the source crop and the
     * destination. It must be declared before sRectF, because sRectF is built from it during
     * static initialisation.
     */
    private static Rect sRect = new Rect(0, 0, 120, 120);
    /**
     * Float copy of sRect used as the rounded-rectangle mask. It is created once and shared by
     * every call.
     */
    private static RectF sRectF = new RectF(sRect);

    /**
     * Returns a short document label, or null for an empty path or any other extension. Matching
     * ignores case, so "Report.DOCX" gives "WORD" and "data.CSV" gives "EXCEL".
     */
    public static String getText(String path) {
        String result = null;
        if (!TextUtils.isEmpty(path)) {
            // Lowercasing once lets each suffix test below be written in lower case only.
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".txt")) {
                result = "TEXT";
            } else if (
                       lowerPath.endsWith(".doc")
                       || lowerPath.endsWith(".docx")) {
                result = "WORD";
            } else if (
                       lowerPath.endsWith(".ppt")
                       || lowerPath.endsWith(".pptx")
                       || lowerPath.endsWith(".pps")
                       || lowerPath.endsWith(".ppsx")) {
                result = "PPT";
            } else if (
                       lowerPath.endsWith(".xls")
                       || lowerPath.endsWith(".xlsx")
                       || lowerPath.endsWith(".csv")) {
                result = "EXCEL";
            } else if (lowerPath.endsWith(".pdf")) {
                result = "PDF";
            }
        }
        return result;
    }

    /**
     * Walks the suffixes in order and returns the first match's drawable, or dr_file_unkown when
     * the path is empty or nothing matches. The picture, audio, video, apk and compress groups
     * list the same suffixes as isImage, isAudio, isVideo, isApk and isZip, so keep them in step
     * when adding an extension.
     */
    public static int getFileIconByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return R.drawable.dr_file_unkown;
        }
        // Every extension below includes its leading dot, so "notes.txt" matches but a file named
        // "txt" does not. "Clip.MP4" lowercases to "clip.mp4" and gets dr_file_video.
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".txt")) {
            return R.drawable.dr_file_doc_txt;
        } else if (lowerPath.endsWith(".doc")) {
            return R.drawable.dr_file_doc_word;
        } else if (lowerPath.endsWith(".docx")) {
            return R.drawable.dr_file_doc_word;
        } else if (
                   lowerPath.endsWith(".ppt")
                   || lowerPath.endsWith(".pptx")
                   || lowerPath.endsWith(".pps")
                   || lowerPath.endsWith(".ppsx")) {
            return R.drawable.dr_file_doc_ppt;
        } else if (lowerPath.endsWith(".xls")) {
            return R.drawable.dr_file_doc_excel;
        } else if (lowerPath.endsWith(".xlsx")) {
            return R.drawable.dr_file_doc_excel;
        } else if (lowerPath.endsWith(".csv")) {
            return R.drawable.dr_file_doc_excel;
        } else if (lowerPath.endsWith(".pdf")) {
            return R.drawable.dr_file_doc_pdf;
        } else if (lowerPath.endsWith(".epub")) {
            // Epub falls back to the generic document icon rather than one of the typed document
            // icons above.
            return R.drawable.dr_file_doc;
        } else if (lowerPath.endsWith(".bmp")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".jpg")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".jpeg")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".png")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".gif")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".tiff")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".webp")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".wbmp")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".dng")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".cr2")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".nef")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".nrw")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".arw")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".rw2")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".orf")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".raf")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".pef")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".srw")) {
            return R.drawable.dr_file_picture;
        } else if (lowerPath.endsWith(".wma")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".mp3")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".wav")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".mid")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".ogg")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".ape")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".flac")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".amr")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".aac")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".ra")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".mod")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".qcp")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".ac3")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".ec3")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".aif")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".aiff")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".dsf")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".dff")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".dsd")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".m3u")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".pls")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".m3u8")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".aac")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".mka")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".midi")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".xmf")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".rtttl")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".smf")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".imy")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".rtx")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".ota")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".mxmf")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".mpga")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".m4a")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.toLowerCase().endsWith(".wav")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.toLowerCase().endsWith(".awb")) {
            return R.drawable.dr_file_audio;
        } else if (lowerPath.endsWith(".apk")) {
            return R.drawable.dr_file_apk;
        } else if (lowerPath.endsWith(".3gp")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".avi")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".flv")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".mkv")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".mp4")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".mpeg")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".rmvb")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".wmv")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".swf")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".mov")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".mpg")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".m4v")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".3gpp")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".3g2")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".3gpp2")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".webm")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".ts")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".asf")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".divx")) {
            return R.drawable.dr_file_video;
        } else if (lowerPath.endsWith(".zip")) {
            return R.drawable.dr_file_compress;
        } else if (lowerPath.endsWith(".rar")) {
            return R.drawable.dr_file_compress;
        } else {
            return R.drawable.dr_file_unkown;
        }
    }

    /**
     * Case-insensitive ".apk" suffix test; a null path gives false.
     */
    public static boolean isApk(String path) {
        if (path != null && path.toLowerCase().endsWith(".apk")) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive suffix test against the same audio extensions that getFileIconByPath maps
     * to dr_file_audio. Playlist suffixes such as .m3u and .pls count as audio. A null path gives
     * false.
     */
    public static boolean isAudio(String path) {
        if (path != null) {
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".wma")
                || lowerPath.endsWith(".mp3")
                || lowerPath.endsWith(".wav")
                || lowerPath.endsWith(".mid")
                || lowerPath.endsWith(".ogg")
                || lowerPath.endsWith(".ape")
                || lowerPath.endsWith(".flac")
                || lowerPath.endsWith(".amr")
                || lowerPath.endsWith(".aac")
                || lowerPath.endsWith(".qcp")
                || lowerPath.endsWith(".ac3")
                || lowerPath.endsWith(".ec3")
                || lowerPath.endsWith(".aif")
                || lowerPath.endsWith(".aiff")
                || lowerPath.endsWith(".dsf")
                || lowerPath.endsWith(".dff")
                || lowerPath.endsWith(".dsd")

                || lowerPath.endsWith(".m3u")
                || lowerPath.endsWith(".pls")
                || lowerPath.endsWith(".m3u8")
                || lowerPath.endsWith(".aac")
                || lowerPath.endsWith(".mka")
                || lowerPath.endsWith(".midi")
                || lowerPath.endsWith(".xmf")
                || lowerPath.endsWith(".rtttl")
                || lowerPath.endsWith(".smf")
                || lowerPath.endsWith(".imy")
                || lowerPath.endsWith(".rtx")
                || lowerPath.endsWith(".ota")
                || lowerPath.endsWith(".mxmf")
                || lowerPath.endsWith(".mpga")
                || lowerPath.endsWith(".m4a")
                || lowerPath.endsWith(".wav")
                || lowerPath.endsWith(".awb")
                || lowerPath.endsWith(".ra")
                || lowerPath.endsWith(".mod")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Case-insensitive suffix test for the video extensions. A null path gives false, and
     * "Movie.MKV" gives true.
     */
    public static boolean isVideo(String path) {
        if (path != null) {
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".3gp")
                || lowerPath.endsWith(".avi")
                || lowerPath.endsWith(".flv")
                || lowerPath.endsWith(".mkv")
                || lowerPath.endsWith(".mp4")
                || lowerPath.endsWith(".mpeg")
                || lowerPath.endsWith(".rmvb")
                || lowerPath.endsWith(".wmv")
                || lowerPath.endsWith(".mpg")
                || lowerPath.endsWith(".m4v")
                || lowerPath.endsWith(".3gpp")
                || lowerPath.endsWith(".3g2")
                || lowerPath.endsWith(".3gpp2")
                || lowerPath.endsWith(".webm")
                || lowerPath.endsWith(".ts")
                || lowerPath.endsWith(".asf")
                || lowerPath.endsWith(".divx")
                || lowerPath.endsWith(".swf")
                || lowerPath.endsWith(".mov")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Case-insensitive suffix test for common image formats and camera raw extensions such as .dng
     * and .cr2. A null path gives false.
     */
    public static boolean isImage(String path) {
        if (path != null) {
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".bmp")
                || lowerPath.endsWith(".jpg")
                || lowerPath.endsWith(".jpeg")
                || lowerPath.endsWith(".png")
                || lowerPath.endsWith(".gif")
                || lowerPath.endsWith(".wbmp")
                || lowerPath.endsWith(".dng")
                || lowerPath.endsWith(".cr2")
                || lowerPath.endsWith(".nef")
                || lowerPath.endsWith(".nrw")
                || lowerPath.endsWith(".arw")
                || lowerPath.endsWith(".rw2")
                || lowerPath.endsWith(".orf")
                || lowerPath.endsWith(".raf")
                || lowerPath.endsWith(".pef")
                || lowerPath.endsWith(".srw")
                || lowerPath.endsWith(".tiff")
                || lowerPath.endsWith(".webp")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * True only for ".zip" or ".rar" suffixes, ignoring case; a null path gives false.
     */
    public static boolean isZip(String path) {
        if (path != null) {
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".rar") || lowerPath.endsWith(".zip")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares a MIME type string rather than a path. It uses exact equality after lowercasing, so
     * "APPLICATION/ZIP" matches but "application/zip; x=y" does not. A null type gives false.
     */
    public static boolean isZipType(String type) {
        if (type != null) {
            String lowerType = type.toLowerCase();
            if (lowerType.equals("application/zip")
                || lowerType.equals("application/rar")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the icon out of an APK file that need not be installed. It returns null if the archive
     * can't be parsed, the icon can't be loaded, the drawable is neither a BitmapDrawable nor a
     * VectorDrawable, or the signal has been cancelled. The signal is checked after each slow
     * PackageManager step so a cancelled load stops early.
     */
    public static Bitmap getAppIcon(final Context context, String sourceDir, CancellationSignal signal) {
        PackageManager pm = context.getPackageManager();
        // PackageManager parses the archive at sourceDir; a null result means it is not a readable
        // package.
        PackageInfo info = pm.getPackageArchiveInfo(sourceDir, PackageManager.GET_ACTIVITIES);
        if (info == null || signal.isCanceled()) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // The ApplicationInfo from an archive is pointed at the file itself so PackageManager can
        // load the icon resource from that APK.
        appInfo.sourceDir = sourceDir;
        appInfo.publicSourceDir = sourceDir;
        if (pm.getDrawable(appInfo.packageName, appInfo.icon, appInfo) == null || signal.isCanceled()) {
            return null;
        }
        final Drawable d = pm.getDrawable(appInfo.packageName, appInfo.icon, appInfo);
        if (d instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            // Produces a bitmap covering the drawable's whole bitmap, from (0,0) to its full width
            // and height.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else if (d instanceof VectorDrawable) {
            return getBitmapByVectorDrawable((VectorDrawable) d);
        }
        return null;
    }

    /**
     * Rasterises a vector drawable at its intrinsic size onto a new bitmap. It returns null if
     * allocation runs out of memory.
     */
    public static Bitmap getBitmapByVectorDrawable(VectorDrawable d) {
        Bitmap bitmap = null;
        try {
            // An opaque drawable needs no alpha channel, so it gets the smaller RGB_565 format.
            // Any other opacity keeps alpha with ARGB_8888.
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                    d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, or the vector has no area to render into.
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Clips the bitmap to a circle whose diameter is the shorter side, placed at the top-left
     * corner of an output the same size as the input. For a 200x100 source, the diameter is 100
     * and the radius is 50. The whole source is drawn scaled into the left 100x100 square, and the
     * pixels outside the circle stay transparent.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int roundPx;
        int diameter;
        if (width <= height) {
            roundPx = width / 2;
            diameter = width;
        } else {
            roundPx = height / 2;
            diameter = height;
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final RectF rectF = new RectF(0f, 0f, diameter, diameter);

        paint.setAntiAlias(true);

        // First pass draws the opaque circle that serves as the mask. A rounded rectangle with a
        // corner radius of half the diameter is a circle.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the mask was drawn, so the bitmap appears only
        // inside the circle. This step must come after the mask is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rectF, paint);
        return output;
    }

    /**
     * Drawable resource used for the action bar's back button.
     */
    public static int getActionbarBackIcon() {
        return R.drawable.dr_menu_back;
    }

    /**
     * Drawable resource used for the action bar's clear or close button.
     */
    public static int getActionbarClearIcon() {
        return R.drawable.dr_menu_close;
    }

    /**
     * Looks up the "_id" of the provider row whose "_data" column equals the path. It first tries
     * the path as given, then the form returned by DocumentProviderUtil.getFileDBPathByPath. It
     * returns -1 when neither query finds a row, and only the first matching row is read.
     */
    public static long queryId(Context mContext, String path) {
        long id = -1;
        String[] projections = new String[] {
            "_id"
        };

        // FileCategoryUtil chooses which content Uri to query from the path, so the same path
        // string decides both table and key.
        Uri uri = FileCategoryUtil.getUriByPath(path);
        Cursor cursor = mContext.getContentResolver().query(uri, projections, " _data = ? ", new String[] {
                path
        }, null);

        // Each cursor is closed in a finally block, so it is released even if reading the column
        // throws.
        try {
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The second lookup runs only when the first found nothing, and it reuses the same Uri and
        // projection.
        if (id == -1) {
            cursor = mContext.getContentResolver().query(uri, projections, " _data = ? ", new String[] {
                    DocumentProviderUtil.getFileDBPathByPath(mContext, path)
            }, null);

            try {
                if (cursor != null && cursor.moveToNext()) {
                    id = cursor.getLong(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return id;
    }

    /**
     * Loads an icon resource for a document provider. An icon of 0 gives null. A null authority
     * loads the icon from this app's own resources. Otherwise the provider's owning package is
     * resolved and the icon is read from that package, giving null if no provider matches the
     * authority.
     */
    public static Drawable loadPackageIcon(Context mContext, String authority, int icon) {
        if (icon != 0) {
            if (authority == null) {
                return mContext.getDrawable(icon);
            }
            final PackageManager pm = mContext.getPackageManager();
            final ProviderInfo info = pm.resolveContentProvider(authority, 0);
            if (info != null) {
                return pm.getDrawable(info.packageName, icon, info.applicationInfo);
            }
        }
        return null;
    }

    /**
     * Binds a rounded thumbnail, or a DefaultDrawable placeholder built from the icon and appName.
     * A null uri shows only the placeholder and starts no task. On a cache miss the placeholder
     * stays up while ThumbnailAsyncTask loads in the background.
     */
    public static void bindThumbail(ImageView imageView, int icon, Uri uri, Point thumbnailSize, String appName) {
        // The view's tag holds the task still loading for it. Cancelling it and clearing the tag
        // first stops two loads from being tied to one view.
        Object tag = imageView.getTag();
        if (tag != null && tag instanceof BaseAsyncTask) {
            BaseAsyncTask task = (BaseAsyncTask) tag;
            task.cancelExcutor();
            imageView.setTag(null);
        }
        if (uri == null) {
            imageView.setImageDrawable(new DefaultDrawable(imageView.getResources(), icon, false, appName));
            return;
        }
        Bitmap bit = ImageCache.getInstance().getBitmap(uri);
        if (bit != null) {
            // Cached bitmaps are rounded on every bind to a 120x120 square with an 8-pixel corner
            // radius.
            imageView.setImageBitmap(getRoundedCornerBitmap(bit, 8));
        } else {
            imageView.setImageDrawable(new DefaultDrawable(imageView.getResources(), icon, false, appName));
            ThumbnailAsyncTask task = new ThumbnailAsyncTask(uri, null, imageView, thumbnailSize, false);
            // The task is stored in the tag before it starts, so a bind that comes right after can
            // find and cancel it.
            imageView.setTag(task);
            task.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor());
        }
    }

    /**
     * Same bind pattern as bindThumbail, keyed by a file Uri built from the album-art path.
     * albumArt must not be null, because new File(null) throws NullPointerException. No appName is
     * passed to the placeholder.
     */
    public static void bindAlbumArt(ImageView imageView, String albumArt, int icon) {
        Object tag = imageView.getTag();
        if (tag != null && tag instanceof BaseAsyncTask) {
            BaseAsyncTask task = (BaseAsyncTask) tag;
            task.cancelExcutor();
            imageView.setTag(null);
        }
        Bitmap bit = ImageCache.getInstance().getBitmap(Uri.fromFile(new File(albumArt)));
        if (bit != null) {
            imageView.setImageBitmap(getRoundedCornerBitmap(bit, 8));
        } else {
            imageView.setImageDrawable(new DefaultDrawable(imageView.getResources(), icon, false, null));
            AlbumArtAsyncTask task = new AlbumArtAsyncTask(albumArt, imageView);
            imageView.setTag(task);
            task.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor());
        }
    }

    /**
     * Binds a photo without rounding, so the cached bitmap is shown as is. A flat picture_default
     * colour is the placeholder. A null uri leaves only that colour.
     */
    public static void bindPhoto(ImageView imageView, Uri uri, String path, Point thumbnailSize) {
        Object tag = imageView.getTag();
        if (tag != null && tag instanceof BaseAsyncTask) {
            BaseAsyncTask task = (BaseAsyncTask) tag;
            task.cancelExcutor();
            imageView.setTag(null);
        }
        if (uri == null) {
            imageView.setImageResource(R.color.picture_default);
        } else {
            Bitmap bit = ImageCache.getInstance().getBitmap(uri);
            if (bit != null) {
                imageView.setImageBitmap(bit);
            } else {
                imageView.setImageResource(R.color.picture_default);
                // Unlike bindThumbail, this passes the file path and true to ThumbnailAsyncTask.
                ThumbnailAsyncTask task = new ThumbnailAsyncTask(uri, path, imageView, thumbnailSize, true);
                imageView.setTag(task);
                task.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor());
            }
        }
    }

    /**
     * The cache is checked by uri, but on a miss FullImageAsyncTask loads from path, so both
     * arguments must refer to the same image. A null uri shows the default colour and starts
     * nothing.
     */
    public static void bindFullPhoto(ImageView imageView, Uri uri, String path) {
        Object tag = imageView.getTag();
        if (tag != null && tag instanceof BaseAsyncTask) {
            BaseAsyncTask task = (BaseAsyncTask) tag;
            task.cancelExcutor();
            imageView.setTag(null);
        }
        if (uri == null) {
            imageView.setImageResource(R.color.picture_default);
        } else {
            Bitmap bit = ImageCache.getInstance().getBitmap(uri);
            if (bit != null) {
                imageView.setImageBitmap(bit);
            } else {
                imageView.setImageResource(R.color.picture_default);
                FullImageAsyncTask task = new FullImageAsyncTask(path, imageView);
                imageView.setTag(task);
                task.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor());
            }
        }
    }

    /**
     * Binds an APK's icon, keyed in ImageCache by the file Uri of path. When couldUseDef is true,
     * a cached icon is rounded and a miss shows the defIcon placeholder. When false, a cached icon
     * is shown unchanged and a miss leaves the view empty until AppiconAsyncTask finishes.
     */
    public static void bindAppicon(ImageView iconView, String path, int defIcon, boolean couldUseDef) {
        Object tag = iconView.getTag();
        if (tag != null && tag instanceof BaseAsyncTask) {
            BaseAsyncTask task = (BaseAsyncTask) tag;
            task.cancelExcutor();
            iconView.setTag(null);
        }

        Bitmap bitmap = ImageCache.getInstance().getBitmap(Uri.fromFile(new File(path)));
        if (bitmap != null) {
            if (couldUseDef) {
                iconView.setImageBitmap(getRoundedCornerBitmap(bitmap, 8));
            } else {
                iconView.setImageBitmap(bitmap);
            }
        } else {
            if (couldUseDef) {
                iconView.setImageDrawable(new DefaultDrawable(iconView.getResources(), defIcon, false, null));
            } else {
                iconView.setImageBitmap(null);
            }
            // couldUseDef is passed on so the task can apply the same choice when it delivers its
            // result.
            AppiconAsyncTask task = new AppiconAsyncTask(path, iconView, couldUseDef);
            iconView.setTag(task);
            task.executeOnExecutor(FilemanagerApplication.getInstance().getIoExecutor());
        }
    }

    /**
     * Produces a 120x120 ARGB bitmap with rounded corners of radius roundPx, made from a centred
     * square crop of the input. zoomBitmap scales the shorter side to 120 and trims the left or
     * top offset. Drawing the sRect region then takes the first 120 pixels, which are the centred
     * ones. For example, a 300x200 source becomes a 150x120 bitmap starting at original column 50.
     * Its first 120 columns cover original columns 50 to 250.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        bitmap = zoomBitmap(bitmap, 120, 120);
        Bitmap output = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Draws the rounded mask first, so the SRC_IN pass below can clip the image to it.
        canvas.drawRoundRect(sRectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rectangles match, so the crop is copied 1:1 without further
        // scaling.
        canvas.drawBitmap(bitmap, sRect, sRect, paint);
        return output;
    }

    /**
     * Scales origin uniformly so its shorter side becomes the target size, after cutting off half
     * of the excess on the longer side. Only the leading half is removed, so the result's longer
     * side stays larger than the target; for example, 300x200 gives 150x120. Returns null if
     * createBitmap throws.
     */
    public static Bitmap zoomBitmap(Bitmap origin, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        int w = origin.getWidth();
        int h = origin.getHeight();
        float scaleWidht = 0f;
        float scaleHeight = 0f;
        float x = 0f;
        float y = 0f;
        // Landscape case: the scale is newHeight/h, and x is half the width beyond a crop of
        // matching aspect ratio. For 300x200 to 120x120, the scale is 0.6 and x = (300 -
        // 120*200/120)/2 = 50.
        if (w > h) {
            scaleWidht = (float) newHeight / h;
            scaleHeight = (float) newHeight / h;
            // The offset uses integer arithmetic before it is stored as a float, so odd remainders
            // round down: 301x200 also gives x = 50.
            x = (w - newWidth * h / newHeight) / 2;
        } else if (w < h) {
            scaleWidht = (float) newWidth / w;
            scaleHeight = (float) newWidth / w;
            y = (h - newHeight * w / newWidth) / 2;
        } else {
            scaleWidht = (float) newWidth / w;
            scaleHeight = (float) newWidth / w;
        }
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbmp = null;
        try {
            // The crop begins at (x, y) and runs to the far edge, and the filter flag smooths the
            // scaled result.
            newbmp = Bitmap.createBitmap(origin, (int) x, (int) y, (int) (w - x), (int) (h - y), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newbmp;

    }

    /**
     * Converts the EXIF orientation tag to clockwise degrees: 90, 180 or 270. Normal, undefined,
     * missing and mirrored orientations give 0. So does any exception while reading the file,
     * since the catch below swallows it and the default angle is returned.
     */
    public static int queryRotate(String imagePath) {
        int angle = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            final int result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (result) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (Exception e) {
        }
        return angle;
    }
}
