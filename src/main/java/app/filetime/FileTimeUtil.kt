/*
 * Maintains per-file timing records through FileTimeDataHelper and copies them onto ApkFileInfo
 * objects or into a cursor. The write methods hand their work to either IO-dispatcher coroutines
 * or named tasks on ThreadManager's default pool, so they return at once, and they turn every
 * caught failure into a log line. syncFileOpenTimes and query run on the caller's thread and block
 * on the helper. The helper's storage is the only state these methods share.
 */
package app.filetime

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import entity.FileOpenTime
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileManagerLog
import filetime.db.FileTimeDataHelper
import fileinfo.ApkFileInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.threads.NamedRunnable

/**
 * Records when files were opened and exposes the stored records as a cursor.
 */
object FileTimeUtil {

    private const val TAG = "FileTimeUtil"

    /**
     * Coroutines launched in GlobalScope belong to no lifecycle, so writes started here are not
     * cancelled when the caller goes away.
     */
    private val scope = GlobalScope

    /**
     * Seeds records for paths that have none yet, using each file's dateModified as both selroNor
     * and fileCreateTime. Paths that already have a record, and files with a null filePath, are
     * skipped.
     */
    @JvmStatic
    fun addDefaultOpenTimes(fileInfos: List<ApkFileInfo>?) {
        scope.launch(Dispatchers.IO) {
            try {
                val fileOpenTimes: MutableList<FileOpenTime> = ArrayList<FileOpenTime>()
                val oldItems = FileTimeDataHelper.getAllDocuments()
                // Stored paths are put in a hash set, so each incoming path is checked with one
                // lookup instead of a scan over oldItems.
                val documents = HashSet<String?>()
                if (!oldItems.isNullOrEmpty()) {
                    for (selroNor in oldItems) {
                        documents.add(selroNor.filePath)
                    }
                }
                fileInfos?.forEach {
                    val filePath = it.filePath
                    val lastModifyTime = it.dateModified
                    if (filePath != null && !documents.contains(filePath)) {
                        fileOpenTimes.add(FileOpenTime(id = null, filePath = filePath, selroNor = lastModifyTime, fileCreateTime = lastModifyTime))
                    }
                }
                // This call still runs with an empty list when fileInfos is null or every path is
                // already stored.
                FileTimeDataHelper.addFileOpenTimes(fileOpenTimes)
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(TAG, "addFileDefaultOpenTime e = $e")
            }
        }
    }

    /**
     * Inserts a new record without first looking for an existing one for path. openTime goes to
     * selroNor and modifyTime to fileCreateTime.
     */
    @JvmStatic
    fun addSelroNorAsync(path: String, openTime: Long, modifyTime: Long) {
        ThreadManager.getInstance().submitDefault(NamedRunnable({
            try {
                FileTimeDataHelper.addSelroNor(FileOpenTime(id = null, filePath = path, selroNor = openTime, fileCreateTime = modifyTime))
            } catch (e: Exception) {
                FileManagerLog.debugWithTag(TAG, "addSelroNor e = ${e.message}")
            }
        }, TAG))
    }

    /**
     * Looks up the path first. An existing record gets selroNor set to the current time, keeps its
     * fileCreateTime and ignores lastModifyTime. A missing record is inserted with the current
     * time and lastModifyTime.
     */
    @JvmStatic
    fun addOrUpdateFileTime(path: String, lastModifyTime: Long) {
        // This line is logged on the caller's thread, before the coroutine is scheduled.
        FileManagerLog.debugWithTag(TAG, "addOrUpdateFileTime path: $path, lastModifyTime: $lastModifyTime")
        scope.launch(Dispatchers.IO) {
            try {
                val instance = FileTimeDataHelper
                val listByFilePath = instance.getItemByFilePath(path)
                if (listByFilePath != null) {
                    listByFilePath.selroNor = System.currentTimeMillis()
                    val updateLine = instance.updateSelroNor(listByFilePath)
                    FileManagerLog.debugWithTag(TAG, "updateLine $updateLine new selroNor = ${listByFilePath.selroNor}")
                } else {
                    instance.addSelroNor(FileOpenTime(id = null, filePath = path, selroNor = System.currentTimeMillis(), fileCreateTime = lastModifyTime))
                }
            } catch (e: Exception) {
                FileManagerLog.warnWithTag(TAG, "addOrUpdateFileTime e = $e")
            }
        }
    }

    /**
     * Passes the current time and both lists to queryFilesByModifyTimeAndPath and only logs the
     * size of the result. Catching Throwable means Errors are logged here too, not only
     * Exceptions.
     */
    @JvmStatic
    fun addOrUpdateFileTimes(path: MutableList<String>, lastModifyTime: MutableList<Long>) {
        FileManagerLog.debugWithTag(TAG, "addOrUpdateFileTime path size: ${path.size}")
        scope.launch(Dispatchers.IO) {
            try {
                val instance = FileTimeDataHelper
                val ids = instance.queryFilesByModifyTimeAndPath(System.currentTimeMillis(), lastModifyTime, path)
                FileManagerLog.debugWithTag(TAG, "ids = ${ids?.size}")
            } catch (e: Throwable) {
                FileManagerLog.errorWithTag(TAG, "addOrUpdateFileTime e = ${e.message}")
            }
        }
    }

