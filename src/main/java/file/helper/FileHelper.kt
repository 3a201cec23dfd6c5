/*
 * Collects static file helpers that Java can call: reading a file's bytes, choosing a display
 * string by file type, building URI strings, and finding and reading a data file whose path comes
 * from the thumbnail fetcher for the app's own package.
 */
package file.helper

import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import app.filelist.FileItem
import app.fileinfo.DestPathHolder
import android.content.Context
import android.widget.ImageView
import app.filelist.FileItem2
import com.velvatra.common.utils.FileIconUtils
import java.io.File
import java.io.IOException
import thumbnail.ThumbnailFetcherFactory

object FileHelper {

    /**
     * Loads the whole file into memory at once; a missing or unreadable file reaches the caller as
     * an IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readFileBytes(file: File) = file.readBytes()

    @JvmStatic
    fun getDisplayName(file: FileItem) =
        when {
            // The APK check runs first, so it wins if both checks match; a null display name
            // becomes an empty string.
            FileTypeHelper.isApk(file.path) -> file.displayName ?: ""
            // Media paths take the string from the thumbnail fetcher; paths that match neither
            // check get an empty string.
            FileTypeHelper.isMediaFile(file.path) -> ThumbnailFetcherFactory.fetchThumbnail(file)
            else -> ""
        }

    @JvmStatic
    fun getFileUri(file: FileItem, type: Int) =
        UriHelper.getFileUri(file, null, type).toString()

    /**
     * Wrapping the bare path in DestPathHolder sends it through the same UriHelper call as a
     * FileItem.
     */
    @JvmStatic
    fun getPathUri(path: String, type: Int) = getFileUri(DestPathHolder(path), type)

    @JvmStatic
    @Throws(IOException::class)
    fun readAppDataBytes() = readFileBytes(File(appDataPath))

    @JvmStatic
    val appDataPath: String
        get() {
            // The path is worked out again on every read from the application context's package
            // name; nothing is cached.
            val context = MyApplication.appContext
            val packageName = context.packageName
            return ThumbnailFetcherFactory.fetchPackageThumbnail(context, packageName)
        }

    /** This helper, under the name the drive search holders use. */
    val instance: FileHelper get() = this

    /** Shows the icon of [file]'s type in [imageView]; without a file, the icon for other files. */
    fun setFileIcon(context: Context, file: FileItem2?, cornerRadius: Int, imageView: ImageView) {
        imageView.setImageDrawable(FileIconUtils.getDrawable(context, file?.fileType ?: -1))
    }
}
