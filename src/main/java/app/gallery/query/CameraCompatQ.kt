/*
 * Queries the platform media store for images with a nonzero cshot_id, either collecting one id
 * per bucket or expanding a list of file items into every image that shares their cshot ids. The
 * selection strings are built lazily once and passed as raw SQL through a query Bundle; each
 * subquery keeps one _ID per BUCKET_ID group. Every method catches exceptions, logs them and
 * returns whatever it had collected, so callers get an empty or partial list instead of an
 * exception. getCshotFiles reads columns by position, so its reads depend on the order of
 * cshotProjection.
 */
package app.gallery.query

import android.content.ContentResolver
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import media.MediaItem
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileTimeUtil
import com.velvatra.common.utils.LogUtils
import kotlin.LazyThreadSafetyMode

object CameraCompatQ {
    private const val TAG = "CameraCompatQ"

    /**
     * Column order matters: getCshotFiles reads index 0 as DATA through index 7 as DISPLAY_NAME,
     * so reordering or inserting an entry here shifts every read.
     */
    val cshotProjection by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media._ID,
            "cshot_id",
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DISPLAY_NAME
        )
    }
    /**
     * The inner GROUP BY yields one image id per bucket among images with cshot_id>0, so the outer
     * IN keeps a single row per such bucket.
     */
    val bucketSelection by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Get all images which are cshot files group by "bucket_id".
        "id IN (SELECT ${MediaStore.Images.Media._ID} FROM images WHERE (cshot_id>0) GROUP BY ${MediaStore.Images.Media.BUCKET_ID})"
    }
    /**
     * Same shape as bucketSelection, narrowed to images whose relative_path is exactly
     * DCIM/Camera/.
     */
    val cameraBucketSelection by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Get all images which are cshot files and in Camera group by "bucket_id".
        "id IN (SELECT ${MediaStore.Images.Media._ID} FROM images WHERE (cshot_id>0) AND (relative_path='DCIM/Camera/') GROUP BY ${MediaStore.Images.Media.BUCKET_ID})"
    }

    /**
     * Returns the BUCKET_ID of one cshot image per bucket, so each bucket appears once; for
     * example, bursts spread over two folders give two ids.
     */
    fun getBucketIds(): ArrayList<Long> {
        val bucketIds = ArrayList<Long>()
        try {
            val bundle = Bundle().apply {
                // The selection goes in as QUERY_ARG_SQL_SELECTION inside a Bundle, using the
                // query overload that takes query arguments instead of a selection string.
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, bucketSelection)
            }
            MyApplication.getAppContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.BUCKET_ID),
                bundle,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Index 0 is BUCKET_ID, the only projected column.
                    bucketIds.add(cursor.getLong(0))
                }
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag(TAG, "getBucketIdsForCshotCompatQ error: $e")
        }
        return bucketIds
    }

    /**
     * This query projects _ID, not BUCKET_ID, so the returned values are image ids, one per bucket
     * under DCIM/Camera/.
     */
    fun getCameraFileIds(): ArrayList<Long> {
        val bucketIds = ArrayList<Long>()
        try {
            val bundle = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, cameraBucketSelection)
            }
            MyApplication.getAppContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                bundle,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    bucketIds.add(cursor.getLong(0))
                }
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag(TAG, "getBucketIdsForCshotCompatQ error: $e")
        }
        return bucketIds
    }

    fun getIdsInPath(key: String): ArrayList<Long> {
        val bucketIds = ArrayList<Long>()
        try {
            val sql = StringBuilder(100).apply {
                // The relative path comes from MediaStoreCompat.getMyAlbumPath() and is placed
                // directly inside the SQL text rather than bound as an argument. The result is one
                // image id per bucket of cshot images under that path.
                append("id IN (SELECT ${MediaStore.Images.Media._ID} FROM images WHERE (cshot_id>0) AND (relative_path='${MediaStoreCompat.getMyAlbumPath()}') GROUP BY ${MediaStore.Images.Media.BUCKET_ID})")
            }.toString()
            val bundle = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sql)
            }
            MyApplication.getAppContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                bundle,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    bucketIds.add(cursor.getLong(0))
                }
            }
        } catch (e: Exception) {
            LogUtils.debugWithTag(TAG, "getBucketIdsForCshotCompatQ error: $e")
        }
        return bucketIds
    }

    /**
     * Expands the given items into all media-store images whose cshot_id matches one of theirs.
     * Each item adds one "?" placeholder and one argument, and items that are not MediaItem
     * contribute "0". Example: two MediaItems with cshot ids 5 and 9 plus one other item give
     * "cshot_id IN (?,?,?)" with arguments 5, 9 and 0.
     */
    fun getCshotFiles(fileList: List<FileItem2>): ArrayList<FileItem2> {
        val cshotFiles = ArrayList<FileItem2>()
        val selectionArgs = mutableListOf<String>()
        val selectionBuilder = StringBuilder()
        var cursor: Cursor? = null

        fileList.forEach { fileItem ->
            if (selectionBuilder.isNotEmpty()) {
                selectionBuilder.append(",")
            }
            selectionBuilder.append("?")
            // cshot id of the file item, "0" for other items
            selectionArgs.add((if (fileItem is MediaItem) fileItem.cshotId.toString() else "0"))
        }

        // An empty input returns early, because "IN ()" with no values would not be valid SQL.
        if (selectionArgs.isEmpty()) {
            return cshotFiles
        }

        val selectionClause = "cshot_id IN (${selectionBuilder}${")"}"

        try {
            cursor = MyApplication.getAppContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                cshotProjection,
                selectionClause,
                selectionArgs.toTypedArray(),
                null
            )
            // query may return null; in that case the result stays empty.
            if (cursor != null) {
                LogUtils.debugWithTag(TAG, "getCShotFiles getCount: ${cursor.count}")
                while (cursor.moveToNext()) {
                    // The per-row try lets one bad row be logged and skipped while the remaining
                    // rows are still read.
                    try {
                        val path = cursor.getString(0)
                        val dateTaken = cursor.getLong(1)
                        val orientation = cursor.getInt(2)
                        val id = cursor.getInt(3)
                        val cshotId = cursor.getLong(4)
                        var size = cursor.getLong(5)
                        var dateModified = cursor.getLong(6)
                        val displayName = cursor.getString(7)
                        // When the store reports 0 for DATE_MODIFIED, falls back to FileTimeUtil
                        // and divides by 1000 to match the seconds unit of that column. A null
                        // result from FileTimeUtil leaves the value at 0.
                        if (dateModified == 0L) {
                            LogUtils.debugWithTag(TAG, "dateModified is 0")
                            dateModified = FileTimeUtil.getFileTimeMillis(path)?.div(1000) ?: 0L
                        }
                        cshotFiles.add(
                            MediaItem(
                                dateTaken,
                                path,
                                cshotId,
                                orientation,
                                id,
                                size,
                                dateModified,
                                displayName
                            )
                        )
                    } catch (e: Exception) {
                        LogUtils.errorWithTag(TAG, "add cShot file error: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "getCshotFiles error: ${e.message}")
        } finally {
            // The finally block closes the cursor on both the normal and the exception path.
            cursor?.close()
        }
        return cshotFiles
    }

}
