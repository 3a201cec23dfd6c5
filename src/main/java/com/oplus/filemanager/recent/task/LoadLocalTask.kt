/*
 * Checks the recent-file groups being shown against RecentDataManager's map of changed entries,
 * and drops or refreshes files that no longer exist on disk. innerRun builds a filtered group
 * list, hands it to MainApi and notifies RecentDataManager listeners. When entries need writing
 * back, it stores them under a timestamp and starts RecentDbRefreshService with that timestamp.
 * stop() sets a volatile flag that innerRun checks before, during and after the scan; a stopped
 * run returns without sending any event.
 */
package com.oplus.filemanager.recent.task

import android.content.Intent
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.MainApi
import com.oplus.filemanager.recent.service.RecentDbRefreshService
import com.oplus.filemanager.recent.utils.RecentDataManager
import java.io.File
import app.filelist.FileItem
import model.RecentChangeEvent
import model.RecentFileGroup

class LoadLocalTask(
    private val entities: List<RecentFileGroup>?,
) : Runnable {
    @Volatile
    private var stopped: Boolean = false

    companion object {
        private fun innerRun(task: LoadLocalTask, groupList: List<RecentFileGroup>?) {
            val refreshFileMap = RecentDataManager.getInstance().getEntityMap()
            // With nothing to compare against, listeners get an event with no items and the entity
            // map is not cleared.
            if (groupList.isNullOrEmpty() || refreshFileMap.isEmpty()) {
                FileManagerLog.info(
                    "LoadLocalTask",
                    "innerRun groupList.isNullOrEmpty:" + (groupList.isNullOrEmpty()) +
                        " or refreshFileMap.isEmpty:" + refreshFileMap.isEmpty(),
                )
                RecentDataManager.getInstance().notifyListeners(
                    RecentChangeEvent(2, 1, null),
                )
                return
            }
            if (task.stopped) return
            val refreshDbEntities = ArrayList<FileItem>()
            val resultRecentList = ArrayList<RecentFileGroup>()
            var hasChanged = false
            for (groupItem in groupList) {
                val contentList = groupItem.files
                val recentContentList = ArrayList<FileItem>()
                for (fileItem in contentList) {
                    // Stopping, or meeting a null item, ends the whole run rather than just this
                    // group, and no event is sent.
                    if (task.stopped || fileItem == null) return
                    val file = File(fileItem.path)
                    // Only a file that is both in the map and missing on disk is touched. A path
                    // that still exists is kept unchanged even when the map holds it.
                    if (refreshFileMap.containsKey(fileItem.path) && !file.exists()) {
                        val changeItem = refreshFileMap[fileItem.path]
                        changeItem?.let {
                            // An entry with dbId 0 removes the file from the shown list. Any other
                            // id overwrites the shown item with the entry's data. In both cases
                            // the entry is queued for the database refresh.
                            if (changeItem.dbId != 0L) {
                                fileItem.copyFrom(changeItem)
                                recentContentList.add(fileItem)
                            }
                            refreshDbEntities.add(changeItem)
                            hasChanged = true
                        }
                    } else {
                        recentContentList.add(fileItem)
                    }
                }
                if (recentContentList.isNotEmpty()) {
                    // Mutates the caller's group in place. Groups left with no files are dropped
                    // from the result.
                    groupItem.files = recentContentList
                    resultRecentList.add(groupItem)
                }
            }
            if (task.stopped) return
            val result = ArrayList<RecentFileGroup>()
            // Copies the groups, skipping nulls, into the list passed to MainApi; listeners
            // receive resultRecentList itself.
            resultRecentList.forEach {
                it?.let {
                    result += it
                }
            }
            MainApi.onListUpdated(result)
            if (refreshDbEntities.isNotEmpty()) {
                if (hasChanged) {
                    RecentDataManager.getInstance().notifyListeners(
                        RecentChangeEvent(2, 0, resultRecentList),
                    )
                } else {
                    FileManagerLog.info("LoadLocalTask", "innerRun refreshDbEntities.isNotEmpty hasChanged")
                    // 最近使用数据未发生变化
                    RecentDataManager.getInstance().notifyListeners(
                        RecentChangeEvent(2, 1, null),
                    )
                }
                // The same millisecond value keys the stored list and is sent as the service's
                // timestamp extra, which pairs the two.
                val updateTime = System.currentTimeMillis()
                RecentDataManager.getInstance().putListByKey(updateTime, refreshDbEntities)
                val serviceIntent =
                    Intent(MyApplication.getContext(), RecentDbRefreshService::class.java)
                serviceIntent.putExtra("timestamp", updateTime)
                MyApplication.getContext().startService(serviceIntent)
            } else {
                FileManagerLog.info("LoadLocalTask", "innerRun refreshDbEntities.isEmpty")
                // 最近使用数据未发生变化
                RecentDataManager.getInstance().notifyListeners(
                    RecentChangeEvent(2, 1, null),
                )
            }
            // Runs only when the scan completes; every early return leaves the maps as they were.
            RecentDataManager.getInstance().clearEntityMaps()
        }
    }

    fun stop() {
        FileManagerLog.debugWithTag("LoadLocalTask", "LoadLocalTask stop")
        this.stopped = true
    }

    override fun run() {
        // Any exception from the file checks or from starting the service is logged here and does
        // not propagate out of run().
        try {
            innerRun(this, entities)
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("LoadLocalTask", "LoadLocalTask run failed: " + e.message)
        }
    }
}
