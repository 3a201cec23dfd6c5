/*
 * Produces an APK file's thumbnail by handing baseFile to the shared ApplicationInfoLoader with a
 * throwaway ImageView and a callback. The calling thread then blocks on lock through
 * LockUtils.waitLock until that callback signals. The callback writes a loaded bitmap to
 * thumbnailPath and sets the shared found flag. Its success and error paths both set done and
 * release lock under the same monitor, so the caller's check of done and its wait cannot miss a
 * signal that arrives first.
 */
package thumbnail

import android.graphics.Bitmap
import android.util.Size
import android.widget.ImageView
import app.thumbnail.ApplicationInfoFetcher
import app.thumbnail.ApplicationInfoLoader
import app.thumbnail.BitmapCallback
import app.threads.LockUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.BitmapUtils
import com.velvatra.common.utils.LogUtils
import kotlin.jvm.internal.Ref

class ApkThumbnailFetcher : BaseThumbnailFetcher() {
    private val lock = Any()
    /**
     * Guarded by lock. It tells the caller that a callback has already run, so the caller must not
     * start waiting.
     */
    private var done = false

    companion object {}

    override fun fetchSpecificThumbnail(
        originPath: String,
        thumbnailPath: String,
        thumbnailSize: Size
    ): Boolean {
        val context = MyApplication.getAppContext()
        val imageView = ImageView(context)
        val found = Ref.BooleanRef()
        val callback: BitmapCallback = ApkThumbnailCallback(thumbnailPath, found, this)
        val appInfoFetcher = ApplicationInfoFetcher(context, callback, null)
        val loader = ApplicationInfoLoader.getInstance()
        // Reset before loading, so that a done left over from an earlier call on this instance
        // does not skip the wait.
        synchronized(lock) { done = false }
        loader.loadThumbnail(baseFile, imageView, appInfoFetcher)
        synchronized(lock) {
            if (!done) {
                LogUtils.debugWithTag("ApkThumbnailFetcher", "fetchSpecificThumbnail start...")
                LockUtils.waitLock(lock, 3000)
            }
        }
        return found.element
    }

    private class ApkThumbnailCallback internal constructor(
        private val thumbnailPath: String,
        private val found: Ref.BooleanRef,
        private val fetcher: ApkThumbnailFetcher
    ) : BitmapCallback {
        override fun onError(path: String?, errorMsg: String?) {
            LogUtils.debugWithTag(
                "ApkThumbnailFetcher",
                "fetchSpecificThumbnail onLoadFail:$errorMsg"
            )
            synchronized(fetcher.lock) {
                fetcher.done = true
                LockUtils.releaseLock(fetcher.lock)
            }
        }

        override fun onBitmapLoaded(key: String?, value: Bitmap?) {
            LogUtils.debugWithTag(
                "ApkThumbnailFetcher",
                "fetchSpecificThumbnail onLoadSuccess: ${value != null}"
            )
            // A null bitmap leaves found false, so the base class falls back to the default type
            // icon.
            if (value != null) {
                BitmapUtils.saveBitmap(value, thumbnailPath)
                found.element = true
            }
            synchronized(fetcher.lock) {
                fetcher.done = true
                LockUtils.releaseLock(fetcher.lock)
            }
        }
    }
}
