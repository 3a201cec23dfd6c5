/*
 * Takes a video's thumbnail from its frame at time 0, using a Glide bitmap request sized to the
 * target. It blocks up to 3000 ms for the result, saves it to the cache path and clears the
 * request afterwards on every path. Any failure returns false, so the base class uses the default
 * icon.
 */
package thumbnail

import android.util.Size
import app.threads.ThreadUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.BitmapUtils
import com.velvatra.common.utils.LogUtils
import java.util.concurrent.TimeUnit

class VideoThumbnailFetcher : BaseThumbnailFetcher() {
    companion object {
        @JvmStatic
        fun getThumbnailSize() = Size(200, 200)
    }

    override fun fetchSpecificThumbnail(
        originPath: String,
        thumbnailPath: String,
        thumbnailSize: Size
    ): Boolean {
        return fetchVideoFirstFrame(originPath, thumbnailPath, thumbnailSize)
    }

    private fun fetchVideoFirstFrame(
        originPath: String,
        thumbnailPath: String,
        thumbnailSize: Size
    ): Boolean {
        val context = MyApplication.getAppContext()
        val fetcher = Glide.with(context)
            .asBitmap()
            .load(originPath)
            .override(thumbnailSize.width, thumbnailSize.height)
            .apply(RequestOptions().frame(0L))
            .submit()
        LogUtils.debugWithTag(
            "VideoThumbnailFetcher",
            "fetchVideoFirstFrame start..."
        )
        return try {
            // The value of runComputation is returned directly, so true means the bitmap was
            // saved.
            ThreadUtils.runComputation {
                // 最多等待3s
                val thumbnail = fetcher.get(3000, TimeUnit.MILLISECONDS)
                BitmapUtils.saveBitmap(thumbnail, thumbnailPath)
                LogUtils.debugWithTag(
                    "VideoThumbnailFetcher",
                    "fetchVideoFirstFrame success..."
                )
                true
            }
        } catch (t: Throwable) {
            // A timeout, a decode error or an interruption from the blocking get all end here and
            // yield false.
            LogUtils.errorWithTagAndThrowable(
                "VideoThumbnailFetcher",
                "fetchVideoFirstFrame error",
                t
            )
            false
        } finally {
            // Runs on every path, cancelling the request if it is still pending and releasing its
            // bitmap back to Glide.
            Glide.with(context).clear(fetcher)
        }
    }
}
