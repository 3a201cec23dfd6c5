package app.transfer

import app.filelist.FileItem2
import app.fileops.operate.FileInfo
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils

/**
 * Only the path and local type are copied; other FileItem2 fields keep their defaults.
 */
fun FileInfo.toDownloadTask(): FileItem2 {
    val task = FileItem2()
    task.path = data
    // falls back to type 1 when the extension is not recognized
    task.localType = FileTypeHelper.getTypeByExtension(ApkFileUtils.getFileExtension(displayName)) ?: 1
    return task
}
