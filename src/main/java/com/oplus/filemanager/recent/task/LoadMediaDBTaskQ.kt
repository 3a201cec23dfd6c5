/*
 * Media-database task variant that reads earlier recent-file records through
 * RecentFilesProviderUtils. isIgnoredFile lets the category provider claim files under the
 * application path. onEntitiesSorted reconciles the sorted media entities with records from the
 * last 30 days and hands any differences to RecentDbRefreshService. The image and video conditions
 * build a selection that excludes camera and screenshot folders when FileDisplayHelper's flag is
 * true. All members are overrides of BaseMediaDBTask hooks, and recentDb, context and stopped are
 * inherited.
 */
package com.oplus.filemanager.recent.task

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.text.TextUtils
import category.CategoryProvider
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.recent.service.RecentDbRefreshService
import com.oplus.filemanager.recent.utils.RecentFilesProviderUtils
import app.helper.MediaStoreConstants
import java.util.concurrent.CopyOnWriteArrayList
import app.filelist.FileItem
import model.RecentFileGroup

/**
 * Load media db.
 */
internal class LoadMediaDBTaskQ : BaseMediaDBTask() {
    /**
     * Returns true only when four conditions hold: the path starts with applicationPath, the media
     * type is 1 or filesMediaType, an ignored sub-path matches, and the category provider's
     * addPackageItems returns true. A missing provider or an empty path gives false.
     */
    override fun isIgnoredFile(
        entity: FileItem,
        applicationPath: String,
        ignoredPaths: List<String>?,
        categoryItems: List<*>?,
    ): Boolean {
        val filePath = entity.path
        if (filePath.isNullOrEmpty()) {
            return false
        }
        if (filePath.startsWith(applicationPath) &&
            (entity.mediaType == 1 ||
                entity.mediaType == MediaStoreConstants.filesMediaType)
        ) {
            // Because forEach is inline, the return inside it is non-local and leaves
            // isIgnoredFile directly.
            ignoredPaths?.forEach { itemPath ->
                if (filePath.startsWith(applicationPath + itemPath)) {
                    FileManagerLog.verboseWithTag(
                        "LoadMediaDBTaskQ",
                        "ignoredPaths $filePath",
                    )
                    // Only the first matching ignored path decides the result
                    val categoryProvider: CategoryProvider? = Injector.injectFactory<CategoryProvider>()
                    return categoryProvider?.addPackageItems(
                        filePath,
                        MyApplication.appContext,
                        categoryItems,
                    ) == true
                }
            }
        }
        return false
    }

    override fun onEntitiesSorted(
        entityMap: HashMap<String, Int>?,
        recentImages: CopyOnWriteArrayList<FileItem>?,
    ) {
        FileManagerLog.debugWithTag("LoadMediaDBTaskQ", "updateRecentDB")
        // last 30 day
        val currentSec = System.currentTimeMillis() / 1000
        val dbEntities = RecentFilesProviderUtils.queryRecentFiles(
            MyApplication.appContext,
            (currentSec - 30 * 24 * 60 * 60L).toString(),
            currentSec.toString(),
        )?.mEntities
        // A null query result passes null dbEntities on; compareFileEntities decides what counts
        // as an update.
        val updateItems = compareFileEntities(
            dbEntities,
            entityMap,
            recentImages,
        )
        if (updateItems.isEmpty()) return
        val updateTime = System.currentTimeMillis()
        // The list is stored before the service starts and is keyed by the same millisecond value
        // sent in the intent's timestamp extra.
        recentDb.putListByKey(updateTime, updateItems)
        val serviceIntent = Intent(context, RecentDbRefreshService::class.java)
        serviceIntent.putExtra("timestamp", updateTime)
        // A stopped task keeps the stored list but does not start the service. A failed
        // startService is logged and otherwise ignored.
        if (!stopped) {
            try {
                context.startService(serviceIntent)
            } catch (e: Exception) {
                FileManagerLog.warnWithTag("LoadMediaDBTaskQ", "updateRecentDB startService Error")
            }
        } else {
            FileManagerLog.warnWithTag("LoadMediaDBTaskQ", "updateRecentDB stopped")
        }
    }

    override fun getAudioFilterCondition(context: Context): String? {
        return null
    }

    override fun getImageFilterCondition(context: Context): String {
        FileManagerLog.debugWithTag("LoadMediaDBTaskQ", "getImageFilterCondition mIsHideCameraScreenshotInRecentOpen=${FileDisplayHelper.getShowRecentCameraScreenshot()}")
        // With directories A/ and B/ the result is "( relative_path NOT LIKE 'A/%' AND
        // relative_path NOT LIKE 'B/%' )". If the flag is false or null, an empty string is
        // returned instead.
        if (FileDisplayHelper.getShowRecentCameraScreenshot() == true) { // 判断是否需要展示相机和截屏界面内容
            val sb = StringBuilder("( ")
            FileDisplayHelper.CAMERA_SCREENSHOT_DIRS.forEachIndexed { index, path ->
                if (index == 0) {
                    sb.append(MediaStore.Images.Media.RELATIVE_PATH)
                    sb.append(" NOT LIKE '$path%'")
                } else {
                    sb.append(" AND ")
                    sb.append(MediaStore.Images.Media.RELATIVE_PATH)
                    sb.append(" NOT LIKE '$path%' ")
                }
            }
            sb.append(")")
            return sb.toString()
        }
        return ""
    }

    override fun getVideoFilterCondition(context: Context): String {
        // Produces the same text as getImageFilterCondition for the same flag and directory list,
        // but skips the debug log.
        if (FileDisplayHelper.getShowRecentCameraScreenshot() == true) { // 判断是否需要展示相机和截屏界面内容
            val sb = StringBuilder("( ")
            FileDisplayHelper.CAMERA_SCREENSHOT_DIRS.forEachIndexed { index, path ->
                if (index == 0) {
                    sb.append(MediaStore.Images.Media.RELATIVE_PATH)
                    sb.append(" NOT LIKE '$path%'")
                } else {
                    sb.append(" AND ")
                    sb.append(MediaStore.Images.Media.RELATIVE_PATH)
                    sb.append(" NOT LIKE '$path%' ")
                }
            }
            sb.append(")")
            return sb.toString()
        }
        return ""
    }

    companion object
}
