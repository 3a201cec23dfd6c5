package filemanager.card

import com.velvatra.common.MyApplication
import java.io.File

/**
 * Where the cards' thumbnails are kept: one file per path, modify time and size, so a changed
 * file gets a new thumbnail.
 */
object ThumbnailPaths {
    @JvmStatic
    fun supportsThumbnail(type: Int): Boolean = type == 4 || type == 16

    @JvmStatic
    fun getThumbnailPath(path: String, time: Long, size: Long): String {
        val dir = File(MyApplication.appContext.filesDir, "card_thumbnail")
        return File(dir, "${(path + time + size).hashCode().toUInt()}.png").absolutePath
    }
}
