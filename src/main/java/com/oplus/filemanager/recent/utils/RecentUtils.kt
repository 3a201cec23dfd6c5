/*
 * Builds SQL selections over the MediaStore files table and runs the queries behind the
 * recent-files list and the card widget. A query keeps only rows whose files still exist on disk,
 * turns them into FileItem objects, and maps the first files' paths to their list positions. Both
 * queries use the same nine-column projection, and the row parsing reads those columns by
 * position. The grouping helpers split an already ordered list into runs that share a relative
 * path, then sort each run by the saved sort mode and direction.
 */
package com.oplus.filemanager.recent.utils

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.mtp.MtpConstants
import android.os.Bundle
import android.provider.MediaStore.Files.FileColumns
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.recent.task.BaseMediaDBTask
import com.oplus.filemanager.recent.task.LoadMediaDBTaskQ
import com.oplus.filemanager.recent.task.LoadMediaDBTaskR
import app.compat.MediaStoreCompat
import extension.FileExtensionConfig
import app.helper.MediaStoreConstants
import app.filelist.FileItem
import model.RecentEntry
import model.RecentFilesResult
import org.apache.commons.io.FilenameUtils
import entity.RecentFile
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory
import storage2.StoragePaths
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

object RecentUtils {
    /**
     * This is 30 days in seconds (30 × 86400), matching DATE_MODIFIED, which is read in seconds.
     */
    private const val MONTH_SECONDS = 2592000L

