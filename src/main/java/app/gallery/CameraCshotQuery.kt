/*
 * Locates Cshot folders among MediaStore images and pulls numeric IDs from their paths. Three
 * lazily compiled regexes describe the folder shape: a camera folder DCIM/Camera/Cshot/<n>/, and
 * an album form under MediaStoreCompat.getMyAlbumPath(). The query methods embed a pattern's text
 * in a relative_path REGEXP selection grouped by BUCKET_ID, so each result row stands for one
 * bucket. getCshotIdFromPath applies the same patterns in memory to a single relative path.
 * getCshotFiles works on the file system instead, scanning the parent folders of given items, and
 * no state is kept beyond the compiled patterns.
 */
package app.gallery

import android.content.ContentResolver
import android.os.Bundle
import android.provider.MediaStore
import app.compat.MediaStoreCompat
import app.filelist.FileItem2
import app.fileinfo.DestPathHolder
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

object CameraCshotQuery {
    /**
     * Matches either Cshot folder form; the number must start with 1-9, so a folder named 0 or 01
     * never matches. The album path is read once, on first use, and kept for the life of the
     * process.
     */
    private val relativePattern by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        Pattern.compile(StringBuilder(100).apply {
            append("(?i)(DCIM/Camera/Cshot/[1-9][0-9]*/")
            append("|")
            append(MediaStoreCompat.getMyAlbumPath())
            append("[^/]+/Cshot/[1-9][0-9]*/)")
        }.toString())
    }
    /**
     * Group 2 captures the folder number that getCshotIdFromPath returns.
     */
    private val cameraPattern by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        Pattern.compile("(?i)(DCIM/Camera/Cshot/)([1-9][0-9]*)/")
    }
    /**
     * Same capture layout as cameraPattern, with [^/]+ allowing exactly one album folder name
     * between the album path and Cshot.
     */
    private val storagePattern by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        Pattern.compile(StringBuilder(100).apply {
            append("(?i)(")
            append(MediaStoreCompat.getMyAlbumPath())
            append("[^/]+/Cshot/)([1-9][0-9]*)/")
        }.toString())
    }

    /**
     * Returns the distinct BUCKET_ID values of images whose relative_path matches relativePattern;
     * on any query error the failure is logged and the IDs read so far, possibly none, are
     * returned.
     */
    fun getCshotBucketIds(): ArrayList<Long> {
        val selection = StringBuilder(100).apply{
            append("relative_path")
            append(" REGEXP ")
            append("'")
            append(relativePattern.pattern())
            append("'")
        }.toString()

        val bucketIds: ArrayList<Long> = ArrayList()
        @Suppress("DEPRECATION")
        val bundle: Bundle = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, MediaStore.MediaColumns.BUCKET_ID)
        }

        try {
            MyApplication.getContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.MediaColumns.BUCKET_ID),
                bundle,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val bucketId: Long = cursor.getLong(0)
                    bucketIds.add(bucketId)
                }
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag("CameraCompatR", "getBucketIdsForCshotCompatR error: $e")
        }

        return bucketIds
    }

    /**
     * For each item with a path, lists its parent folder and keeps entries whose fileType is 4.
     * Items sharing a parent cause that folder to be listed again, so its entries appear more than
     * once; a null listing adds nothing.
     */
    fun getCshotFiles(fileList: ArrayList<FileItem2>): ArrayList<FileItem2> {
        val cshotFiles: ArrayList<FileItem2> = ArrayList()

        for (youngFile in fileList) {
            val itemPath: String? = youngFile.path
            if (itemPath == null) continue
            val parentPath = StorageUtils.getParentPath(itemPath)

            val files: List<FileItem2>?  = JavaFileHelper.listFileItems(DestPathHolder(parentPath), false)
            if (files != null) {
                for (file in files) {
                    if (file.fileType == 4) {
                        cshotFiles.add(file)
                    }
                }
            }
        }
        return cshotFiles
    }

    fun getCshotIdFromPath(path: String?): Long {
        FileManagerLog.debugWithTag("CameraCompatR", "getCshotIdCompatR path: $path")
        // Null or empty input returns 0 without any matching.
        val pathToCheck: String = path ?: return 0L
        if (pathToCheck.isEmpty()) return 0L

        var checkResult: String? = null
        var bucketId: Long = 0
        try {
            // matches() needs the whole string to fit, so only a bare folder path works:
            // DCIM/Camera/Cshot/42/ gives 42, but DCIM/Camera/Cshot/42/a.jpg gives 0. The album
            // form is tried before the camera form.
            val storageMatcher: Matcher = storagePattern.matcher(pathToCheck)
            if (storageMatcher.matches()) {
                checkResult = storageMatcher.group(2)
                FileManagerLog.debugWithTag("CameraCompatR", "getCshotIdCompatR cshotString1: $checkResult")
            } else {
                val cameraMatcher: Matcher = cameraPattern.matcher(pathToCheck)
                if (cameraMatcher.matches()) {
                    checkResult = cameraMatcher.group(2)
                    FileManagerLog.debugWithTag("CameraCompatR", "getCshotIdCompatR cshotString2: $checkResult")
                }
            }
            // A digit run too long for a Long throws NumberFormatException, which the catch turns
            // into a result of 0.
            bucketId = checkResult?.toLong() ?: 0
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("CameraCompatR", "getCshotIdCompatR error: $e")
        }

        FileManagerLog.debugWithTag("CameraCompatR", "getCshotIdCompatR cshotId: $bucketId")
        return bucketId
    }

    /**
     * Uses the camera-only pattern and reads _ID rather than BUCKET_ID, so the list holds one
     * image _ID per matching bucket group instead of bucket IDs.
     */
    fun getCshotIds(): ArrayList<Long> {
        val selection: String = StringBuilder(100).apply {
            append("relative_path")
            append(" REGEXP ")
            append("'")
            append(cameraPattern.pattern())
            append("'")
        }.toString()
        val ids: ArrayList<Long> = ArrayList()
        @Suppress("DEPRECATION")
        val bundle: Bundle = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, MediaStore.MediaColumns.BUCKET_ID)
        }

        try {
            MyApplication.getContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.MediaColumns._ID),
                bundle,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val bucketId: Long = cursor.getLong(0)
                    ids.add(bucketId)
                }
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag("CameraCompatR", "getIdsForCameraCshotCompatR error: $e")
        }

        return ids
    }

    /**
     * An empty key returns an empty list without querying.
     */
    fun getMyAlbumCshotIds(key: String): ArrayList<Long> {
        val list: ArrayList<Long> = ArrayList()
        if (key.isEmpty()) return list

        try {
            val pattern: Pattern = Pattern.compile(StringBuilder(100).apply {
                append("(?i)(")
                append(key)
                append("Cshot/[1-9][0-9]*/)")
            }.toString())
            val selection: String = StringBuilder(100).apply {
                append("relative_path")
                append(" REGEXP ")
                append("'")
                append(pattern.pattern())
                append("'")
            }.toString()
            FileManagerLog.debugWithTag("CameraCompatR", "getIdsForMyAlbumCshotCompatR selection: $selection")
            @Suppress("DEPRECATION")
            val bundle: Bundle = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, MediaStore.MediaColumns.BUCKET_ID)
            }

            MyApplication.getContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.MediaColumns._ID),
                bundle,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val bucketId: Long = cursor.getLong(0)
                    list.add(bucketId)
                }
            }
        } catch (e: Exception) {
            FileManagerLog.debugWithTag("CameraCompatR", "getIdsForMyAlbumCshotCompatR error: $e")
        }

        return list
    }
}
