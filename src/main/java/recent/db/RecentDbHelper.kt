/*
 * Turns file list items into recent-file entities and stores them through the recent-files DAO of
 * the Room database. The insert, update and delete paths catch and log exceptions and only warn on
 * empty input, so callers get no failure signal. getRecentFiles reads rows in a time range and
 * groups them through RecentUtils into FileItem records. It keeps records that have both a
 * package-derived name and a package name, records the position of each kept path, and hands the
 * raw rows of rejected or duplicate records to RecentDataManager.
 */
package recent.db

import android.text.TextUtils
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.recent.utils.PackageNameUtil
import com.oplus.filemanager.recent.utils.RecentDataManager
import com.oplus.filemanager.recent.utils.RecentUtils
import com.oplus.filemanager.room.AppDatabase
import entity.RecentFile
import app.filelist.FileItem
import model.RecentFilesResult

object RecentDbHelper {
    fun getDatabase(): AppDatabase {
        return AppDatabase.getInstance(MyApplication.getContext())
    }

    fun insertRecentFiles(list: List<FileItem>) {
        val entityList = convertToEntityList(list)
        LogUtils.debugWithTag(TAG, "insertRecentFiles " + entityList.size)
        insertRecentFilesEntity(entityList)
    }

    /**
     * Both null and empty input reach the warning at the end, and the return inside the non-empty
     * branch stops that warning after a real insert attempt.
     */
    fun insertRecentFilesEntity(data: List<RecentFile>?) {
        if (data != null) {
            if (!data.isEmpty()) {
                try {
                    val result = getDatabase().getRecentFilesDao()?.insertAll(data)
                    LogUtils.debugWithTag(TAG, "insertRecentFilesEntity insert " + result?.size)
                } catch (e: Exception) {
                    LogUtils.errorWithTag(TAG, "insertRecentFilesEntity error:" + e.message)
                }
                return
            }
        }
        LogUtils.warnWithTag(TAG, "insertRecentFilesEntity data is null or empty")
    }

    fun deleteRecentFilesEntity(data: List<RecentFile?>?) {
        if (data != null) {
            if (!data.isEmpty()) {
                try {
                    val result = getDatabase()?.getRecentFilesDao()?.deleteAll(data)
                    LogUtils.debugWithTag(
                        TAG,
                        "deleteRecentFilesEntity " + data.size + " delete " + result
                    )
                } catch (e: Exception) {
                    LogUtils.errorWithTag(TAG, "deleteRecentFilesEntity error:" + e.message)
                }
                return
            }
        }
        LogUtils.warnWithTag(TAG, "deleteRecentFilesEntity data is null or empty")
    }

    /**
     * Unlike insert and delete, the empty check runs on the FileItem list before conversion, and
     * null input is not accepted.
     */
    fun updateRecentFiles(list: List<FileItem>) {
        if (list.isEmpty()) {
            LogUtils.warnWithTag(TAG, "updateRecentFiles data is null or empty")
            return
        }
        val entityList = convertToEntityList(list)
        try {
            val result = getDatabase()?.getRecentFilesDao()?.updateAll(entityList)
            LogUtils.debugWithTag(
                TAG,
                "updateRecentFilesByPath " + list.size + " success: " + result + " "
            )
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "updateRecentFilesByPath error:" + e.message)
        }
    }

    /**
     * Maps items one to one in input order, into a list presized to the input count.
     */
    fun convertToEntityList(list: List<FileItem>): MutableList<RecentFile> {
        val recentFile: MutableList<RecentFile> = ArrayList<RecentFile>(list.size)
        for (item in list) {
            val file = RecentFile(
                // A new record has no row id yet (0): the table numbers it.
                item.dbId.takeIf { it != 0L },
                item.path,
                item.relativePath,
                item.anotherName,
                item.displayName,
                item.lastModified,
                item.packageName,
                item.size,
                item.mediaType,
                item.volumeName
            )
            recentFile.add(file)
        }
        return recentFile
    }

    /**
     * Deletion uses the same mapping as insertion, so an item whose dbId is 0 reaches the DAO with
     * a null id.
     */
    fun deleteRecentFiles(list: List<FileItem>) {
        val deleteFileEntities = convertToEntityList(list)
        LogUtils.debugWithTag(TAG, "deleteRecentFiles " + deleteFileEntities.size)
        deleteRecentFilesEntity(deleteFileEntities)
    }

    /**
     * If the query throws, an empty result with an empty map comes back. A null DAO gives null
     * originData, which still goes to the grouping call.
     */
    fun getRecentFiles(startTime: Long, endTime: Long): RecentFilesResult {
        val recentFiles: MutableList<FileItem> = ArrayList<FileItem>()
        // Maps each accepted path to its position in recentFiles, and marks paths already taken so
        // later records with that path are skipped.
        val invalidDataIndexMap = HashMap<String?, Int?>()
        val originData: List<RecentFile>?

        val recentFileHashMap = HashMap<FileItem, Int>() // FileItem -> index

        try {
            val dao = getDatabase().getRecentFilesDao()
            originData = dao?.queryRecent(startTime, endTime)
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "getRecentFiles error:" + e.message)
            return RecentFilesResult(recentFiles, invalidDataIndexMap)
        }

        val records = RecentUtils.groupRecentFilesWithIndex(originData, recentFileHashMap)
        val invalidData: MutableList<RecentFile?> = ArrayList<RecentFile?>()

        if (records == null || records.isEmpty()) {
            LogUtils.warnWithTag(TAG, "getRecentFiles is null or empty")
        } else {
            LogUtils.debugWithTag(TAG, "getRecentFiles " + records.size)
            var index = -1
            for (record in records) {
                // A record whose path was already accepted counts as a duplicate: its raw row goes
                // to invalidData and the record is dropped.
                if (invalidDataIndexMap.containsKey(record.path)) {
                    if (originData != null && !originData.isEmpty()) {
                        val i = recentFileHashMap.get(record)
                        if (i != null) {
                            invalidData.add(originData.get(i))
                        }
                    }
                    continue
                }
                // anotherName is overwritten from the path before the check below, so any earlier
                // value is lost.
                record.anotherName = PackageNameUtil.getPackageName(record.path ?: "")
                if (!TextUtils.isEmpty(record.anotherName) && !TextUtils.isEmpty(record.packageName)) {
                    recentFiles.add(record)
                    ++index
                    // index is the position just filled, so the first accepted record maps to 0.
                    invalidDataIndexMap.put(record.path, index)
                } else {
                    if (originData != null && !originData.isEmpty()) {
                        val i = recentFileHashMap.get(record)
                        if (i != null) {
                            invalidData.add(originData.get(i))
                        }
                    }
                }
                // index is 101 after the 102nd accepted record, so the loop stops there with at
                // most 102 records kept. Records after that are neither returned nor reported as
                // invalid.
                if (index > 100) {
                    // 有效条目超过 100 个后停止遍历
                    break
                }
            }
            LogUtils.debugWithTag(
                TAG,
                "getRecentFiles afterFilter size = " + recentFiles.size + "; invalid size =" + invalidData.size
            )
            // cardItems is assigned only when something was rejected; otherwise it keeps its
            // earlier value.
            if (invalidData.size > 0) {
                RecentDataManager.getInstance().cardItems = invalidData
            }
        }
        return RecentFilesResult(recentFiles, invalidDataIndexMap)
    }

    private const val TAG: String = "RecentDBHelper"
}
