/*
 * Loads recent audio, video and image entries from the media database over a time window, drops
 * ignored ones, groups the rest by calendar day and publishes the result. run() is the entry
 * point. It picks the window and queries through RecentUtils, then either hands the raw entities
 * to an ActivityCallback, or filters, groups with buildRecentItems, sorts each group and notifies
 * RecentDataManager listeners. Subclasses supply the media filter conditions, the ignore rule and
 * onEntitiesSorted, which receives a path-to-position map for the first 101 sorted files.
 * compareFileEntities turns such a map plus an older list into delete, modify and add entries.
 */
package com.oplus.filemanager.recent.task

import android.content.Context
import model.DateText
import app.filelist.FileItem
import model.RecentChangeEvent
import model.RecentFileGroup
import callback.ActivityCallback
import category.CategoryProvider
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.recent.utils.PackageNameUtil
import com.oplus.filemanager.recent.utils.RecentDataManager
import com.oplus.filemanager.recent.utils.RecentUtils
import app.helper.CategoryHelper
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory

abstract class BaseMediaDBTask : Runnable {

    companion object {
        private const val TAG = "BaseMediaDBTask"

        /**
         * 将 yyyy-MM-dd 格式的日期解析为秒，解析失败返回 0
         */
        fun parseDateToSeconds(date: String?): Long {
            var seconds = 0L
            if (!date.isNullOrEmpty()) {
                // Parsing uses the default time zone, so the result is that day's local midnight
                // in epoch seconds; parse with a ParsePosition returns null rather than throwing,
                // which leaves the 0 fallback.
                val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date, ParsePosition(0))
                if (parsed != null) {
                    seconds = parsed.time / 1000
                }
            }
            return seconds
        }

        fun getTodayEndTime(): Long {
            // Returns epoch milliseconds, unlike the second-based helpers beside it; only hour,
            // minute and second are set, so the date stays today's.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            return calendar.timeInMillis
        }

