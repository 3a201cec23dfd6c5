/*
 * Media-database task variant that reads earlier recent-file records through RecentDbHelper, using
 * numeric second bounds. isIgnoredFile passes files under the application path to the category
 * provider. onEntitiesSorted compares the sorted media entities with the last 30 days of records,
 * stores the differences in recentDb and starts RecentDbRefreshService. The image and video
 * conditions exclude camera and screenshot folders while FileDisplayHelper's flag is true. Each
 * member overrides a BaseMediaDBTask hook and uses the inherited recentDb, context and stopped.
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
import app.helper.MediaStoreConstants
import java.util.concurrent.CopyOnWriteArrayList
import app.filelist.FileItem
import model.RecentFileGroup
import recent.db.RecentDbHelper

/**
 * load media db
 */
internal class LoadMediaDBTaskR : BaseMediaDBTask() {
    /**
     * The result is true only when the path lies under applicationPath, the media type is 1 or
     * filesMediaType, some ignored sub-path prefixes it, and addPackageItems returns true. A null
     * provider yields false.
     */
    @Suppress("NestedBlockDepth")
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
            // forEach is inline, so the return in its lambda exits isIgnoredFile at once instead
            // of moving on to the next path.
            ignoredPaths?.forEach { itemPath ->
                if (filePath.startsWith(applicationPath + itemPath)) {
                    FileManagerLog.verboseWithTag(
                        "LoadMediaDBTaskR",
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
        recentImagesR: CopyOnWriteArrayList<FileItem>?,
    ) {
        FileManagerLog.debugWithTag("LoadMediaDBTaskR", "updateRecentDB")
        // last 30 day
        val now = System.currentTimeMillis() / 1000
        val dbEntities = RecentDbHelper.getRecentFiles(
            now - 30 * 24 * 60 * 60L,
            now,
        ).mEntities
        // The result of compareFileEntities alone decides whether any database write follows.
        val updateItems = compareFileEntities(
            dbEntities,
            entityMap,
            recentImagesR,
        )
        if (updateItems.isEmpty()) return
        val updateTime = System.currentTimeMillis()
        // Stored under the same millisecond timestamp that goes into the intent extra, so the list
        // and the service request share one key.
        recentDb.putListByKey(updateTime, updateItems)
        val serviceIntent = Intent(context, RecentDbRefreshService::class.java)
        serviceIntent.putExtra("timestamp", updateTime)
        // When stopped, the list stays in recentDb but no service is started. An exception from
        // startService is caught and logged.
        if (!stopped) {
            try {
                context.startService(serviceIntent)
            } catch (e: Exception) {
                FileManagerLog.warnWithTag("LoadMediaDBTaskR", "updateRecentDB startService Error")
            }
        } else {
            FileManagerLog.warnWithTag("LoadMediaDBTaskR", "updateRecentDB stopped")
        }
    }

    override fun getAudioFilterCondition(context: Context): String? {
        return null
    }

    override fun getImageFilterCondition(context: Context): String {
        FileManagerLog.debugWithTag("LoadMediaDBTaskR", "getImageFilterCondition mIsHideCameraScreenshotInRecentOpen=${FileDisplayHelper.getShowRecentCameraScreenshot()}")
        // Each directory adds a NOT LIKE prefix test on RELATIVE_PATH, joined with AND inside
        // parentheses. For A/ and B/ this gives "( relative_path NOT LIKE 'A/%' AND relative_path
        // NOT LIKE 'B/%' )". A false or null flag returns an empty string.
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
        // Builds the same text as getImageFilterCondition for the same flag and directory list.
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
