package com.velvatra.fileoperate

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.format.Formatter
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers the file operations share: paths of dropped or shared content, files written from
 * dropped text, free-space checks and the notices that go with them.
 */
object FileOperateUtil {
    private const val TAG = "FileOperateUtil"
    private const val DROP_DIR = "drop"
    private const val DFM_TEMP_DIR = "dfm_temp"

    /** Code the third value of [copyToTempFileByDfm] carries when the copy fails. */
    const val ERROR_COPY_FAILED = 8

    /** The file path behind a uri: a file uri's path, a media row's data column, else the uri. */
    @JvmStatic
    fun getPathFromUri(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path ?: uri.toString()
        }
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) {
                    val path = it.getString(0)
                    if (!path.isNullOrEmpty()) return path
                }
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "getPathFromUri failed: ${e.message}")
        }
        return uri.toString()
    }

    /** A name for the index-th dropped text: "drop_<time>_<index><extension>". */
    @JvmStatic
    fun buildFileName(index: Int, extension: String): String {
        val time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "drop_${time}_$index$extension"
    }

    /** Writes [text] to a file of that name under the app's drop folder and returns its path. */
    @JvmStatic
    fun saveTextToFile(text: CharSequence, context: Context, fileName: String): String {
        val dir = File(context.cacheDir, DROP_DIR)
        dir.mkdirs()
        val file = File(dir, fileName)
        file.writeText(text.toString())
        return file.absolutePath
    }

    @JvmStatic
    fun handleCopyError(context: Context?, detail: String?) {
        FileManagerLog.warnWithTag(TAG, "copy error: $detail")
        notifyCopyFailed()
    }

    @JvmStatic
    fun notifyCopyFailed() {
        ToastUtils.showToast(StringRes.unable_to_paste)
    }

    /**
     * Copies a file of the distributed file system into the app's temp folder so tools that need a
     * local file can read it. Returns (success, the copy, error code).
     */
    @JvmStatic
    fun copyToTempFileByDfm(source: FileItem2, target: FileItem2): Triple<Boolean, FileItem2?, Int> {
        val sourcePath = source.path ?: return Triple(false, null, ERROR_COPY_FAILED)
        val dir = File(MyApplication.appContext.cacheDir, DFM_TEMP_DIR)
        dir.mkdirs()
        val size = File(sourcePath).length()
        if (!hasEnoughSpace(dir.absolutePath, size)) {
            return Triple(false, null, ERROR_COPY_FAILED)
        }
        val dest = File(dir, File(sourcePath).name)
        dest.delete()
        target.path = dest.absolutePath
        target.displayName = dest.name
        if (!JavaFileHelper.copyFile(source, target)) {
            return Triple(false, null, ERROR_COPY_FAILED)
        }
        target.size = dest.length()
        return Triple(true, target, 0)
    }

    @JvmStatic
    fun hasEnoughSpace(path: String?, size: Long): Boolean {
        path ?: return false
        var dir: File? = File(path)
        while (dir != null && !dir.exists()) dir = dir.parentFile
        return dir != null && dir.usableSpace >= size
    }

    @JvmStatic
    fun showSpaceNotEnoughNotice(activity: Activity?) {
        ToastUtils.showToast(StringRes.storage_space_not_enough)
    }

    @JvmStatic
    fun showSaveFailNotice() {
        ToastUtils.showToast(StringRes.drag_saved_fail)
    }

    @JvmStatic
    fun showSaveSuccessNotice(activity: Activity?, path: String?) {
        ToastUtils.showToast(MyApplication.appContext.getString(R.string.file_saved_to, path ?: ""))
    }

    @JvmStatic
    fun formatSize(size: Long): String = Formatter.formatFileSize(MyApplication.appContext, size)

    /** The used share of a volume in thousandths (a storage bar's range): free 25 of total 100 gives 750. */
    @JvmStatic
    fun calcProgress(freeSpace: Long, totalSpace: Long): Int {
        if (totalSpace <= 0) return 0
        return ((totalSpace - freeSpace) * 1000 / totalSpace).toInt()
    }

    /** A file item for shared content: its path (or the uri), display name and size. */
    @JvmStatic
    fun getFileBeanFromUri(context: Context, uri: Uri): FileItem2 {
        val item = FileItem2()
        item.path = getPathFromUri(context, uri)
        item.uri = uri
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    item.displayName = it.getString(0)
                    item.size = it.getLong(1)
                }
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "getFileBeanFromUri failed: ${e.message}")
        }
        if (item.displayName == null) item.displayName = File(item.path ?: "").name
        return item
    }

    /** The same item, for content that is to be saved into the file manager. */
    @JvmStatic
    fun getFileBeanForSave(context: Context, uri: Uri): FileItem2 = getFileBeanFromUri(context, uri)
}