        /**
         * 将秒格式化为 yyyy-MM-dd
         */
        fun formatDate(seconds: Long): String {
            // Input is in seconds and is multiplied by 1000 for Date; the string is later fed to
            // parseDateToSeconds, so both must keep the same pattern.
            return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(seconds * 1000))
        }
    }

    val recentDb: RecentDataManager = RecentDataManager.getInstance()
    /**
     * Volatile so a stop() made on another thread is seen at run()'s next stopped check; only
     * stop() writes it and nothing resets it.
     */
    @Volatile
    var stopped: Boolean = false
        private set
    private var loadListener: ActivityCallback? = null
    /**
     * Ignored category paths, fetched on the first run that reaches filtering and reused
     * afterwards.
     */
    private var filterList: List<String>? = null
    val context: Context by lazy { MyApplication.getAppContext() }

    abstract fun isIgnoredFile(
        recentFile: FileItem,
        hiddenPath: String,
        ignoredCategoryPaths: List<String>?,
        filterTypeItems: List<*>?
    ): Boolean

    abstract fun onEntitiesSorted(
        sortMap: HashMap<String, Int>?,
        fileItems: CopyOnWriteArrayList<FileItem>?
    )


    abstract fun getAudioFilterCondition(context: Context): String?

    abstract fun getImageFilterCondition(context: Context): String?

    abstract fun getVideoFilterCondition(context: Context): String?

    fun setLoadListener(listener: ActivityCallback?) {
        loadListener = listener
    }

    fun stop() {
        FileManagerLog.debugWithTag(TAG, "stop")
        stopped = true
    }

    /**
     * 按日期将文件分组，已被忽略的文件跳过
     */
    fun buildRecentItems(files: List<FileItem>): List<RecentFileGroup> {
        FileManagerLog.debugWithTag(TAG, "buildRecentItems start:")
        var recentFileGroups = CopyOnWriteArrayList<RecentFileGroup>()
        val groupItems = CopyOnWriteArrayList<FileItem>()
        var group: RecentFileGroup? = null
        var groupTime = Long.MAX_VALUE
        // Grouping relies on files arriving newest first, with dateModified in seconds. A file at
        // 15:00 on day D sets groupTime to D's midnight; a later file at 09:00 of D is not below
        // it and joins that group. A file at 22:00 of D-1 is below it and opens a new group.
        for (file in files) {
            if (file.isHidden) {
                continue
            }
            // 文件时间早于当前分组的起始时间，开始一个新分组
            if (file.dateModified < groupTime) {
                // The group being closed is passed with its items before groupItems is cleared; on
                // the first pass group is still null.
                recentFileGroups = BaseCacheDBTask.appendGroup(group, groupItems, recentFileGroups)
                val dateText = DateText()
                dateText.text = formatDate(file.dateModified)
                group = RecentFileGroup()
                group.dateText = dateText
                groupItems.clear()
                groupTime = parseDateToSeconds(dateText.text)
            }
            // Each kept file gets a package name derived from its path, and the group's midnight
            // seconds as groupKey.
            file.packageName = PackageNameUtil.getPackageName(file.path ?: "")
            file.groupKey = groupTime.toString()
            groupItems.add(file)
        }
        val result = BaseCacheDBTask.appendGroup(group, groupItems, recentFileGroups)
        FileManagerLog.debugWithTag(TAG, "buildRecentItems end:" + result.size)
        return result
    }

    override fun run() {
        FileManagerLog.debugWithTag(TAG, "run start")
        val currentTime = System.currentTimeMillis() / 1000
        // Without a listener, the window covers the last 30 days, 2,592,000 seconds back from now.
        var startTime = currentTime - (30 * 24 * 60 * 60)
        if (loadListener != null) {
            // With a listener, the window starts at the stored last refresh time, converted from
            // milliseconds; a missing value defaults to now, giving an almost empty window.
            startTime = PreferenceUtils.getLong(
                key = "key_new_files_refresh_last_time",
                defaultValue = System.currentTimeMillis()
            ) / 1000

            // Gaps over three days (259,200 seconds) are cut back to today's local midnight.
            if ((currentTime - startTime) > 3 * 24 * 60 * 60) {
                FileManagerLog.debugWithTag(TAG, "last update more than 3 day startTime=$startTime")
                val zoneId = ZoneId.systemDefault()
                startTime = LocalDateTime.of(LocalDate.now(), LocalTime.MIN)
                    .toEpochSecond(zoneId.rules.getOffset(Instant.now()))
            } else {
                // A stored time in the future is overwritten with now for later runs, while this
                // run keeps the start time it already read.
                if (currentTime < startTime) {
                    FileManagerLog.debugWithTag(TAG, "dirty data put currentTimeMillis to new files")
                    PreferenceUtils.putValue(
                        key = "key_new_files_refresh_last_time",
                        value = System.currentTimeMillis()
                    )
                }
            }
            FileManagerLog.debugWithTag(TAG, "isIncrementAndRecordTime startTime=$startTime endTime=$currentTime")
        }
        FileManagerLog.debugWithTag(TAG, "run getAllFileNotesForRecent")
        if (stopped) {
            return
        }
        val start = System.currentTimeMillis()
        val recentFilesBuilderResult = RecentUtils.getRecentFilesInMediaDB(
            context,
            startTime.toString(),
            currentTime.toString(),
            getAudioFilterCondition(context),
            getVideoFilterCondition(context),
            getImageFilterCondition(context)
        )
        var queryTime = (System.currentTimeMillis() - start)
        FileManagerLog.debugWithTag(TAG, "run getRecentFilesInMediaDB queryTime=$queryTime")
        if (stopped) {
            return
        }
        // With a listener, the raw entities are delivered and run returns, skipping filtering,
        // grouping and clearEntityMaps.
        if (loadListener != null) {
            FileManagerLog.debugWithTag(TAG, "recentFilesLoadListener onSuccess ${recentFilesBuilderResult?.mEntities?.size}")
            recentFilesBuilderResult?.mEntities?.let { loadListener?.onSuccess(it) }
            return
        } else {
            FileManagerLog.debugWithTag(TAG, "recentFilesLoadListener null")
            recentFilesBuilderResult?.let { MainApi.onListUpdated(it.mEntities) }
        }
        val recentFiles = recentFilesBuilderResult?.mEntities
        if (recentFiles == null) {
            // A null result and an empty one notify with different second arguments; only the
            // empty case also calls onEntitiesSorted with nulls.
            recentDb.notifyListeners(RecentChangeEvent(1, 2, null))
        } else if (recentFiles.isEmpty()) {
            onEntitiesSorted(null, null)
            recentDb.notifyListeners(RecentChangeEvent(1, 0, null))
        } else {
            val filterRecentFiles = recentFiles

            if (filterList == null) {
                filterList = CategoryHelper.getIgnoredCategoryPaths(context)
            }
            FileManagerLog.debugWithTag(TAG, "run filterRelativeEntities")
            if (stopped) {
                return
            }
            val iterator = filterRecentFiles.iterator()
            val ignoreRemoveRecent = CopyOnWriteArrayList<FileItem>()

            var filterTypeItems: List<*>? = null
            // Ignore filtering applies only when an injected CategoryProvider is present;
            // otherwise every file is kept.
            val categoryProvider = Injector.injectFactory<CategoryProvider>()
            if (categoryProvider != null) {
                filterTypeItems = categoryProvider.getCategoryItems(MyApplication.getAppContext())
            }

            while (iterator.hasNext()) {
                val recentFile = iterator.next()
                if (filterTypeItems != null) {
                    if (isIgnoredFile(recentFile, PackageNameUtil.getAndroidPath() ?: "", filterList, filterTypeItems)) {
                        // Ignored files are flagged in place and left out of ignoreRemoveRecent,
                        // so they remain in recentFiles but are never grouped.
                        recentFile.isIgnored = true
                        continue
                    }
                }
                ignoreRemoveRecent.add(recentFile)
            }
            FileManagerLog.debugWithTag(TAG, "run isIgnoredFiles end")
            if (stopped) {
                return
            }
            if (ignoreRemoveRecent.isEmpty()) {
                onEntitiesSorted(null, null)
                recentDb.notifyListeners(RecentChangeEvent(1, 0, null))
            } else {
                val recentFileGroups = buildRecentItems(ignoreRemoveRecent)
                FileManagerLog.debugWithTag(TAG, "run buildRecentItems")

                // mutiGroupFiles collects each group's sorted items in group order, so every index
                // stored in sortedMap is that file's position in this flat list.
                val mutiGroupFiles = ArrayList<FileItem>()
                val sortedMap = HashMap<String, Int>()
                val sortMode = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), SortRecordModeFactory.getRecentFileKey())
                val isReverse = SortPrefs.isOrderEnabled(SortRecordModeFactory.getRecentFileKey())

                var index = -1
                val sortStart = System.currentTimeMillis()
                // 只记录前 101 个文件的位置
                recentFileGroups.forEach { recentFileGroup ->
                    SortHelper.sortChildList(recentFileGroup.items, sortMode, isReverse)
                    recentFileGroup.items.apply {
                        mutiGroupFiles.addAll(this)
                        for (value in this) {
                            // index starts at -1 and is bumped before use, so positions 0 through
                            // 100 are recorded. The file that would get 101 breaks the inner loop.
                            // In each later group, the first check breaks at once, while addAll
                            // has still copied that group's items.
                            if (index > 100) {
                                break
                            }
                            index++
                            if (index > 100) {
                                break
                            }
                            value.path?.let { sortedMap[it] = index }
                        }
                    }
                }
                queryTime = (System.currentTimeMillis() - sortStart)
                FileManagerLog.debugWithTag(
                    TAG,
                    "sortedMap size=${sortedMap.size} groupSort time=$queryTime"
                )
                recentDb.notifyListeners(
                    RecentChangeEvent(
                        1,
                        0,
                        recentFileGroups
                    )
                )
                onEntitiesSorted(sortedMap, CopyOnWriteArrayList(mutiGroupFiles))
            }
        }
        val useTime = (System.currentTimeMillis() - start)
        FileManagerLog.debugWithTag(TAG, "all use time=$useTime")
        recentDb.clearEntityMaps()
    }

    /**
     * Diffs an old list against a fresh flat list, using a path-to-index map like the one run()
     * builds. Each old path is removed from the map. If its index is valid, a hidden new file
     * yields the old item with status 0, and a differing toString yields the new file with status
     * 1. If the path is not found, or the map or list is null, the old item gets status 0. Paths
     * left in the map are new files and are added as they are.
     */
    fun compareFileEntities(
        oldEntities: List<FileItem>?,
        remainFiles: HashMap<String, Int>?,
        files: CopyOnWriteArrayList<FileItem>?
    ): List<FileItem> {

        FileManagerLog.debugWithTag(TAG, "compareFileEntity start ${remainFiles?.size}")
        val resultFiles = CopyOnWriteArrayList<FileItem>()
        // Taken before any removal, so it counts every mapped path; with run()'s map that is at
        // most 101.
        val originalFilesSize = remainFiles?.size

        oldEntities?.let {
            FileManagerLog.debugWithTag(TAG, "oldEntities size=${it.size}")
            CopyOnWriteArrayList(it).forEach { value ->
                val position = remainFiles?.remove(value.path)

                if (remainFiles != null && files != null && position != null) {
                    if (position in 0..<files.size) {
                        val file = files[position]

                        if (file.isHidden) {
                            value.status = 0
                            resultFiles.add(value)
                            return@forEach
                        }
                        //文件被修改的
                        if (file.toString() != value.toString()) {
                            file.status = 1
                            resultFiles.add(file)
                        }
                    }

                } else {
                    //文件被删除的
                    value.status = 0
                    resultFiles.add(value)
                }
            }
        }

        FileManagerLog.debugWithTag(TAG, "map size=${remainFiles?.size}")
        //文件新增的
        if (remainFiles != null && remainFiles.isNotEmpty() && files != null) {
            for ((_, value) in remainFiles) {
                resultFiles.add(files[value])
            }
        }

        //刷新最近文件列表
        if (originalFilesSize != null && files != null && originalFilesSize < files.size) {
            // When the fresh list is longer than the map was, the stored recent items become its
            // first originalFilesSize files, for example the first 101 of 250.
            RecentDataManager.getInstance().recentItems = files.subList(0, originalFilesSize)
        }
        FileManagerLog.debugWithTag(
            TAG,
            "compareFileEntity end ${remainFiles?.size} ; ${resultFiles.size}"
        )

        return resultFiles
    }

    private var ignoredFileNames: List<String>? = null

    fun loadIgnoredFileNames() {
        if (ignoredFileNames == null) {
            val fileTypes = BlacklistParser.getRecentFilterFileType(context)
            if (fileTypes != null) {
                // Stays null when the parser returns null, so a later call tries again.
                ignoredFileNames = listOf(*fileTypes)
            }
        }
    }

    /**
     * This block must stay below the ignoredFileNames declaration. Initializers and init blocks
     * run top to bottom, so an initializer placed after it would reset the loaded list to null.
     */
    init {
        loadIgnoredFileNames()
    }
}
