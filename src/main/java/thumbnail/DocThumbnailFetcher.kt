/*
 * Gets a document thumbnail from DocThumbnailLoaderFactory, which reports back through a callback
 * with a content Uri. The callback copies that stream to thumbnailPath, sets found and releases
 * lock. Meanwhile the calling thread waits on lock through LockUtils.waitLock, unless found is
 * already set. Rendering runs only when ThumbnailManager reports that document thumbnails are
 * supported, and the size is a square taken from a dimension resource.
 */
package thumbnail

import android.content.Context
import android.net.Uri
import android.util.Size
import app.threads.LockUtils
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.BitmapUtils
import com.velvatra.thumbnail.ThumbnailManager
import com.velvatra.common.utils.LogUtils
import com.velvatra.thumbnail.doc.DocThumbnail
import com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory
import com.velvatra.thumbnail.doc.IDocThumbnailCallback
import kotlin.jvm.internal.Ref

class DocThumbnailFetcher : BaseThumbnailFetcher() {
    /**
     * Shared monitor: the caller waits on it, and both callback paths release it.
     */
    private val lock = Any()

    companion object {
        @JvmStatic
        fun getThumbnailSize(context: Context): Size {
            val size = context.resources.getDimensionPixelSize(DimenRes.dimen_36dp)
            return Size(size, size)
        }
    }

    override fun fetchSpecificThumbnail(
        originPath: String,
        thumbnailPath: String,
        thumbnailSize: Size
    ): Boolean {
        val context = MyApplication.getAppContext()
        val docThumbnailFactory = DocThumbnailLoaderFactory.getInstance(context)
        // Without a factory there is nothing to wait for; false sends the base class to the
        // default icon.
        if (docThumbnailFactory == null) {
            LogUtils.errorWithTag(
                "DocThumbnailFetcher",
                "fetchSpecificThumbnail doc factory is null"
            )
            return false
        }
        val found = Ref.BooleanRef()
        docThumbnailFactory.loadThumbnail(
            DocThumbnail(originPath, baseFile.modifiedTime, baseFile.size),
            thumbnailSize.width,
            thumbnailSize.height,
            object : IDocThumbnailCallback {
                override fun onDataReady(uri: Uri) {
                    LogUtils.debugWithTag(
                        "DocThumbnailFetcher",
                        "fetchSpecificThumbnail onDataReady $uri"
                    )
                    try {
                        val resolver = context.contentResolver
                        // use closes the stream even when saveStream throws, and a null stream
                        // leaves found false.
                        resolver.openInputStream(uri).use { inputStream ->
                            if (inputStream != null) {
                                val streamLength = inputStream.available()
                                LogUtils.warnWithTag(
                                    "DocThumbnailFetcher",
                                    "fetchSpecificThumbnail onDataReady length:$streamLength"
                                )
                                // available() serves as the emptiness check, so a stream reporting
                                // 0 bytes is not saved and found stays false.
                                if (streamLength > 0) {
                                    BitmapUtils.saveStream(inputStream, thumbnailPath)
                                    found.element = true
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        LogUtils.errorWithTagAndThrowable(
                            "DocThumbnailFetcher",
                            "fetchSpecificThumbnail onDataReady error",
                            t
                        )
                    }
                    // Released after the try/catch, so the waiting caller is woken on success, on
                    // empty data and on copy errors alike.
                    LockUtils.releaseLock(lock)
                }

                override fun onLoadFailed(e: Throwable) {
                    LogUtils.errorWithTagAndThrowable(
                        "DocThumbnailFetcher",
                        "fetchSpecificThumbnail onLoadFailed",
                        e
                    )
                    LockUtils.releaseLock(lock)
                }
            })
        // The wait is skipped only when onDataReady had already saved data before loadThumbnail
        // returned.
        if (!found.element) {
            LogUtils.debugWithTag("DocThumbnailFetcher", "fetchSpecificThumbnail start...")
            LockUtils.waitLock(lock, 3000)
        }
        // False if the wait ended before any data was saved; the base class then uses the default
        // icon.
        return found.element
    }

    override fun isSpecificEnabled(): Boolean {
        val context = MyApplication.getAppContext()
        return ThumbnailManager.isDocThumbnailSupported(context)
    }
}
