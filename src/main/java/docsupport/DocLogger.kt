package docsupport

import android.util.Log
import com.velvatra.thumbnail.ThumbnailManager

/**
 * Log of the document-thumbnail loaders, under the thumbnail module's base tag.
 */
object DocLogger {

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (ThumbnailManager.isLogEnabled()) {
            Log.d(ThumbnailManager.getBaseLogTag(), "$tag: $msg")
        }
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(ThumbnailManager.getBaseLogTag(), "$tag: $msg")
    }
}
