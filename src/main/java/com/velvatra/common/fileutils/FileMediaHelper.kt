/*
 * Finds, updates, removes and scans rows for local files in the Android MediaStore, and maps paths
 * and content uris back to paths, ids and file details. Callers use it as a stateless singleton;
 * every query goes through the application's ContentResolver and closes its cursor on every exit.
 * The image id list starts from a clicked file and its sibling list. Paths go through
 * getMediaIdsFromDataList and queryMediaIds, which grow a window of ids around the clicked item.
 * limitMediaIds then trims that list to 2000 entries. Writes first call
 * AppState.isDatabaseOperation and resolve the target table from fileType and the storage volume.
 */
package com.velvatra.common.fileutils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import app.compat.MediaScannerCompat
import app.compat.MimeTypes
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.VersionUtils
import fileinfo.ApkFileInfo
import media.MediaItem
import java.io.File
import java.util.Locale

object FileMediaHelper {

    private const val TAG = "FileMediaHelper"

    private val imageProjection = arrayOf(
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.ORIENTATION,
        MediaStore.Images.Media._ID,
        "cshot_id",
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DISPLAY_NAME
    )

    private val fileProjection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.MIME_TYPE
    )

    val videoUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    val audioUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

    val imageUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * Generic files table on the "external" volume; getFileMediaId, queryTitle and
     * updateWithFileUri fall back to it when no image, video or audio table applies.
     */
    val filesUri: Uri = MediaStore.Files.getContentUri("external")

    // 获得用于专辑查看的媒体id，和FileList中元素顺序一致
    @JvmStatic
    fun getMediaImageIds(curFile: FileItem2, fileList: List<FileItem2>?): ArrayList<String> {
        LogUtils.debugWithTag(TAG, "getMediaImgIds: fileList size=" + fileList?.size)
        // Only items with fileType 4 are kept, in list order, so the returned ids follow the same
        // order as the gallery list.
        val beans = ArrayList<FileItem2>()
        fileList?.let {
            for (fileBean: FileItem2 in it) {
                if (fileBean.fileType == 4)
                    beans.add(fileBean)
            }
        }
        // With no fileType 4 items, the result holds at most the clicked file's own id, and is
        // empty when that lookup finds no row.
        if (beans.isEmpty()) {
            LogUtils.debugWithTag(TAG, "queryBeanList is empty")
            val result = ArrayList<String>()
            getFileMediaId(curFile)?.also { id ->
                result.add(id.toString())
            }
            return result
        }
        val result = getMediaIdsFromDataList(curFile, beans)

        LogUtils.debugWithTag(TAG, "getMediaImgIds: media size=" + result.size)
        // The window built from paths can overshoot 2000 ids by a batch, so it is trimmed here,
        // centred on the clicked file.
        limitMediaIds(curFile, result)
        return result
    }

    @JvmStatic
    fun hasMediaId(fileBean: FileItem2): Boolean {
        // Only fileType 4 items with a positive size are looked up; any other item answers false
        // without a query.
        if (fileBean.fileType == 4 && fileBean.size > 0) {
            getFileMediaId(fileBean)?.let {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun limitMediaIds(curFile: FileItem2, mediaIds: ArrayList<String>) {
        if (mediaIds.size > 2000) {
            // If the clicked file has no id, half the list size is used as a search key; it is
            // matched as a string against the ids, so it usually finds nothing and the first
            // branch keeps the first 2000.
            val curId = getFileMediaId(curFile) ?: (mediaIds.size / 2)
            val curIdString = curId.toString()
            LogUtils.debugWithTag(
                TAG,
                "限制之前，文件位置 index=" + mediaIds.indexOf(curIdString) + " mediaIds size=" + mediaIds.size
            )
            // Each pass cuts the tail after toIndex and the head before fromIndex. Example: 3000
            // ids with the current one at index 1500 gives from 500 and to 2500, which leaves 2000
            // ids with the current one at index 1000.
            while (mediaIds.size > 2_000) {
                val curCount = mediaIds.indexOf(curIdString)
                var fromIndex: Int
                var toIndex = mediaIds.size
                // When the current id sits within the first 1000, or is not found at all (index
                // -1), the first 2000 are kept.
                if (curCount < 1_000) {
                    fromIndex = 0
                    toIndex = 2_000
                } else if (curCount > mediaIds.size - 1_000) {
                    fromIndex = mediaIds.size - 2_000
                } else {
                    fromIndex = curCount - 1_000
                    toIndex = curCount + 1_000
                }
                // The range checks skip a cut that would be empty, such as toIndex equal to the
                // size or fromIndex of 0.
                if (toIndex in 1..(mediaIds.size - 1)) {
                    mediaIds.subList(toIndex, mediaIds.size).clear()
                }
                if (fromIndex in 1..<curCount) {
                    mediaIds.subList(0, fromIndex).clear()
                }
            }
            LogUtils.debugWithTag(
                TAG,
                "限制之后，文件位置 index=" + mediaIds.indexOf(curIdString) + " mediaIds size=" + mediaIds.size
            )
        }
    }

    // 非法的卷名一律按internal处理
    fun sanitizeVolume(volume: String?): String? {
        // Null and empty input both come back as the internal volume, so this never actually
        // returns null.
        if (TextUtils.isEmpty(volume)) {
            LogUtils.debugWithTag(TAG, "checkArgumentVolume volume is " + volume)
            return MediaStore.VOLUME_INTERNAL
        }
        if (MediaStore.VOLUME_INTERNAL == volume) {
            return volume
        } else if (MediaStore.VOLUME_EXTERNAL == volume) {
            return volume
        } else if ("external_primary" == volume) {
            return volume
        } else {
            // Any name other than the three fixed ones must consist only of lowercase hex digits
            // and '-'. For example, "1a2b-3c4d" passes, while "1A2B-3C4D" or "sd card" become
            // internal.
            val length = volume?.length ?: 0
            for (i in 0..<length) {
                val c = volume?.get(i)
                if ((c !in 'a'..'f') && (c !in '0'..'9') && c != '-') {
                    LogUtils.debugWithTag(TAG, "checkArgumentVolume Invalid volume: " + volume)
                    return MediaStore.VOLUME_INTERNAL
                }
            }
        }
        return volume
    }

    fun deleteFromMediaDB(file: FileItem2): Boolean {
        val context: Context = MyApplication.context
        if (file.path.isNullOrEmpty()) {
            return false
        }
        // When AppState declines a database operation for this path, the call counts as a success
        // and the database is left untouched.
        if (!AppState.isDatabaseOperation(context, file.path)) {
            return true
        }
        val baseUri = MediaStore.Files.getContentUri("external") ?: return false
        val targetUriBuilder = baseUri.buildUpon()
        // The "deletedata=false" parameter is added to every delete and to the follow-up query
        // made here.
        targetUriBuilder.appendQueryParameter("deletedata", "false")
        val targetUri = targetUriBuilder.build()
        val selection: String?
        val selectionArgs: Array<String?>
        // For fileType 2 the pattern matches every row whose path starts with the path plus a
        // separator. For "/sdcard/A" that is "/sdcard/A/%", which does not match "/sdcard/AB/x".
        if (file.fileType == 2) {
            selection = MediaStore.Files.FileColumns.DATA + " like ?"
            selectionArgs = arrayOf(file.path + File.separator + "%")
        } else {
            selection = MediaStore.Files.FileColumns.DATA + " = ?"
            selectionArgs = arrayOf(file.path)
        }
        var cursor: Cursor? = null
        try {
            LogUtils.verboseWithTag(
                TAG,
                "uri=" + targetUri + "|where =" + selection + selectionArgs[0]
            )
            // The row for the fileType 2 path itself is deleted separately by exact match, because
            // the prefix pattern does not match it. Its count is not used for the result.
            if (file.fileType == 2) {
                context.contentResolver.delete(
                    targetUri,
                    MediaStore.Files.FileColumns.DATA + " = ?",
                    arrayOf(file.path)
                )
            }
            val count = context.contentResolver.delete(targetUri, selection, selectionArgs)
            LogUtils.verboseWithTag(TAG, "count =" + count)
            // Zero deleted rows still count as success if a recheck finds no matching row left. A
            // null cursor is treated the same way. Remaining rows, or any exception, give false.
            if (count > 0) {
                return true
            } else {
                cursor = context.contentResolver.query(
                    targetUri,
                    arrayOf(MediaStore.Files.FileColumns._ID),
                    selection,
                    selectionArgs,
                    null as String?
                )
                if (cursor == null || cursor.count == 0) {
                    return true
                }
            }
        } catch (e: Exception) {
            LogUtils.verboseWithTag(TAG, e.toString())
            return false
        } finally {
            cursor?.close()
        }
        return false
    }

    fun updateWithFileUri(
        context: Context,
        values: ContentValues?,
        where: String?,
        selectionArgs: Array<String?>?
    ): Boolean {
        try {
            val rows = context.contentResolver.update(
                filesUri,
                values,
                where,
                selectionArgs
            )
            // Any non-negative row count, including zero, is reported as success. Only an
            // exception gives false.
            if (rows >= 0) {
                return true
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag(TAG, "doAgainWithFileUri, but still error! " + e.message)
        }
        return false
    }

    fun getPathHash(path: String?): String? {
        // Lowercases with the default locale and returns String.hashCode as decimal text, which
        // may be negative. Paths that differ only in case get the same value.
        // updateFileNameInMediaDB stores it as the bucket id.
        return path?.lowercase(Locale.getDefault())?.hashCode()?.toString()
    }

    fun getFileInfo(context: Context, uri: Uri?): FileItem2 {
        val fileItem = FileItem2()
        // A null uri yields an item with an empty name and path and a size of 0. If the query
        // fails or returns no rows, the item keeps the values FileItem2 starts with.
        if (uri == null) {
            fileItem.name = ""
            fileItem.size = 0
            fileItem.path = ""
            return fileItem
        }

        val projection = arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            MediaStore.Files.FileColumns.DATA
        )
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes 0, 1 and 2 follow the projection order: display name, size, data
                // path.
                fileItem.name = cursor.getString(0)
                fileItem.size = cursor.getLong(1)
                fileItem.path = cursor.getString(2)
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
        } finally {
            cursor?.close()
        }

        return fileItem
    }

    fun getMediaIdsFromDataList(
        curFile: FileItem2, fileList: List<FileItem2>
    ): ArrayList<String> {
        val result = ArrayList<String>()

        // Null paths are dropped, so indexes into scanList can differ from fileList indexes when
        // some items have no path.
        @Suppress("UNCHECKED_CAST")
        val scanList = fileList.mapNotNull { it.path }.toCollection(ArrayList()) as ArrayList<String>

        val startTime = System.currentTimeMillis()
        var curCount = scanList.indexOf(curFile.path)
        // If the clicked file's path is absent from the list, only its own id is returned, or an
        // empty list when it has none.
        if (curCount < 0) {
            LogUtils.debugWithTag(TAG, "点击的文件不在被查询的列表里")
            val result2 = ArrayList<String>()
            getFileMediaId(curFile)?.also { id ->
                result2.add(id.toString())
            }
            return result2
        }
        // For more than 2000 paths, scanList is cut down to the clicked index minus 1000 through
        // plus 999. The tail beyond that becomes rightArray and the head before it becomes
        // leftArray.
        if (scanList.size > 2_000) {
            var rightArray: ArrayList<String>? = null
            var leftArray: ArrayList<String>? = null
            if (curCount + 1_000 < scanList.size) {
                rightArray = ArrayList(scanList.subList(curCount + 1_000, scanList.size))
                scanList.subList(curCount + 1_000, scanList.size).clear()
            }
            // From here curCount holds the start of the middle window, not the clicked index. When
            // the window starts at 0 or earlier, there is no left part.
            curCount -= 1_000
            if (curCount > 0) {
                leftArray = ArrayList(scanList.subList(0, curCount))
                scanList.subList(0, curCount).clear()
            }
            LogUtils.debugWithTag(
                TAG,
                "leftArray size=" + (leftArray?.size
                    ?: 0) + " fileDataList size=" + scanList.size + " rightArray size=" + (rightArray?.size
                    ?: 0)
            )
            result.addAll(queryMediaIds(scanList.toTypedArray()))
            // Only paths that have a row with a positive size produce ids, so missing rows make
            // the loop pull more batches. Each pass adds up to 500 ids from the front of the right
            // part, then up to 500 from the end of the left part.
            while (result.size < 2_000) {
                // The loop also ends when both remainders are used up, so the result can stay
                // below 2000.
                if (leftArray.isNullOrEmpty() && rightArray.isNullOrEmpty()) {
                    break
                }
                if (!rightArray.isNullOrEmpty()) {
                    val list = rightArray
                    val toIndex = if (list.size > 500) 500 else list.size
                    val subList = list.subList(0, toIndex)
                    subList.let {
                        result.addAll(queryMediaIds(it.toTypedArray()))
                    }
                    list.subList(0, toIndex).clear()
                    // The check runs right after the right batch, before the left batch is added,
                    // so the result may exceed 2000. Example: 5000 paths clicked at 100 gives a
                    // middle of 1100, then 1600, then 2100, which ends the loop.
                    if (result.size > 2_000) {
                        break
                    }
                }
                leftArray?.takeIf {
                    it.isNotEmpty()
                }?.let { list ->
                    val fromIndex = if (list.size > 500) list.size - 500 else 0
                    val subList = list.subList(fromIndex, list.size)
                    // Left batches are inserted at position 0, so ids keep the list order while
                    // the window grows toward the front.
                    result.addAll(0, queryMediaIds(subList.toTypedArray()))
                    list.subList(fromIndex, list.size).clear()
                }
            }
        } else {
            result.addAll(
                queryMediaIds(scanList.toTypedArray())
            )
        }
        val nowTime = System.currentTimeMillis()
        LogUtils.debugWithTag(
            TAG,
            "getMediaIdFromDataList: result size=" + result.size + " time=" + (nowTime - startTime)
        )
        return result
    }

    fun getMediaType(path: String?): Int {
        // Empty paths and paths that MimeTypes cannot match give 0. Otherwise image, video, audio
        // and document types give 1, 2, 3 and 10003.
        if (TextUtils.isEmpty(path)) {
            return 0
        }
        val registry = MimeTypes
        val info = registry.findEntry(path) ?: return 0
        var mediaType = if (registry.isImage(info.mimeType)) {
            1
        } else if (registry.isVideo(info.mimeType)) {
            2
        } else if (registry.isAudio(info.mimeType)) {
            3
        } else if (registry.isDocument(info.mimeType)) {
            10003
        } else {
            0
        }
        // Below API 30, an apk extension overrides the result with 10002. Otherwise, a category
        // accepted by FileTypeHelper.isMediaCategory gives 10001, even for images, video or audio.
        // An unknown extension counts as category 1.
        if (!VersionUtils.isSdkAtLeast30()) {
            val extension = ApkFileUtils.getFileExtension(path)
            val category = FileTypeHelper.categoryOf(extension) ?: 1
            if (registry.isApk(info.extension)) {
                mediaType = 10002
            } else if (FileTypeHelper.isMediaCategory(category)) {
                mediaType = 10001
            }
        }
        return mediaType
    }

    fun queryMediaIds(dataArray: Array<String>): ArrayList<String> {
        // Input over 999 paths is split into chunks of 999 and queried recursively, with results
        // joined in chunk order. This keeps each query within SQLite's long-standing default limit
        // of 999 bound arguments.
        if (dataArray.size > 999) {
            val chunkedResult = ArrayList<String>()
            dataArray.toList().chunked(999).forEach { chunkedResult.addAll(queryMediaIds(it.toTypedArray())) }
            return chunkedResult
        }
        val result = ArrayList<String>()
        val contentResolver = MyApplication.getAppContext().contentResolver
        val projectionID = arrayOf(
            MediaStore.Files.FileColumns._ID
        )
        // 1.选择条件
        val selection =
            MediaStore.Files.FileColumns.DATA + " IN (${dataArray.joinToString(", ") { "?" }}) AND ${MediaStore.Files.FileColumns.SIZE} > 0"
        // 2.获取外部存储的uri
        val uri = filesUri

        // 3.排序方式：按照给定的路径顺序（保持数组顺序），路径中的单引号需转义
        val orderByFilePath = buildString {
            // The sort clause is CASE DATA WHEN path THEN index ... END, so ids come back in the
            // same order as dataArray. The paths are inlined as literals with doubled quotes, not
            // bound as arguments.
            append("CASE ")
            append(MediaStore.Files.FileColumns.DATA)
            append(" ")
            append(dataArray.mapIndexed { index, it ->
                "WHEN '${it.replace("'", "''")}' THEN $index"
            }.joinToString(" "))
            append(" END")
        }

        var cursor: Cursor? = null
        try {
            // 4.查询语句：传入Uri(定位),projection(要查寻的结果),selection(查询条件),selectionArgs(值),sortOrder(排序方式)
            cursor = contentResolver.query(
                uri, projectionID, selection, dataArray, // 使用原始顺序
                orderByFilePath
            )
            // 5.游标操作，循环获取每条记录的id
            while (cursor != null && cursor.moveToNext()) {
                // Paths with no row, or with size 0, add nothing, so the result can be shorter
                // than the input and does not line up with it by index.
                val id = cursor.getString(0) // 获得id的值
                result.add(id)
            }
        } catch (e: Exception) {
            // A failing query is logged and returns whatever ids were read before the failure,
            // possibly none.
            LogUtils.errorWithTag(TAG, e.message)
        } finally {
            cursor?.close()
        }
        return result
    }


    fun getVolumeName(file: File): String? {
        // Only paths under /storage are looked up through StorageManager. Everything else,
        // including unknown volumes, falls through to the internal volume.
        if (FileUtils2.isChildPath("/storage", file.absolutePath)) {
            val sm = MyApplication.context.getSystemService((Context.STORAGE_SERVICE)) as? StorageManager
            if (sm != null) {
                val sv: StorageVolume? = sm.getStorageVolume(file)
                if (sv != null) {
                    if (sv.isPrimary) {
                        return MediaStore.VOLUME_EXTERNAL_PRIMARY
                    } else {
                        // The uuid is lowercased before sanitizing, because sanitizeVolume accepts
                        // only lowercase hex. A null uuid also ends up as the internal volume.
                        return sanitizeVolume(sv.uuid?.lowercase(Locale.US))
                    }
                } else {
                    LogUtils.debugWithTag(TAG, "getVolume Unknown volume at " + file)
                }
            }
        }
        return MediaStore.VOLUME_INTERNAL
    }

    fun getMediaContentUri(fileType: Int, path: String?): Uri? {
        if (TextUtils.isEmpty(path)) {
            return null
        }
        val volumeName = getVolumeName(File(path))
        // fileType 4, 16 and 8 select the images, video and audio tables on the file's volume. Any
        // other value uses the generic files table on that volume.
        val mimeUri = when (fileType) {
            4 -> {
                MediaStore.Images.Media.getContentUri(volumeName)
            }

            16 -> {
                MediaStore.Video.Media.getContentUri(volumeName)
            }

            8 -> {
                MediaStore.Audio.Media.getContentUri(volumeName)
            }

            else -> {
                MediaStore.Files.getContentUri(volumeName)
            }
        }
        return mimeUri
    }

    /**
     * 在系统的多媒体数据库中增加指定文件
     */
    fun insertFileMediaDB(context: Context, filePath: String, scanScene: String) {
        // Empty paths and paths for which AppState declines a database operation are skipped
        // silently. Everything else is handed to MediaScannerCompat along with the scan scene.
        if (filePath.isEmpty() || !AppState.isDatabaseOperation(context, filePath)) return

        LogUtils.verboseWithTag(TAG, "insertFileMediaDB")

        MediaScannerCompat.sendMediaScanner(filePath, scanScene)
    }

    fun getFileMediaId(fileItem: FileItem2): Int? {
        LogUtils.debugWithTag(TAG, "getFileMediaId()")
        // MediaItem and ApkFileInfo already carry their id, so no query is made for them.
        if (fileItem is MediaItem) {
            return fileItem.id
        } else if (fileItem is ApkFileInfo) {
            return fileItem.id
        }
        val context = MyApplication.getAppContext()
        val contentResolver: ContentResolver = context.contentResolver
        val projectionID = arrayOf(
            MediaStore.Files.FileColumns._ID
        )
        val uri: Uri
        // The table is chosen from FileTypeHelper.getFileType of the path, not from the item's
        // fileType field.
        uri = when (FileTypeHelper.getFileType(fileItem.path)) {
            4 -> {
                imageUri
            }

            16 -> {
                videoUri
            }

            8 -> {
                audioUri
            }

            else -> {
                filesUri
            }
        }

        var cursor: Cursor? = null
        try {
            // 4.查询语句：传入Uri(定位),projection(要查询的结果),selection(查询条件),selectionArgs(值),sortOrder(排序方式)
            val selection = MediaStore.Files.FileColumns.DATA + " = ?"
            cursor = contentResolver.query(
                uri, projectionID, selection,
                arrayOf(fileItem.path), null
            )
            // Only the first matching row's id is returned, read as a long and converted to Int.
            // No match or a failed query gives null.
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getLong(0).toInt()
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
        } finally {
            cursor?.close()
        }
        return null
    }

    fun getDataPathFromUri(context: Context, uri: Uri): String? {
        var result: String? = null
        var cursor: Cursor? = null
        val projection =
            arrayOf(MediaStore.Files.FileColumns.DATA)
        try {
            cursor = context.contentResolver.query(uri, projection, null, null, null)

            // Returns the data path of the first row, or null when there are no rows, the cursor
            // is null or the query throws.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0)
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
        } finally {
            cursor?.close()
        }
        return result
    }

    fun updateFileNameInMediaDB(context: Context, oldFile: FileItem2, newFile: FileItem2): Boolean {
        if (oldFile.path.isNullOrEmpty() || newFile.path.isNullOrEmpty()) {
            return false
        }
        // AppState is checked against the new path. When it declines, the rename counts as done
        // without touching the database.
        if (!AppState.isDatabaseOperation(context, newFile.path)) {
            return true
        }
        // The target table is chosen from the old item's fileType and old path, and the row is
        // matched by its old data path.
        val uri = getMediaContentUri(oldFile.fileType, oldFile.path) ?: return false
        val where = MediaStore.Files.FileColumns.DATA + " = ?"
        val selectionArgs = arrayOf(oldFile.path)
        val values = ContentValues()

        var newName: String? = newFile.name
        values.put(MediaStore.Files.FileColumns.DATA, newFile.path)
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, newName)

        val registry = MimeTypes
        val oldMimeType = registry.getMimeType(oldFile.path)
        val newMimeType = registry.getMimeType(newFile.path)
        // MIME_TYPE is written only when the MIME types for the old and new paths differ.
        if (!TextUtils.equals(oldMimeType, newMimeType)) {
            LogUtils.debugWithTag(
                TAG,
                "updateFileNameInMediaDB: oldMimeType=$oldMimeType, newMimeType=$newMimeType"
            )
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, newMimeType)
        }

        val oldMediaType: Int
        val newMediaType: Int
        val helper = FileDisplayHelper
        // A name accepted by isHiddenName gets media type 0. Otherwise the new type keeps the old
        // non-zero type and only derives it from the new path when the old type is 0. MEDIA_TYPE
        // is written only when the two types differ.
        if (helper.isHiddenName(oldFile.name)) {
            oldMediaType = 0
        } else {
            oldMediaType = FileTypeHelper.mediaTypeFor(oldFile.fileType, oldFile.path)
        }
        if (helper.isHiddenName(newFile.name)) {
            newMediaType = 0
        } else {
            newMediaType = if (0 != oldMediaType) oldMediaType else getMediaType(newFile.path)
        }
        if (oldMediaType != newMediaType) {
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, newMediaType)
            LogUtils.debugWithTag(
                TAG,
                "updateFileNameInMediaDB: oldMediaType=$oldMediaType, newMediaType=$newMediaType"
            )
        }

        // The title is the name up to its first dot: "photo.final.jpg" gives "photo", and a name
        // with no dot is used whole. A name starting with a dot gives null, and then no title is
        // written.
        var limitIndex = -1
        if (newName != null) {
            limitIndex = newName.indexOf(".")
        }
        if (limitIndex > 0) {
            newName = newName?.substring(0, limitIndex)
        } else if (limitIndex >= 0) {
            newName = null
        }

        if (newName != null) {
            val title = queryTitle(context, oldFile)
            val lowerCaseTitle = title?.lowercase(Locale.getDefault())
            // An existing title containing either of the two marker substrings is left as is. A
            // missing or failed title lookup means the new title is written.
            if (lowerCaseTitle != null
                && (lowerCaseTitle.contains("oppo_0slow_motion_hsr") || lowerCaseTitle.contains("oppo_0slow_motion_hfr"))
            ) {
                //do nothing
            } else {
                values.put(MediaStore.MediaColumns.TITLE, newName)
            }
        }

        var bucketHash: String? = null
        var bucketDisplayName: String? = null
        val parentFile = File(newFile.path).parentFile
        if (parentFile != null && parentFile.exists()) {
            bucketDisplayName = parentFile.name
            bucketHash = getPathHash(parentFile.absolutePath)
        }
        if (bucketDisplayName != null && bucketHash != null) {
            // Bucket columns are written only when the new parent exists and the target uri
            // is an image or video table.
            if (oldFile.fileType == 16 || oldFile.fileType == 4) {
                values.put(MediaStore.Files.FileColumns.BUCKET_ID, bucketHash)
                values.put(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, bucketDisplayName)
            }
        }

        try {
            // If the typed table updates no rows or throws, the same values and selection are
            // retried on the files table. That retry succeeds even when it matches zero rows.
            if (context.getContentResolver().update(uri, values, where, selectionArgs) <= 0) {
                LogUtils.debugWithTag(
                    TAG,
                    "updateFileNameInMediaDB, Uri is wrong for audio/video/image, do again with file uri!"
                )
                return updateWithFileUri(context, values, where, selectionArgs)
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
            return updateWithFileUri(context, values, where, selectionArgs)
        }
        return true
    }

    fun queryTitle(context: Context, fileItem: FileItem2): String? {
        var result: String? = null
        var cursor: Cursor? = null
        try {
            // A known content uri is queried directly. Without one, the files table is searched by
            // exact data path.
            cursor = if (fileItem.uri != null) {
                context.contentResolver.query(
                    fileItem.uri!!,
                    arrayOf(MediaStore.MediaColumns.TITLE),
                    null,
                    null,
                    null
                )
            } else {
                context.contentResolver.query(
                    filesUri,
                    arrayOf(MediaStore.MediaColumns.TITLE),
                    MediaStore.Files.FileColumns.DATA + " = ?",
                    arrayOf(fileItem.path),
                    null
                )
            }
            if (cursor != null && cursor.count > 0) {
                cursor.moveToFirst()
                // The title comes from the first row. It stays null when no row matches or the
                // query fails.
                result = cursor.getString(0)
                LogUtils.debugWithTag(TAG, "title =$result")
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, e.message)
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * For a document uri its document id (e.g. "primary:Download/a.zip"); for a media uri the
     * row's file path; null when the uri names none.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return DocumentsContract.getDocumentId(uri)
        }
        return try {
            // use closes the cursor on every exit. A null cursor or an empty result gives null,
            // and failures are logged and also give null.
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag(TAG, "getPathFromUri failed: ${e.message}")
            null
        }
    }
}
