package cardimage

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileIconUtils

/** A file type's icon as the card host names drawables ("@drawable/name"). */
object IconResolver {
    @JvmStatic
    fun iconFor(type: Int): String =
        "@drawable/" + MyApplication.appContext.resources.getResourceEntryName(FileIconUtils.getIconRes(type))
}
