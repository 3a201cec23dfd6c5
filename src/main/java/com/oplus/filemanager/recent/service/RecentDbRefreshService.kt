/*
 * Applies queued recent-file changes held in RecentDataManager to storage. IntentService runs each
 * intent on a worker thread, and the intent's timestamp selects which queued batch is taken. On
 * API 30 and above, the batch is split by status into delete, update and insert calls on
 * RecentDbHelper, and card items are deleted. Lower levels hand the batch to
 * RecentFilesProviderUtils and purge invalid media records. Both paths raise the manager's lock
 * before reading queued data, then release it and clear caches at the end.
 */
package com.oplus.filemanager.recent.service

import android.app.IntentService
import android.content.Intent
import app.filelist.FileItem
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.recent.utils.RecentDataManager
import com.oplus.filemanager.recent.utils.RecentFilesProviderUtils
import recent.db.RecentDbHelper

class RecentDbRefreshService : IntentService(SERVICE_NAME) {

    companion object {
        private const val SERVICE_NAME = "RecentDbRefreshService"
        private const val KEY_TIME_STAMP = "timestamp"
    }

    override fun onHandleIntent(intent: Intent?) {
        // A missing timestamp extra yields -1, which is then passed to removeListByKey like any
        // other key.
        val timeStamp = IntentUtils.getLongExtra(intent, KEY_TIME_STAMP, -1L)

        FileManagerLog.debugWithTag(SERVICE_NAME, "onHandleIntent timeStamp =$timeStamp")

        if (VersionUtils.isSdkAtLeast30()) {
            refreshDbOnR(timeStamp)
        } else {
            refreshDbOnQ(timeStamp)
        }
    }

    /**
     * Android R 版本执行逻辑
     * 1、遍历RecentDataManager类中CacheList中的List，
     * 获取List中状态，根据不同状态向DB中执行对应的操作
     * 2、遍历RecentDataManager类中CardItemList，向DB中删除指定数据
     * 3、执行完以后将DB的异步操作程序的布尔记录值Locked置为false
     * @param timeStamp 标志位，只会处理指定时间为标记的数据
     */
    fun refreshDbOnR(timeStamp: Long) {

        val manager: RecentDataManager = RecentDataManager.getInstance()

        // The lock stays raised from here until the final setLocked(false), covering every
        // database call in between.
        manager.setLocked(true)


        // Takes the batch stored under this timestamp; a null or empty result skips straight to
        // the card-item cleanup.
        val undoList = manager.removeListByKey(timeStamp)
        if(!undoList.isNullOrEmpty()) {

            val removeList: ArrayList<FileItem> = arrayListOf()
            val modifyList: ArrayList<FileItem> = arrayListOf()
            val addList: ArrayList<FileItem> = arrayListOf()

            FileManagerLog.warnWithTag(SERVICE_NAME, "refreshDBOnR updateRecentFiles:${undoList.size}")

            // Null entries and any status other than 0, 1 or 2 fall through the when and reach no
            // database call.
            for (fileItem in undoList) {
                // 状态：0 删除，1 修改，2 新增
                when (fileItem?.status) {
                    0 -> removeList.add(fileItem)
                    1 -> modifyList.add(fileItem)
                    2 -> addList.add(fileItem)
                }
            }

            if(removeList.isNotEmpty()) {
                FileManagerLog.warnWithTag(SERVICE_NAME, "delete " + removeList.size)
                RecentDbHelper.deleteRecentFiles(removeList)
            }

            if(modifyList.isNotEmpty()) {
                FileManagerLog.warnWithTag(SERVICE_NAME, "update " + modifyList.size)
                RecentDbHelper.updateRecentFiles(modifyList)
            }

            if(addList.isNotEmpty()) {
                FileManagerLog.warnWithTag(SERVICE_NAME, "add " + addList.size)
                RecentDbHelper.insertRecentFiles(addList)
            }
        }

        val manager2: RecentDataManager = RecentDataManager.getInstance()
        // Card items are deleted whether or not a timestamped batch was found.
        val tempList = manager2.cardItems
        // 根据卡片项向DB中删除数据
        if (!tempList.isNullOrEmpty()) {
            FileManagerLog.warnWithTag(SERVICE_NAME, "refreshDBOnR deleteRecentFiles:${tempList.size}")
            RecentDbHelper.deleteRecentFilesEntity(tempList)
        }

        // Unlocking comes before clearCaches, so the flag is already false while caches are
        // cleared.
        manager2.setLocked(false)
        manager2.clearCaches()
    }

    /**
     * Android Q 版本执行逻辑
     * 1、取出RecentDataManager类中以timeStamp为标记的列表，
     * 根据该列表更新最近文件数据
     * 2、取出RecentDataManager类中MediaItems，删除无效记录后将其置空
     * 3、执行完以后将DB的异步操作程序的布尔记录值Locked置为false
     * @param timeStamp 标志位，只会处理指定时间为标记的数据
     */
    fun refreshDbOnQ(timeStamp: Long) {

        val manager: RecentDataManager = RecentDataManager.getInstance()

        manager.setLocked(true)

        // Same timestamp lookup as the API 30 path, but the whole batch goes to one upload call
        // with no split by status.
        val tempList = manager.removeListByKey(timeStamp)
        if (!tempList.isNullOrEmpty()) {
            FileManagerLog.warnWithTag(SERVICE_NAME, "refreshDBOnQ updateRecentFiles:${tempList.size}")
            // 更新数据库缓存的数据
            RecentFilesProviderUtils.uploadRecentFiles(applicationContext, tempList)
        }

        val manager1: RecentDataManager = RecentDataManager.getInstance()

        val tempMediaList = manager1.mediaItems
        if (!tempMediaList.isNullOrEmpty()) {
            FileManagerLog.warnWithTag(SERVICE_NAME, "refreshDBOnQ deleteRecentFiles:${tempMediaList.size}")
            // 删除无效记录
            RecentFilesProviderUtils.deleteInvalidRecords(applicationContext, tempMediaList)
            // Cleared only after a non-empty list was handled, so the next intent starts without
            // these media items.
            manager1.mediaItems = null
        }

        manager1.setLocked(false)
        manager1.clearCaches()
    }
}
