/*
 * Fills a result Intent for a picked path: makes sure the file exists, puts its absolute path
 * under returnKey, sets a file URI as data and grants read and write access.
 */
package folder.picker

import android.content.Intent
import app.filelist.FileItem2
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.FileManagerLog
import java.io.File
import java.io.IOException

object FolderPickerUtil {

    @JvmStatic
    fun putFolderResult(data: Intent, filePath: String?, returnKey: String) {
        try {
            val file = File(filePath)
            // An existing file is left as is; the boolean result is not checked.
            file.createNewFile()
            val fileItem2 = FileItem2()
            fileItem2.path=file.absolutePath
            val uri = UriHelper.getFileUri(fileItem2)
            data.putExtra(returnKey, file.absolutePath)
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            data.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            data.data = uri
        } catch (e: IOException) {
            FileManagerLog.errorWithTag("FolderPickerUtil", "onSelect e:$e")
        }
    }
}
