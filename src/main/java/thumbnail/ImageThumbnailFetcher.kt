/*
 * Renders an image's thumbnail with ThumbnailUtils.createImageThumbnail at the requested size and
 * saves it to the cache path; getThumbnailSize gives the 200x200 size that the factory uses for
 * images, for type 64 and for unmatched types.
 */
package thumbnail

import android.media.ThumbnailUtils
import android.os.CancellationSignal
import android.util.Size
import com.velvatra.common.utils.BitmapUtils
import com.velvatra.common.utils.LogUtils
import java.io.File
import java.io.IOException

class ImageThumbnailFetcher : BaseThumbnailFetcher() {
    companion object {
        @JvmStatic
        fun getThumbnailSize() = Size(200, 200)
    }

    override fun fetchSpecificThumbnail(
        originPath: String,
        thumbnailPath: String,
        thumbnailSize: Size
    ): Boolean {
        // Only an IOException maps to false, sending the base class to the default icon; other
        // exceptions propagate to the caller.
        return try {
            val thumbnail = ThumbnailUtils.createImageThumbnail(
                File(originPath),
                thumbnailSize,
                CancellationSignal()
            )
            BitmapUtils.saveBitmap(thumbnail, thumbnailPath)
            true
        } catch (e: IOException) {
            LogUtils.errorWithTagAndThrowable(
                "ImageThumbnailFetcher",
                "fetchSpecificThumbnail error ",
                e
            )
            false
        }
    }
}
