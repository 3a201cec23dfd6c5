package file.helper

import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import app.filelist.FileItem
import app.fileinfo.DestPathHolder
import java.io.File
import java.io.IOException
import thumbnail.ThumbnailFetcherFactory

object FileHelper {

    @JvmStatic
    @Throws(IOException::class)
    fun readFileBytes(file: File) = file.readBytes()

    @JvmStatic
    fun getDisplayName(file: FileItem) =
        when {
            FileTypeHelper.isApk(file.path) -> file.displayName ?: ""
            FileTypeHelper.isMediaFile(file.path) -> ThumbnailFetcherFactory.fetchThumbnail(file)
            else -> ""
        }

    @JvmStatic
    fun getFileUri(file: FileItem, type: Int) =
        UriHelper.getFileUri(file, null, type).toString()

    @JvmStatic
    fun getPathUri(path: String, type: Int) = getFileUri(DestPathHolder(path), type)

    @JvmStatic
    @Throws(IOException::class)
    fun readAppDataBytes() = readFileBytes(File(appDataPath))

    @JvmStatic
    val appDataPath: String
        get() {
            val context = MyApplication.appContext
            val packageName = context.packageName
            return ThumbnailFetcherFactory.fetchPackageThumbnail(context, packageName)
        }
}
