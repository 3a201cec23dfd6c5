package album2

import bribeza.FileTypeResolver
import com.oplus.fileservice.bean.WebFileBean
import dateutil.DateFormatter
import java.io.File

/**
 * A file-service bean filled from the file or folder at [path]: folders are typed "files", files
 * by their extension.
 */
class PathFileBean(path: String) : WebFileBean() {
    init {
        val file = File(path)
        mFilePath = path
        mFileName = file.name
        mDateModified = file.lastModified()
        mLastModifyDate = DateFormatter.format(mDateModified)
        if (file.isDirectory) {
            mFileType = "files"
        } else {
            mFileFormat = file.extension
            mFileType = FileTypeResolver.resolve(mFileFormat)
            mFileSize = file.length()
        }
    }
}
