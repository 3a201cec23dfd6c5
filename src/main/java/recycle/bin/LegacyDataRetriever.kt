/*
 * Runs recycle bin operations directly on file paths: it builds content values for an existing
 * file, moves files into the recycle location and back, and deletes them. Restoring reads
 * origin_path and recycle_path from the values, picks a free name or creates missing parent
 * folders, and writes any new origin path back into the same values. Failures return -1 or null
 * after logging.
 */
package recycle.bin

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.RecycleStore
import com.velvatra.common.utils.FileManagerLog
import recycledb.RecycleValidator
import storage2.StorageLocations
import java.io.File

class LegacyDataRetriever : RecycleBinManager() {
    companion object {
        /**
         * A null file gives 0, as does a missing one, since File.lastModified returns 0 in that
         * case.
         */
        private fun readModifiedTime(file: File?): Long {
            if (file != null) {
                return file.lastModified()
            }
            return 0
        }
    }

    override fun isInternalUri(uri: Uri?): Boolean {
        if (uri != null) {
            return isInternalPath(uri.path)
        }
        return false
    }

    override fun isInternalPath(originPath: String?): Boolean {
        return originPath?.let {
            val internalSdDirectory = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
            // True when the path starts with the internal SD path or ends with
            // StorageLocations.sdDirectory, with case ignored for that suffix; a null path gives
            // false.
            return (originPath.startsWith(internalSdDirectory) || originPath.endsWith(StorageLocations.sdDirectory, true))
        } ?: false
    }

    override fun extractContentValues(path: String): ContentValues? {
        val originFile = File(path)
        if (!originFile.exists()) {
            FileManagerLog.w("LegacyDataRetriever", "extractContentValues file not exist")
            return null
        }
        return RecycleValidator.buildContentValues(originFile.absolutePath, readModifiedTime(originFile))
    }

    override fun extractContentValuesFromUri(uri: Uri): ContentValues? {
        when {
            // A file scheme uri with no path throws here; media authority uris fall through to
            // null without a warning.
            uri.scheme == ContentResolver.SCHEME_FILE -> return extractContentValues(uri.path!!)
            uri.authority == "media" -> {
                // media uris yield no values here
            }
            else -> FileManagerLog.w("LegacyDataRetriever", "extractContentValues authority not support")
        }
        return null
    }

    override fun moveToRecycleBin(originPath: String, recyclePath: String): Int {
        val originFile = File(originPath)
        val recycleFile = File(recyclePath)
        FileManagerLog.d("LegacyDataRetriever", "moveToRecycleBin originFile: ${originFile.absolutePath} recycleFile: $recycleFile")
        val statusCode = moveFile(originFile, recycleFile, false)
        FileManagerLog.d("LegacyDataRetriever","moveToRecycleBin statusCode: $statusCode")
        return statusCode
    }

    override fun restoreToOriginPath(values: ContentValues): Int {
        FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath")
        val originPath = values.getAsString("origin_path")
        val recyclePath = values.getAsString("recycle_path")
        FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath originPath $originPath recyclePath $recyclePath")
        // A missing origin_path throws a NullPointerException before any file is touched.
        originPath!!
        val recycleFile = File(recyclePath)
        if (!recycleFile.exists()) {
            FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath recycle file not exist")
            return -1
        }
        var originFile = File(originPath)
        if (originFile.exists()) {
            FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath originFile exist")
            val originDir = originFile.parent ?: run {
                FileManagerLog.e("LegacyDataRetriever", "restoreToOriginPath: ERROR parent is null, originFile=$originFile")
                return -1
            }
            // Example: for /sdcard/DCIM/a.jpg the parent is /sdcard/DCIM and displayName is
            // /a.jpg, keeping the leading separator; both are passed with the directory flag to
            // get a unique path in that folder.
            val separatorIndex = originPath.lastIndexOf(File.separator)
            if (separatorIndex < 0) {
                FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath extract displayname failed")
                return -1
            }
            val displayName = originPath.substring(separatorIndex)
            val nameInRecycleBin = RecycleStore.getUniqueRecyclePath(originDir, displayName, originFile.isDirectory)
            originFile = File(nameInRecycleBin)
            // The values are updated so the caller learns the name the file was actually restored
            // under.
            values.put("origin_path", originFile.absolutePath)
        } else {
            FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath originFile not exit")
            // A missing parent folder is created first; if it cannot be created, or the path has
            // no parent, the method returns -1.
            val originParentFile = originFile.parentFile
            FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath parentFile $originParentFile")
            if (originParentFile != null) {
                if (!originParentFile.exists()) {
                    FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath parentFile parentFile exit not")
                    if (!originParentFile.mkdirs()) {
                        FileManagerLog.w("LegacyDataRetriever", "restoreToOriginPath mkdirs failed")
                        return -1
                    }
                }
            } else {
                return -1
            }
        }
        // moveFile gets true here but false when moving into the bin, and its status code is
        // returned unchanged.
        return moveFile(recycleFile, originFile, true)
    }

    override fun deleteQuietly(originPath: String): Boolean {
        val isSuccess = deleteFile(originPath)
        FileManagerLog.d("LegacyDataRetriever", "deleteQuietly RESULT: $isSuccess")
        return isSuccess
    }
}
