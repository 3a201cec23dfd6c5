/*
 * Builds an ApplicationInfoDetail holding an icon bitmap, a label and a version, either from an
 * APK file path or from an installed package name, and hands results to a BitmapCallback and a
 * DetailCallback. A loader calls fetchDetail on its worker thread, then deliverBitmap and
 * deliverDetail, then release. release drops the context, the package manager and both callbacks,
 * so any later delivery does nothing. Lookup failures are logged and swallowed, which leaves empty
 * strings or no bitmap instead of throwing.
 */
package app.thumbnail;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velvatra.common.imageloader.application.ApplicationInfoDetail;
import com.velvatra.common.utils.ApkInfo;
import com.velvatra.common.utils.LogUtils;
import com.velvatra.common.utils.PackageUtils;

import java.io.File;

public class ApplicationInfoFetcher {
    private static final String TAG = "ApplicationThumbnailLoaderListener";
    public Context mContext;
    public PackageManager mPackageManager;

    public BitmapCallback mCallback;
    public DetailCallback mDetailCallback;

    /**
     * The context must be non-null because its PackageManager is taken here. Either callback may
     * be null, which turns the matching deliver method into a no-op.
     */
    public ApplicationInfoFetcher(Context context, BitmapCallback callback, DetailCallback detailCallback) {
        mContext = context;
        mCallback = callback;
        mDetailCallback = detailCallback;
        mPackageManager = context.getPackageManager();
    }

    public void release() {
        mContext = null;
        mPackageManager = null;
        mCallback = null;
        mDetailCallback = null;
    }

    /**
     * Only a size of 64 gives a result; any other size returns null before the path is looked at.
     * A path containing the file separator is read as an APK file, and anything else as an
     * installed package name. mPath is never set on the returned detail.
     */
    public ApplicationInfoDetail fetchDetail(String path, int size) {
        if (64 == size) {
            String label = "";
            String version = "";
            ApkInfo apkInfo = null;
            ApplicationInfoDetail applicationInfoDetail = new ApplicationInfoDetail();
            if (path.contains(File.separator)) {
                try {
                    apkInfo = PackageUtils.getApkInfo(mContext, path);
                } catch (Exception ex) {
                    LogUtils.errorWithTag(TAG, "fetchImage  error " + ex.getMessage());
                }
                // When the archive yields no ApkInfo, the label comes from the installed package
                // with the archive's package name. The version stays empty, and this branch sets
                // no bitmap.
                if (apkInfo == null) {
                    try {
                        String packageName = PackageUtils.getApkPackageName(mContext, path);
                        PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0);
                        label = (String) packageInfo.applicationInfo.loadLabel(mPackageManager);
                    } catch (Exception exception) {
                        LogUtils.errorWithTag(TAG, exception.getMessage());
                    }
                } else {
                    label = apkInfo.getLabel() != null && !TextUtils.isEmpty(apkInfo.getLabel()) ?
                            apkInfo.getLabel().toString() : "";
                    version = apkInfo.getVersionName() != null && !TextUtils.isEmpty(apkInfo.getVersionName())
                            ? apkInfo.getVersionName().toString() : "";
                }

            } else {
                try {
                    Drawable drawable = mPackageManager.getApplicationIcon(path);
                    // For a package name, the app icon is drawn scaled into a fixed 100 by 100
                    // ARGB_8888 bitmap, whatever the drawable's own size.
                    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    applicationInfoDetail.mBitmap = bitmap;
                } catch (Exception e) {
                    LogUtils.errorWithTag(TAG, e.getMessage());
                }
            }
            // apkInfo can only be non-null in the file-path branch, so there the archive's own
            // icon becomes the bitmap.
            if (apkInfo != null) {
                applicationInfoDetail.mBitmap = apkInfo.getIcon();
            }
            applicationInfoDetail.mApkName = label;
            applicationInfoDetail.mApkVersion = version;
            return applicationInfoDetail;
        }
        return null;
    }

    /**
     * The imageView argument is not used. A null or recycled bitmap is reported through onError
     * with the same tag instead of onBitmapLoaded.
     */
    public void deliverBitmap(ImageView imageView, Bitmap bitmap, String tag) {
        if (mCallback != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                mCallback.onBitmapLoaded(tag, bitmap);
            } else {
                mCallback.onError(tag, "bitmap is null or isRecycled");
            }
        }
    }

    /**
     * Sends the listener a fresh detail that carries only the path, name and version, with no
     * bitmap.
     */
    public void deliverDetail(String apkName, String apkVersion, String path) {
        if (mDetailCallback != null) {
            ApplicationInfoDetail detail = new ApplicationInfoDetail();
            detail.mPath = path;
            detail.mApkName = apkName;
            detail.mApkVersion = apkVersion;
            mDetailCallback.onDetailLoaded(detail);
        }
    }
}