    @JvmStatic
    fun getFilesFilterConditional(mediaType: Int, all: Boolean, select: String?): String {
        // The task is picked by SDK level and only supplies the video and image filter conditions
        // below.
        val recentDBTask: BaseMediaDBTask = if (VersionUtils.isSdkAtLeast30()) {
            LoadMediaDBTaskR()
        } else {
            LoadMediaDBTaskQ()
        }
        // The header flag tracks whether any group has been written yet, so that groupPrefix
        // starts the first group with "(" and each later group with " OR (".
        var header = false
        val whereBuilder = StringBuilder()
        whereBuilder.append(" AND (")
        if (all || mediaType == 2) {
            //音频
            whereBuilder.append(groupPrefix(false))
                .append(FileColumns.MEDIA_TYPE)
                .append(" = ").append(FileColumns.MEDIA_TYPE_AUDIO)
            // The caller's select clause narrows only the audio group.
            if (!select.isNullOrEmpty()) {
                whereBuilder.append(" AND ").append(select)
            }
            whereBuilder.append(")")
            header = true
        }
        if (all || mediaType == 3) {
            //按扩展名过滤的文件
            val fileExtensionConfig = Injector.injectFactory<FileExtensionConfig>()
            val filterPathList = fileExtensionConfig?.getAllSelectionArgs(null) ?: ArrayList()
            // The NOT LIKE '%/.%' clause drops any path that has a segment starting with a dot,
            // and the format check drops MTP association rows.
            whereBuilder.append(groupPrefix(header))
                .append(fileExtensionConfig?.getDocumentSqlQuery(filterPathList) ?: "")
                .append(" AND ").append(FileColumns.DATA).append(" NOT LIKE '%/.%' ")
                .append(" AND ").append("format").append(" != ").append(MtpConstants.FORMAT_ASSOCIATION)
                .append(")")
            header = true
        }
        if (all || mediaType == 16) {
            // From SDK 30, apks are matched by display name; on older versions they are matched by
            // media type 10002.
            if (VersionUtils.isSdkAtLeast30()) {
                //apk
                whereBuilder.append(groupPrefix(header))
                    .append("format").append(" != ").append(MtpConstants.FORMAT_ASSOCIATION)
                    .append(" AND ").append(FileColumns.DISPLAY_NAME).append(" LIKE '%").append(".apk")
                    .append("'").append(" AND ").append(FileColumns.DATA).append(" NOT LIKE '%/.%' ")
                    .append(")")
            } else {
                whereBuilder.append(groupPrefix(header)).append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(10002).append(")")
            }
            header = true
        }
        if (all || mediaType == 4) {
            //视频
            val sqlSelection = recentDBTask.getVideoFilterCondition(MyApplication.getAppContext())
            // If the task returns no condition, every video row matches.
            if (!sqlSelection.isNullOrEmpty()) {
                whereBuilder.append(groupPrefix(header)).append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_VIDEO).append(" AND ").append(sqlSelection).append(")")
            } else {
                whereBuilder.append(groupPrefix(header)).append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_VIDEO).append(")")
            }
            header = true
        }
        if (all || mediaType == 1) {
            //图片
            val sqlImageFilter = recentDBTask.getImageFilterCondition(MyApplication.getAppContext())
            if (!sqlImageFilter.isNullOrEmpty()) {
                whereBuilder.append(groupPrefix(header)).append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_IMAGE).append(" AND ").append(sqlImageFilter).append(")")
            } else {
                whereBuilder.append(groupPrefix(header)).append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_IMAGE).append(")")
            }
            header = true
        }
        if (all || mediaType == 32) {
            //压缩文件
            whereBuilder.append(groupPrefix(header))
                .append(MediaStoreCompat.getMediaStoreSql(32, StoragePaths.archiveExtensions))
                .append(" AND ")
                .append("format").append(" != ").append(MtpConstants.FORMAT_ASSOCIATION)
                .append(" AND ").append(FileColumns.DATA).append(" NOT LIKE '%/.%' ").append(")")
            header = true
        }
        whereBuilder.append(")")
        // When no group was added, the builder holds only " AND ()", which is not valid SQL, so ""
        // is returned instead.
        return if (header) whereBuilder.toString() else ""
    }

    @JvmStatic
    fun groupPrefix(header: Boolean): String = if (header) " OR (" else "("

    /**
     * The result contains two "?" placeholders for the DATE_MODIFIED range, which the caller must
     * bind in the order start, end. Rows under multiAppPath are excluded, and the size > 0 clause
     * drops empty files.
     */
    @JvmStatic
    fun buildCardWidgetSelection(
        multiAppPath: String?,
        type: Int,
        abnormalPaths: Array<String>?,
        select: String?
    ): StringBuilder {
        val whereBuilder = StringBuilder()
        whereBuilder.append(FileColumns.DATE_MODIFIED).append(" between ? and ?")
        // filter multi app path
        whereBuilder.append(" AND ")
            .append(FileColumns.DATA).append(" NOT LIKE '")
            .append(multiAppPath).append("%' ")
        val isSystemInitAbnormal = abnormalPaths != null && abnormalPaths.isNotEmpty()
        // If abnormal paths exist or type is 1003, every media group is included (all = true);
        // otherwise only the group for type is included.
        val mayMultiApp = isSystemInitAbnormal || type == 1003
        if (isSystemInitAbnormal && abnormalPaths != null) {
            FileManagerLog.debugWithTag("MainUtils", "getCardWidgetRecentFilesSqlSelection superAppPaths: ${abnormalPaths.contentToString()}")
            whereBuilder.append(" AND (")
            // Each abnormal path becomes a prefix LIKE clause; the clauses are joined with OR, so
            // a row must lie under at least one of these paths.
            abnormalPaths.forEachIndexed { index, path ->
                whereBuilder.append(
                    if (index > 0) {
                        " OR ("
                    } else {
                        "("
                    }
                ).append(FileColumns.DATA).append(" LIKE '").append(path).append("%' ").append(")")
            }
            whereBuilder.append(")")
        }
        whereBuilder.append(getFilesFilterConditional(type, mayMultiApp, select))
        whereBuilder.append(" AND ").append(FileColumns.SIZE).append(" > 0")
        return whereBuilder
    }

    @JvmStatic
    fun getCardRecentFilesInMediaDB(
        context: Context,
        multiAppPath: String?,
        type: Int,
        limitCount: Int,
        abnormalPaths: Array<String>?,
        select: String?
    ): RecentFilesResult? {
        // The window covers the last 30 days in seconds. For example, if systemTime is 3,000,000,
        // rows modified between 408,000 and 3,000,000 are bound into the between placeholders.
        val systemTime = System.currentTimeMillis() / 1000
        val oneMonthBefore = systemTime - MONTH_SECONDS
        var cursor: Cursor? = null
        val filesInfoList = ArrayList<FileItem>()
        val cardFilesMap = HashMap<String, Int>()
        var listIndex = -1
        try {
            val whereBuilder = buildCardWidgetSelection(
                multiAppPath,
                type,
                abnormalPaths,
                select
            )
            // The Bundle form of query is used so that the LIMIT can be passed through
            // QUERY_ARG_LIMIT together with the selection and sort order.
            val queryArgs = Bundle()
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, whereBuilder.toString())
            queryArgs.putStringArray(
                ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                arrayOf(oneMonthBefore.toString(), systemTime.toString())
            )
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limitCount)
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                FileColumns.DATE_MODIFIED + " DESC, " + FileColumns.DISPLAY_NAME + " DESC"
            )
            cursor = context.contentResolver.query(
                MediaStoreConstants.filesUri,
                arrayOf(
                    FileColumns.RELATIVE_PATH,
                    FileColumns.VOLUME_NAME,
                    FileColumns.DATE_MODIFIED,
                    FileColumns.SIZE,
                    FileColumns.DISPLAY_NAME,
                    FileColumns.DATA,
                    FileColumns.MEDIA_TYPE,
                    FileColumns.ORIENTATION,
                    FileColumns.DURATION
                ), queryArgs, null
            )
            // Column indices follow the projection: 0 relative path, 1 volume, 2 date, 3 size, 5
            // data, 6 media type, 7 orientation, 8 duration. The constructor takes orientation (7)
            // before media type (6).
            if (cursor != null && cursor.moveToFirst()) {
                FileManagerLog.debugWithTag("MainUtils", "whereBuilder  $whereBuilder size = ${cursor.count}")
                do {
                    val filePath = cursor.getString(5)
                    // Rows whose file is missing on disk are skipped and do not use a list
                    // position.
                    if (MediaStoreConstants.fileExists(filePath)) {
                        val fileName = FilenameUtils.getName(filePath)
                        val fileItem = FileItem(
                            cursor.getString(0),
                            cursor.getString(1),     //VOLUME_NAME
                            cursor.getLong(2),
                            cursor.getLong(3),
                            fileName,
                            filePath,
                            cursor.getInt(7),
                            cursor.getInt(6),
                            cursor.getLong(8)
                        )
                        filesInfoList.add(fileItem)
                        // listIndex starts at -1, so the first kept file gets position 0, and only
                        // positions 0 to 100 (the first 101 files) enter cardFilesMap.
                        listIndex++
                        if (listIndex <= 100) {
                            cardFilesMap[filePath] = listIndex
                        }
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("MainUtils", "getCardRecentFilesInMediaDB error: ${e.message}")
            // Any exception during the query or the row parsing makes the caller receive null
            // instead of a partial list; the finally block still closes the cursor.
            return null
        } finally {
            cursor?.close()
        }
        FileManagerLog.debugWithTag("MainUtils", "getCardRecentFilesInMediaDB resultArray size: ${filesInfoList.size}")
        return RecentFilesResult(filesInfoList, cardFilesMap)
    }

    /**
     * The startTime and endTime strings are bound, in that order, to the between placeholders of
     * getRecentInMediaWhereString. This query sets no row limit, so the number of rows depends
     * only on the time range and the filters.
     */
    @JvmStatic
    fun getRecentFilesInMediaDB(
        context: Context,
        startTime: String,
        endTime: String,
        audioSqlSelection: String?,
        videoSqlSelection: String?,
        imageSqlSelection: String?
    ): RecentFilesResult? {
        var cursor: Cursor? = null
        val filesInfoList = ArrayList<FileItem>()
        val cardFilesMap = HashMap<String, Int>()
        var listIndex = -1
        try {

            val whereString = getRecentInMediaWhereString(
                audioSqlSelection,
                videoSqlSelection,
                imageSqlSelection
            )
            cursor = context.contentResolver.query(
                MediaStoreConstants.filesUri,
                arrayOf(
                    FileColumns.RELATIVE_PATH,
                    FileColumns.VOLUME_NAME,
                    FileColumns.DATE_MODIFIED,
                    FileColumns.SIZE,
                    FileColumns.DISPLAY_NAME,
                    FileColumns.DATA,
                    FileColumns.MEDIA_TYPE,
                    FileColumns.ORIENTATION,
                    FileColumns.DURATION
                ),
                whereString, arrayOf(startTime, endTime), FileColumns.DATE_MODIFIED + " DESC, " + FileColumns.DISPLAY_NAME + " DESC")
            if (cursor != null && cursor.moveToFirst()) {
                FileManagerLog.debugWithTag("MainUtils", "whereBuilder  $whereString size = ${cursor.count}")
                do {
                    val filePath = cursor.getString(5)
                    if (MediaStoreConstants.fileExists(filePath)) {
                        val fileName = FilenameUtils.getName(filePath)
                        val fileItem = FileItem(
                            cursor.getString(0),
                            cursor.getString(1),     //VOLUME_NAME
                            cursor.getLong(2),
                            cursor.getLong(3),
                            fileName,
                            filePath,
                            cursor.getInt(7),
                            cursor.getInt(6),
                            cursor.getLong(8)
                        )
                        filesInfoList.add(fileItem)
                        listIndex++
                        if (listIndex <= 100) {
                            cardFilesMap[filePath] = listIndex
                        }
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("MainUtils", "getRecentFilesInMediaDB error: ${e.message}")
            return null
        } finally {
            cursor?.close()
        }
        return RecentFilesResult(filesInfoList, cardFilesMap)
    }

    @JvmStatic
    fun getRecentInMediaWhereString(audioSelection: String?, videoSelection: String?, imageSelection: String?): String {
        val whereBuilder = StringBuilder()
        whereBuilder.append(FileColumns.DATE_MODIFIED).append(" between ? and ?")
        // filter multi app path
        whereBuilder.append(" AND ")
            .append(FileColumns.DATA).append(" NOT LIKE '")
            .append(PackageNameUtil.getMultiAppPath()).append("%' ")
        whereBuilder.append(" AND (")
        //音频
        whereBuilder.append("(")
            .append(FileColumns.MEDIA_TYPE).append(" = ")
            .append(FileColumns.MEDIA_TYPE_AUDIO)
        if (!audioSelection.isNullOrEmpty()) {
            whereBuilder.append(" AND ")
                .append(audioSelection)
        }
        whereBuilder.append(")")
        //按扩展名过滤的文件
        val fileExtensionConfig = Injector.injectFactory<FileExtensionConfig>()
        val filterPathList = fileExtensionConfig?.getAllSelectionArgs(null) ?: ArrayList()
        whereBuilder.append(" OR (")
            .append(fileExtensionConfig?.getDocumentSqlQuery(filterPathList) ?: "")
            .append(" AND ").append(FileColumns.DATA).append(" NOT LIKE '%/.%' ")
            .append(" AND ").append("format").append(" != ").append(MtpConstants.FORMAT_ASSOCIATION)
            .append(")")
        if (VersionUtils.isSdkAtLeast30()) {
            //apk
            whereBuilder.append(" OR (").append("format").append(" != ").append(MtpConstants.FORMAT_ASSOCIATION)
                .append(" AND ").append(FileColumns.DISPLAY_NAME).append(" LIKE '%").append(".apk").append("'")
                .append(" AND ").append(FileColumns.DATA).append(" NOT LIKE '%/.%' ").append(")")
        } else {
            whereBuilder.append(" OR (").append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(10002).append(")")
        }
        //视频
        if (!videoSelection.isNullOrEmpty()) {
            whereBuilder.append(" OR (")
                    .append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_VIDEO)
                    .append(" AND ").append(videoSelection).append(")")

        } else {
            whereBuilder.append(" OR (")
                    .append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_VIDEO).append(")")
        }
        //图片
        if (!imageSelection.isNullOrEmpty()) {
            whereBuilder.append(" OR (")
                    .append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_IMAGE)
                    .append(" AND ").append(imageSelection).append(")")

        } else {
            whereBuilder.append(" OR (")
                    .append(FileColumns.MEDIA_TYPE).append(" = ")
                    .append(FileColumns.MEDIA_TYPE_IMAGE).append(")")
        }
        whereBuilder.append(" OR (")
            .append(MediaStoreCompat.getMediaStoreSql(32, StoragePaths.archiveExtensions))
            .append(" AND ")
            .append("format").append(" != ").append(MtpConstants.FORMAT_ASSOCIATION)
            .append(" AND ").append(FileColumns.DATA).append(" NOT LIKE '%/.%' ").append(")")
        // This closes the OR list opened with " AND (", so that the size > 0 clause applies to
        // every group.
        whereBuilder.append(")")
        whereBuilder.append(" AND ").append(FileColumns.SIZE).append(" > 0")

        return whereBuilder.toString()
    }

    /**
     * Returns true if any element is a FileItem with itemType 1610612736; a null or empty list
     * gives false.
     */
    fun containsCategoryFlag(list: List<RecentEntry>?): Boolean {
        if (list.isNullOrEmpty()) return false

        for (item in list) {
            if (item is FileItem && item.itemType == 1610612736) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun groupRecentFiles(sortMgrFileList: List<FileItem>?): List<FileItem>? {
        if (sortMgrFileList == null) {
            return null
        }
        val recentSortModel = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getRecentFileKey())
        val isDesc = SortPrefs.isOrderEnabled(SortRecordModeFactory.getRecentFileKey())
        val sortedSubList: MutableList<FileItem> = CopyOnWriteArrayList()
        val sortedList = ArrayList<FileItem>()
        var preRelPath = ""
        for (fileRecord in sortMgrFileList) {
            // The first item with a non-empty path triggers a flush of the still-empty sublist,
            // which adds nothing. A null relativePath never equals the "" stored for it, so each
            // such item forms its own run.
            if (fileRecord.relativePath != preRelPath) {
                SortHelper.sortChildList(sortedSubList, recentSortModel, isDesc)
                sortedList.addAll(sortedSubList)
                preRelPath = fileRecord.relativePath ?: ""
                sortedSubList.clear()
            }
            sortedSubList.add(fileRecord)
        }
        // The last run is only sorted and added here, after the loop ends.
        SortHelper.sortChildList(sortedSubList, recentSortModel, isDesc)
        sortedList.addAll(sortedSubList)
        return sortedList
    }

    @JvmStatic
    fun groupRecentFilesWithIndex(sortMgrFileList: List<RecentFile>?, listResultMap: HashMap<FileItem, Int>) :List<FileItem>? {
        var index = 0
        if (sortMgrFileList == null) {
            return null
        }
        val recentSortModel = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getRecentFileKey())
        val isDesc = SortPrefs.isOrderEnabled(SortRecordModeFactory.getRecentFileKey())
        val sortedSubList: MutableList<FileItem> = CopyOnWriteArrayList()
        val sortedList = ArrayList<FileItem>()
        var preRelPath = ""
        for (sortRecent in sortMgrFileList) {
            if (sortRecent.relativePath != preRelPath) {
                SortHelper.sortChildList(sortedSubList, recentSortModel, isDesc)
                sortedList.addAll(sortedSubList)
                // A null relativePath becomes the string "null" here, and a later null path does
                // not equal that string, so it starts a new run.
                preRelPath = sortRecent.relativePath.toString()
                sortedSubList.clear()
            }
            val fileRecord = FileItem(sortRecent)
            sortedSubList.add(fileRecord)
            listResultMap[fileRecord] = index
            index++
        }
        SortHelper.sortChildList(sortedSubList, recentSortModel, isDesc)
        sortedList.addAll(sortedSubList)
        return sortedList
    }

}
