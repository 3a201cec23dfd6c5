package app.fileinfo

import app.filelist.FileItem2
import com.velvatra.common.helper.FileTypeHelper
import java.io.File

/** A file or folder named by its path (a destination or a listed child), filled from the file system. */
class DestPathHolder(val destPath: String) : FileItem2() {
    init {
        val file = File(destPath)
        path = destPath
        displayName = file.name
        isDirectory = file.isDirectory
        size = if (isDirectory) 0L else file.length()
        dateModified = file.lastModified()
        fileType = if (isDirectory) 2 else FileTypeHelper.getFileType(destPath)
    }
}
