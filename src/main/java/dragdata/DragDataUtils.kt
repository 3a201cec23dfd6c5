package dragdata

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.DragEvent
import com.velvatra.common.dragselection.FileDragDropScanner
import com.velvatra.common.dragselection.action.DragPayload
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.FileManagerLog
import storage2.StoragePaths
import java.io.File

/**
 * Reads what a drop carries into a [DragPayload], resolves dropped URIs to local paths and routes
 * a payload to the file work that fits it.
 */
object DragDataUtils {
    private const val TAG = "DragDataUtils"
    private const val TAG_PREFIX = "drag_from_fragment_"
    private const val TAG_FILE_MANAGER = "drag_from_file_manager"

    /**
     * The clip of [event]: each item's URI, text and HTML, plus the folder paths that a drag from
     * this app lists in the clip description.
     */
    @JvmStatic
    fun getDragPayload(event: DragEvent?): DragPayload {
        val payload = DragPayload()
        val clipData = event?.clipData ?: return payload
        for (i in 0 until clipData.itemCount) {
            val item = clipData.getItemAt(i)
            item.uri?.let { payload.uriList.add(it) }
            val text = item.text
            if (!text.isNullOrEmpty()) payload.textList().add(text.toString())
            val html = item.htmlText
            if (!html.isNullOrEmpty()) payload.htmlList().add(html)
        }
        clipData.description?.extras?.getStringArray(FileDragDropScanner.FOLDER_PATH_LIST)?.let { folders ->
            folders.filterNotNull().forEach { payload.folderPathList().add(it) }
        }
        FileManagerLog.debugWithTag(TAG, "getDragPayload $payload")
        return payload
    }

    /**
     * Resolves [uris] to local paths: a file URI or a media URI to its file, a URI of another
     * app's provider to the file its data column names. Resolved paths under Android/data can't be
     * taken; the others are media or private files and file paths. URIs that don't resolve stay
     * URIs.
     */
    @JvmStatic
    fun buildPayload(context: Context, uris: List<Uri?>): DragPayload {
        val payload = DragPayload()
        for (uri in uris) {
            uri ?: continue
            val path = resolvePath(context, uri)
            when {
                path == null -> payload.uriList.add(uri)
                AndroidDataHelper.startsWithAndroidData(path) -> payload.unsupportedFiles.add(path)
                else -> {
                    if (File(path).isDirectory) {
                        payload.folderPathList().add(path)
                    } else {
                        payload.filePathList().add(path)
                    }
                    if (isMediaUri(uri)) payload.mediaFiles.add(path) else payload.privateFiles.add(path)
                }
            }
        }
        FileManagerLog.debugWithTag(TAG, "buildPayload $payload")
        return payload
    }

    private fun resolvePath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path?.takeIf { File(it).exists() }
        }
        if (!isContentUri(uri)) return null
        return runCatching {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
        }.onFailure {
            FileManagerLog.warnWithTag(TAG, "resolvePath $uri: ${it.message}")
        }.getOrNull()?.takeIf { File(it).exists() }
    }

    /**
     * Runs [onFiles] when the payload holds files or folders it can move, [onOther] when it only
     * holds content to copy in (URIs of other apps, text, HTML), and returns what the one run
     * returns.
     */
    @JvmStatic
    fun dispatchDrop(
        payload: DragPayload,
        activity: Activity,
        onFiles: () -> Boolean,
        onOther: () -> Boolean
    ): Boolean {
        val hasFiles = payload.filePathList().isNotEmpty() || payload.folderPathList().isNotEmpty() ||
            (payload.uriList.isNotEmpty() && payload.uriList.all { it?.scheme == ContentResolver.SCHEME_FILE })
        FileManagerLog.debugWithTag(TAG, "dispatchDrop ${activity.localClassName} hasFiles $hasFiles")
        return if (hasFiles) onFiles() else onOther()
    }

    @JvmStatic
    fun isContentUri(uri: Uri): Boolean = uri.scheme == ContentResolver.SCHEME_CONTENT

    /** A uri of a file on a connected remote computer (its paths are under "/remote_mac"). */
    @JvmStatic
    fun isRemoteUri(uri: String): Boolean = uri.contains("/remote_mac", ignoreCase = true)

    @JvmStatic
    fun isMediaUri(uri: Uri): Boolean = isContentUri(uri) && uri.authority == MediaStore.AUTHORITY

    /** A content URI of another app's provider (not the media store). */
    @JvmStatic
    fun isPrivateUri(uri: Uri): Boolean = isContentUri(uri) && uri.authority != MediaStore.AUTHORITY

    /** Whether [tag] is one of the labels this app puts on its own drags. */
    @JvmStatic
    fun isDragTagValid(tag: String?): Boolean =
        tag != null && (tag == TAG_FILE_MANAGER || tag.startsWith(TAG_PREFIX))

    /** The page id in a "drag_from_fragment_<id>" label; -1 for any other label. */
    @JvmStatic
    fun getDragCategory(tag: String?): Int =
        tag?.takeIf { it.startsWith(TAG_PREFIX) }?.removePrefix(TAG_PREFIX)?.toIntOrNull() ?: -1

    /** Where dropped content lands when the target names no folder: Download on the storage. */
    @JvmStatic
    fun getDefaultPath(): String = StoragePaths.downloadRoot + File.separator + "Download"

    /** Whether any file URI points into Android/data, which the upload can't read. */
    @JvmStatic
    fun containsPrivateDirectory(uris: List<Uri>, context: Context): Boolean = uris.any { uri ->
        val path = if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path else resolvePath(context, uri)
        path != null && AndroidDataHelper.startsWithAndroidData(path)
    }

    /** The URIs to upload: folders give the files inside them; other URIs stay as they are. */
    @JvmStatic
    fun filterFileUrls(uris: List<Uri>): ArrayList<Uri> {
        val result = ArrayList<Uri>()
        for (uri in uris) {
            val path = uri.path
            if (uri.scheme == ContentResolver.SCHEME_FILE && path != null && File(path).isDirectory) {
                File(path).walkTopDown().filter { it.isFile }.forEach { result.add(Uri.fromFile(it)) }
            } else {
                result.add(uri)
            }
        }
        return result
    }
}