    /**
     * Hands both path lists to renameFilePaths in one call and logs how many ids come back. Any
     * Throwable is logged at debug level.
     */
    @JvmStatic
    fun batchRenameFilePathsAsync(oldFilePaths: MutableList<String>, newFilePaths: MutableList<String>) {
        ThreadManager.getInstance().submitDefault(NamedRunnable({
            try {
                val renameFilePaths = FileTimeDataHelper.renameFilePaths(oldFilePaths, newFilePaths)
                FileManagerLog.debugWithTag(TAG, "batchRenameFilePath ids = ${renameFilePaths?.size}")
            } catch (e: Throwable) {
                FileManagerLog.debugWithTag(TAG, "batchRenameFilePath e = ${e.message}")
            }
        }, TAG))
    }

    @JvmStatic
    fun deleteFileByFilePathAsync(filePath: String) {
        ThreadManager.getInstance().submitDefault(NamedRunnable({
            try {
                FileTimeDataHelper.deleteFileByFilePath(filePath)
            } catch (e: Exception) {
                FileManagerLog.debugWithTag(TAG, "deleteFileByFilePath e = ${e.message}")
            }
        }, TAG))
    }

    /**
     * Sets lastOpenTime for each file from a single grouped query over its non-null paths. A
     * stored selroNor of 1700 gives lastOpenTime 1700. A stored 0, a missing record or a null
     * query result falls back to dateModified.
     */
    @JvmStatic
    fun syncFileOpenTimes(list: List<ApkFileInfo>) {
        val filePaths = ArrayList<String>()
        for (file in list) {
            file.filePath?.let { filePaths.add(it) }
        }
        val query = FileTimeDataHelper.queryFilesGroupIn(filePaths)
        for (file in list) {
            // Each file scans the whole result list, so cost grows with list size times result
            // size.
            val find = query?.find { it.filePath == file.filePath }
            if (find != null && find.selroNor != 0L) {
                file.lastOpenTime = find.selroNor
            } else {
                file.lastOpenTime = file.dateModified
            }
        }
    }

    /**
     * Chooses a lookup from selection. Null or empty returns all records. Text containing "like"
     * (any case) uses only the first arg. Text containing "in" passes all args. A selection
     * exactly equal to "=" looks up the first arg. Anything else goes to queryFilesFromSql. "like"
     * is tested first, and a "like" or "in" selection with no args falls through to the raw-SQL
     * branch. uri, projection and sortOrder are not read.
     */
    @JvmStatic
    fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        FileManagerLog.debugWithTag(TAG, "query start")
        // Column order must match the addRow arrays below: id, filePath, selroNor under
        // file_open_time, then fileCreateTime.
        val matrixCursor = MatrixCursor(arrayOf("_id", "file_path", "file_open_time", "file_create_time"))
        val files: List<FileOpenTime>?
        if (selection.isNullOrEmpty()) {
            files = FileTimeDataHelper.getAllDocuments()
        } else {
            if (selection.contains("like", true) && !selectionArgs.isNullOrEmpty()) {
                files = FileTimeDataHelper.queryFilesGroupLike(selectionArgs[0])
            } else if (selection.contains("in", true) && !selectionArgs.isNullOrEmpty()) {
                val selectionArgsLists: MutableList<String> = ArrayList()
                for (arg in selectionArgs) {
                    selectionArgsLists.add(arg)
                }
                FileManagerLog.debugWithTag(TAG, "query selectionArgsLists = ${selectionArgsLists.size}")
                files = FileTimeDataHelper.queryFilesGroupIn(selectionArgsLists)
            } else if (selection == "=" && !selectionArgs.isNullOrEmpty()) {
                files = ArrayList()
                val listByFilePath = FileTimeDataHelper.getItemByFilePath(selectionArgs[0])
                if (listByFilePath != null) {
                    files.add(listByFilePath)
                }
            } else {
                files = FileTimeDataHelper.queryFilesFromSql(selection)
            }
        }
        // A null or empty result still returns a cursor with the four columns and no rows.
        if (!files.isNullOrEmpty()) {
            for (selroNor in files) {
                matrixCursor.addRow(arrayOf<Any?>(selroNor.id, selroNor.filePath, selroNor.selroNor, selroNor.fileCreateTime))
            }
        }
        FileManagerLog.debugWithTag(TAG, "query end matrixCursor = $matrixCursor")
        return matrixCursor
    }

    /**
     * Renames the records for a single path on the default pool, and failures are logged only at
     * debug level.
     */
    @JvmStatic
    fun renameFilePathAsync(oldFilePath: String, newFilePath: String) {
        ThreadManager.getInstance().submitDefault(NamedRunnable({
            try {
                FileTimeDataHelper.renameFilePath(oldFilePath, newFilePath)
            } catch (e: Exception) {
                FileManagerLog.debugWithTag(TAG, "renameFilePath e = ${e.message}")
            }
        }, TAG))
    }
}
