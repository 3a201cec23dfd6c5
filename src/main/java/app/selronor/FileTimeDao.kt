/*
 * Room DAO for the FileOpenTime table. It records open times, renames paths and looks rows up by
 * path, parent, id or raw query. The two batch helpers loop over parallel lists and call the
 * single-row queries, returning one status per processed entry.
 */
package app.selronor

import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.velvatra.common.utils.ALog
import dao.BaseDao
import entity.FileOpenTime

/**
 *     desc   : 文件打开时间数据访问对象
 */
@Dao
interface FileTimeDao : BaseDao<FileOpenTime> {

    /**
     * 更新或新增文件打开时间, 若更新不成功则新增
     * @param dirId 父文件夹id
     * @param lastModifyTimes 打开时间结果集
     * @param paths 文件路径列表
     * @return 每个文件的更新行数或新增行id, <= 0 表示更新和新增都失败
     */
    fun addOrUpdateOpenTimes(dirId: Long, lastModifyTimes: List<Long>, paths: List<String>): List<Int> {
        return mutableListOf<Int>().apply {
            // updateOpenTime writes strftime('%s','now') * 1000, epoch seconds scaled to
            // milliseconds, so the last three digits are always 000.
            paths.forEachIndexed { index, fileName ->
                var successCount = updateOpenTime(dirId, fileName)
                // No row matched this parent and path, so a row is inserted with the same-index
                // lastModifyTimes entry as selroNor; that list must reach this index.
                if (successCount <= 0) {
                    val selroNor = lastModifyTimes[index]
                    // insert yields the new row id narrowed to Int. A non-positive value is logged
                    // but still added.
                    successCount = insert(FileOpenTime(null, filePath = fileName, selroNor = selroNor)).toInt()
                    if (successCount <= 0) {
                        ALog.e("FileTimeDataDao", "addOrUpdateSelroNor filePath = $fileName, $dirId, $selroNor")
                    }
                }
                add(successCount)
            }
        }
    }

    /**
     * 批量重命名文件路径
     * @return 更新结果状态 > 0成功, <= 0失败
     */
    fun batchRenameFilePaths(oldFilePaths: List<String>, newFilePaths: List<String>): List<Int> {
        return mutableListOf<Int>().apply {
            // Pairs are matched by index, so oldFilePaths must be at least as long as
            // newFilePaths; a path with no row yields 0.
            newFilePaths.forEachIndexed { index, newFilePath ->
                val oldFilePath = oldFilePaths[index]
                if (newFilePath != null && oldFilePath != null) {
                    val successCount = renameFilePath(oldFilePath, newFilePath)
                    if (successCount <= 0) {
                        ALog.e("FileTimeDataDao", "batchRenameFilePath newFilePath = $newFilePath, $oldFilePath")
                    }
                    this.add(successCount)
                }
            }
        }
    }

    /**
     * Room returns null when no row has this path.
     */
    @Query("select * from FileOpenTime where filePath = :path")
    fun getFileTimeByPath(path: String): FileOpenTime?

    @Query("select * from FileOpenTime where filePath IN (:path)")
    fun getFileTimesByPaths(path: List<String>): List<FileOpenTime>?

    @Query("select * from FileOpenTime where parentId = :dirId")
    fun getFileTimesByDir(dirId: String): List<FileOpenTime>?

    @RawQuery
    fun getFileTimesByQuery(sqlQuery: SupportSQLiteQuery): List<FileOpenTime>

    @Query("select * from FileOpenTime")
    fun getAllFileTimes(): List<FileOpenTime>

    @Query("select * from FileOpenTime where fileId = :id")
    fun getFileTimeById(id:Long):FileOpenTime

    /**
     * 根据文件路径刷新最近打开时间
     * @return 刷新的行数, <= 0 表示刷新失败
     */
    @Query("UPDATE FileOpenTime SET recentOpenTime =  strftime('%s', 'now') * 1000 WHERE parentId = :parentId and filePath = :path")
    fun updateOpenTime(parentId: Long, path: String): Int

    /**
     * Updates every row holding the old path, so the count exceeds 1 when a path is duplicated.
     */
    @Query("UPDATE FileOpenTime SET filePath = :newFilePath WHERE filePath = :oldFilePath")
    fun renameFilePath(oldFilePath: String, newFilePath: String): Int


    @Query("DELETE FROM FileOpenTime WHERE filePath = :filePath")
    fun deleteFileTime(filePath: String): Int

}
