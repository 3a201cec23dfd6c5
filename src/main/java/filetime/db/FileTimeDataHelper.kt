/*
 * Passes reads and writes of file-path-keyed records through to the DAO that
 * AppDatabase.getSelroNorDao() returns, logging each call at debug level. No database handle is
 * kept: every call fetches AppDatabase again through the application context, so methods can be
 * called in any order and hold no state besides the two constants. Lookups over a list of paths go
 * through queryFilesInChunks, which splits the list into groups of at most FILES_IN_CHUNKS_SIZE
 * and merges each group's rows into one list.
 */
package filetime.db

import androidx.sqlite.db.SimpleSQLiteQuery
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.room.AppDatabase
import entity.FileOpenTime

/**
 * Each method returns null when getSelroNorDao() yields null. DAO exceptions reach the caller,
 * except in queryFilesInChunks.
 */
object FileTimeDataHelper {
    /**
     * No field keeps the instance, so each helper call goes through AppDatabase.getInstance again.
     */
    fun getDatabase(): AppDatabase {
        return AppDatabase.getInstance(MyApplication.getAppContext())
    }

    /**
     * Sends the whole list in one insertAll call and returns the DAO's list unchanged.
     */
    fun addFileOpenTimes(fileTimeDataEntitys: List<FileOpenTime>): MutableList<Long?>? {
        LogUtils.debugWithTag(TAG, "addFileOpenTimes")

        return getDatabase().getSelroNorDao()?.insertAll(fileTimeDataEntitys)
    }

    fun addSelroNor(fileTimeDataEntity: FileOpenTime): Long? {
        LogUtils.debugWithTag(TAG, "addSelroNor")
        return getDatabase().getSelroNorDao()?.insert(fileTimeDataEntity)
    }

    public fun getAllDocuments(): List<FileOpenTime>? {
        LogUtils.debugWithTag(TAG, "selectAllDocument")
        return getDatabase().getSelroNorDao()?.getAllFileTimes()
    }

    public fun updateSelroNor(fileTimeDataEntity: FileOpenTime): Int? {
        LogUtils.debugWithTag(TAG, "updateSelroNor")
        // A null filePath goes to the DAO as an empty string, so updateOpenTime always gets a
        // non-null path along with selroNor.
        return getDatabase().getSelroNorDao()?.updateOpenTime(
            fileTimeDataEntity.selroNor,
            fileTimeDataEntity.filePath ?: ""
        )
    }

    public fun getItemByFilePath(filePath: String): FileOpenTime? {
        LogUtils.debugWithTag(TAG, "getItemByFilePath filePath: " + filePath)
        return getDatabase().getSelroNorDao()?.getFileTimeByPath(filePath)
    }

    fun queryFilesByModifyTimeAndPath(
        id: Long,
        lastModifyTime: MutableList<Long>,
        path: MutableList<String>
    ): List<Int>? {
        // The id and both lists reach addOrUpdateOpenTimes as given; nothing here checks that the
        // two lists have the same length.
        return getDatabase().getSelroNorDao()?.addOrUpdateOpenTimes(id, lastModifyTime, path)
    }

    fun renameFilePath(oldFilePath: String, newFilePath: String): Int? {
        LogUtils.debugWithTag(
            TAG,
            "renameFilePath oldFilePath: " + oldFilePath + " newFilePath: " + newFilePath
        )
        return getDatabase().getSelroNorDao()?.renameFilePath(oldFilePath, newFilePath)
    }

    fun renameFilePaths(
        oldFilePath: MutableList<String>,
        newFilePath: MutableList<String>
    ): List<Int>? {
        LogUtils.debugWithTag(
            TAG,
            "renameFilePath oldFilePath: " + oldFilePath + " newFilePath: " + newFilePath
        )
        // Both lists go to the DAO unchanged, so any pairing of old and new paths is the DAO's.
        return getDatabase().getSelroNorDao()?.batchRenameFilePaths(oldFilePath, newFilePath)
    }

    fun deleteFileByFilePath(filePath: String): Int? {
        LogUtils.debugWithTag(TAG, "deleteFileByFilePath filePath: " + filePath)
        return getDatabase().getSelroNorDao()?.deleteFileTime(filePath)
    }

    fun queryFilesGroupIn(filePaths: MutableList<String>): MutableList<FileOpenTime> {
        LogUtils.debugWithTag(TAG, "queryFilesGroupIn filepaths size " + filePaths.size)

        // Unlike the other methods this never returns null; on failure the list is empty or
        // partial.
        return queryFilesInChunks(filePaths)
    }

    fun queryFilesGroupLike(filter: String): List<FileOpenTime>? {
        LogUtils.debugWithTag(TAG, "queryFilesGroupLike")
        return getDatabase().getSelroNorDao()?.getFileTimesByDir(filter)
    }


    fun queryFilesFromSql(filter: String): List<FileOpenTime>? {
        LogUtils.debugWithTag(TAG, "queryFilesFromSql")
        // The filter string is run as a complete raw SQL statement with no bind arguments, so the
        // caller writes the whole query.
        return getDatabase().getSelroNorDao()?.getFileTimesByQuery(SimpleSQLiteQuery(filter))
    }

    fun queryFilesInChunks(filepaths: List<String>): MutableList<FileOpenTime> {
        val fileTimeEntities: MutableList<FileOpenTime> = ArrayList<FileOpenTime>()


        // Any throwable ends the loop and is only logged, and rows from earlier chunks stay.
        // Example: 45000 paths form chunks of 20000, 20000 and 5000; if the third chunk fails,
        // only rows for the first 40000 paths come back.
        runCatching {
            // 分批处理，每批 20000 个
            filepaths.chunked(FILES_IN_CHUNKS_SIZE).forEach { chunk ->
                LogUtils.debugWithTag(TAG, "chunked " + chunk.size)

                // The DAO is fetched again for each chunk, and a null DAO or result just skips
                // that chunk.
                val batchResult = getDatabase().getSelroNorDao()?.getFileTimesByPaths(chunk)
                // 将结果合并到 fileTimeEntities
                if (batchResult != null) {
                    fileTimeEntities.addAll(batchResult)
                }
            }
        }.onFailure { e: Throwable ->
            LogUtils.debugWithTag(TAG, "onFailure " + e.message)
        }

        LogUtils.debugWithTag(TAG, "getListGroup result " + fileTimeEntities.size)

        return fileTimeEntities
    }

    private const val TAG: String = "FileTimeDataHelper"
    private const val FILES_IN_CHUNKS_SIZE: Int = 20000
}
