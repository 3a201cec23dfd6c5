package fileicon

import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileIconUtils

/**
 * The icon a transfer card shows for its files: the type's icon when all files are of one type,
 * else the unknown-file icon.
 */
object FileIconHelper {
    @JvmStatic
    fun iconOf(files: List<String>): Int {
        val type = files.map { FileTypeHelper.getFileType(it) }.distinct().singleOrNull() ?: FileTypeHelper.UNKNOWN
        return FileIconUtils.getIconRes(type)
    }
}
