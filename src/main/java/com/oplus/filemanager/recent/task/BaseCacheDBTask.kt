/*
 * Turns a cached list of recent files into date-grouped results and publishes them. A subclass
 * supplies loadEntities(). run() forwards the raw list to MainApi, stores it as
 * RecentDataManager's recentItems and notifies its listeners with an event that carries either no
 * items or the grouped list. Grouping walks the list once and starts a new RecentFileGroup
 * whenever groupKey changes; appendGroup closes each group. cancel() may be called from another
 * thread, and run() and the grouping loop check that flag between steps, returning without
 * notifying once it is set.
 */
package com.oplus.filemanager.recent.task

import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.recent.utils.RecentDataManager
import java.util.concurrent.CopyOnWriteArrayList
import model.DateText
import app.filelist.FileItem
import model.RecentChangeEvent
import model.RecentFileGroup
import model.RecentFilesResult

internal abstract class BaseCacheDBTask : Runnable {
    /**
     * Volatile so that a cancel() from another thread is seen by run() and the loop in
     * buildRecentItems without locking.
     */
    @Volatile
    private var cancelled = false
    abstract fun loadEntities(): RecentFilesResult?

    open fun cancel() {
        cancelled = true
    }

    override fun run() {
        FileManagerLog.debugWithTag("BaseCacheDBTask", "run start")
        val filesResult = loadEntities()
        // A cancel that arrives during loading drops the result before anything is published.
        if (cancelled) return
        filesResult?.let {
            MainApi.onListUpdated(filesResult.mEntities)
        }
        FileManagerLog.debugWithTag("BaseCacheDBTask", "run getFilterFiles")

        when {
            // Both a null result and a null entity list land here. Listeners get an event with no
            // items, and recentItems keeps its previous value.
            filesResult?.mEntities == null -> {
                RecentDataManager.getInstance().notifyListeners(
                    RecentChangeEvent(0, 2, null),
                )
            }

            filesResult.mEntities.isEmpty() -> {
                RecentDataManager.getInstance().recentItems = filesResult.mEntities
                RecentDataManager.getInstance().notifyListeners(
                    RecentChangeEvent(0, 0, null),
                )
            }

            else -> {
                // Copied so that later changes to the loaded list reach neither recentItems nor
                // the groups.
                val files = ArrayList(filesResult.mEntities)
                if (cancelled) return
                FileManagerLog.debugWithTag("BaseCacheDBTask", "run mIsFiltered")
                RecentDataManager.getInstance().recentItems = files
                val items = buildRecentItems(files)
                FileManagerLog.debugWithTag("BaseCacheDBTask", "run buildRecentItems")
                // A null list means buildRecentItems saw the cancel flag, so no event is sent.
                items?.let {
                    RecentDataManager.getInstance().notifyListeners(
                        RecentChangeEvent(0, 0, items),
                    )
                }
            }
        }
    }

    /**
     * Groups only adjacent files, so the input must already be ordered by groupKey, or one key
     * yields several groups. For keys [k1, k1, k2] the result is two groups holding 2 and 1 files;
     * for [k1, k2, k1] it is three groups.
     */
    private fun buildRecentItems(
        files: List<FileItem>,
    ): List<RecentFileGroup>? {
        FileManagerLog.debugWithTag(
            "BaseCacheDBTask",
            "buildRecentItems start:",
        )
        var result = CopyOnWriteArrayList<RecentFileGroup>()
        var recentImages = CopyOnWriteArrayList<FileItem>()
        var recentFileGroup: RecentFileGroup? = null
        var curDateTime = ""
        for (file in files) {
            if (cancelled) return null
            if (file.groupKey != curDateTime) {
                result = appendGroup(recentFileGroup, recentImages, result)
                curDateTime = file.groupKey
                // Clearing works here because appendGroup has already given the closed group its
                // own copy of the list.
                recentImages.clear()

                val dataText = DateText()
                // groupKey must parse as a Long. Otherwise toLong throws NumberFormatException,
                // and run() does not catch it.
                dataText.name = BaseMediaDBTask.formatDate(curDateTime.toLong())

                recentFileGroup = RecentFileGroup()
                recentFileGroup.apply {
                    this.dateText = dataText
                }
            }
            recentImages.add(file)
        }
        // Closes the last group, because no further key change triggers it inside the loop.
        result = appendGroup(recentFileGroup, recentImages, result)

        FileManagerLog.debugWithTag("BaseCacheDBTask", "buildRecentItems end:" + result.size)
        return result
    }

    companion object {
        /**
         * A null group leaves result unchanged. An empty list keeps the group's current files; else
         * the group gets its own copy of them, as callers clear and refill the list for the next
         * group. The group is added only if it is non-empty. Returns the same result instance.
         */
        fun appendGroup(
            recentFileGroup: RecentFileGroup?,
            recentContentEntities: List<FileItem>,
            result: CopyOnWriteArrayList<RecentFileGroup>,
        ): CopyOnWriteArrayList<RecentFileGroup> {
            if (recentFileGroup == null) {
                return result
            }
            if (recentContentEntities.isNotEmpty()) {
                recentFileGroup.files = ArrayList(recentContentEntities)
                recentFileGroup.dateText?.count = recentContentEntities.size
            }
            if (!recentFileGroup.isEmpty()) {
                FileManagerLog.debugWithTag(
                    "BaseCacheDBTask",
                    "group name =" +
                        recentFileGroup.dateText?.name +
                        " ; " +
                        "folder size:" +
                        recentFileGroup.files.size,
                )
                result.add(recentFileGroup)
            }
            return result
        }
    }
}
