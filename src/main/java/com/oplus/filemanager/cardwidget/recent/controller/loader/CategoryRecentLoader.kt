/*
 * Loads the recent files of one category from the media database on an IO coroutine and reports
 * them through a LoadCallback. load stores the callback and picks a media DB task by SDK level,
 * using it only for its audio filter condition. It then passes the category, the source type and
 * the category's super app paths to RecentUtils. Those paths come from the first matching
 * MainCategoryItem of the injected CategoryProvider, each joined to the internal and external
 * roots, and also to sdDirectory when media scan is on. Each call to load replaces the stored
 * callback and task.
 */
package com.oplus.filemanager.cardwidget.recent.controller.loader

import app.compat.FeatureCompat
import app.helper.VolumeEnvironment
import category.CategoryProvider
import category.MainCategoryItem
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.recent.task.BaseMediaDBTask
import com.oplus.filemanager.recent.task.LoadMediaDBTaskQ
import com.oplus.filemanager.recent.task.LoadMediaDBTaskR
import com.oplus.filemanager.recent.utils.RecentUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import storage2.StorageLocations
import java.io.File

class CategoryRecentLoader(private val categoryId: Int, private val sourceType: Int, private val name: String) {

    /**
     * Created on the first load; work launched from it runs on Dispatchers.IO, so the callbacks
     * fire off the main thread.
     */
    private val scope: CoroutineScope by lazy {
        MainScope()
    }
    private var callback: LoadCallback? = null
    private var task: BaseMediaDBTask? = null

    fun load(callback: LoadCallback) {
        this.callback = callback
        task = if (VersionUtils.isSdkAtLeast30()) LoadMediaDBTaskR() else LoadMediaDBTaskQ()
        scope.launch(Dispatchers.IO) {
            val result = RecentUtils.getCardRecentFilesInMediaDB(
                MyApplication.getAppContext(),
                StorageLocations.sdDirectory,
                categoryId,
                sourceType,
                getSuperAppPaths(),
                task?.getAudioFilterCondition(MyApplication.getAppContext())
            )
            // A null result or a null file list goes to onEmpty; a non-null list, even an empty
            // one, goes to onSuccess.
            result?.files?.let { callback.onSuccess(it) } ?: callback.onEmpty()
        }
    }

    /**
     * Each relative path is joined to each available root in turn, e.g. ["a","b"] with internal
     * and external roots and no media scan gives internal/a, external/a, internal/b, external/b;
     * empty input gives an empty array.
     */
    private fun resolvePaths(paths: Array<String>): Array<String> {
        val fullPaths = ArrayList<String>()
        val storage = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
        val sdcard = VolumeEnvironment.getExternalSdPath(MyApplication.getContext())
        val usbStorage = if (FeatureCompat.isMediaScan()) {
            StorageLocations.sdDirectory
        } else {
            null
        }
        for (item in paths) {
            storage?.let { fullPaths.add(File(storage, item).absolutePath) }
            sdcard?.let { fullPaths.add(File(sdcard, item).absolutePath) }
            usbStorage?.let { fullPaths.add(File(usbStorage, item).absolutePath) }
        }
        return fullPaths.toTypedArray()
    }

    /**
     * Returns null when the category is excluded, when there is no provider or no items, when no
     * item matches, or when the match has no extra paths.
     */
    private fun getSuperAppPaths(): Array<String>? {
        // Category types without super app paths
        if (categoryId == 1 ||
            categoryId == 2 ||
            categoryId == 3 ||
            categoryId == 4 ||
            categoryId == 16 ||
            categoryId == 32 ||
            categoryId == 1003) return null
        val categoryProvider = Injector.injectFactory<CategoryProvider>()
        val paths = categoryProvider?.getCategoryItems(MyApplication.getAppContext())?.filterIsInstance<MainCategoryItem>()
        if (paths.isNullOrEmpty()) return null
        var localItem: MainCategoryItem? = null
        if (categoryId == 512) {
            // Items of this type are told apart by whether their name is "qq"
            if (name.equals("qq", true)) {
                // The name test ignores case, and only the first matching item is used.
                localItem = paths.filterIndexed { _, mainCategoryItem ->
                    mainCategoryItem.itemType != null && categoryId == mainCategoryItem.itemType &&
                        mainCategoryItem.name.equals("qq", true)
                }.getOrNull(0)
            } else {
                localItem = paths.filterIndexed { _, mainCategoryItem ->
                    mainCategoryItem.itemType != null && categoryId == mainCategoryItem.itemType &&
                        !mainCategoryItem.name.equals("qq", true)
                }.getOrNull(0)
            }
        } else {
            localItem = paths.filterIndexed { _, mainCategoryItem ->
                mainCategoryItem.itemType != null && categoryId == mainCategoryItem.itemType
            }.getOrNull(0)
        }
        val extraPaths = localItem?.extraPaths ?: return null
        return resolvePaths(extraPaths)
    }
}
