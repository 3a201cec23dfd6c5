/*
 * Narrows search results to files from particular folders, storage locations or origins, based on
 * the id of a filter item. On construction it collects the root prefixes of the mounted storage
 * volumes. filterByPaths joins those prefixes to relative folder paths and keeps the items whose
 * paths contain one of the results. filterData sends type, app, attribute and source ids to
 * separate FilterAppDataHelper instances, and only the source helper is attached to this object.
 * Origin ids instead compare the code that CommonUtil.getTypeForFileBean returns for each item.
 */
package com.oplus.filemanager.category.globalsearch.manager.filter

import category.CategoryProvider
import category.MainCategoryItem
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PCConnectAction
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import app.compat.FeatureCompat
import entity.FileEntity
import app.filelist.CursorFileItem
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import entity.FileLabelMapping
import storage2.CategoryPaths
import storage2.StorageLocations
import storage2.StoragePaths
import java.io.File
import java.util.Locale

class FilterFromDataHelper : AppUtils {

    private val typeHelper = FilterAppDataHelper()
    private val attributeHelper = FilterAppDataHelper()
    private val sourceHelper = FilterAppDataHelper()
    private val appHelper = FilterAppDataHelper()
    /**
     * Root prefixes, each ending in a separator, filled once in init. Every path that
     * filterByPaths matches is formed by joining a relative path onto one of these.
     */
    private val prefixes = ArrayList<String>()

    companion object {
    }

    init {
        val paths = arrayOf(
            VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()),
            VolumeEnvironment.getExternalSdPath(MyApplication.getAppContext()),
            if (FeatureCompat.isMediaScan()) StorageLocations.sdDirectory else "")

        for (path in paths) {
            var tempPath = path
            // Candidates that VolumeEnvironment reports as unmounted are skipped, so a missing
            // external card adds no prefix.
            if (VolumeEnvironment.isUnmountedPath(MyApplication.getAppContext(), tempPath)) {
                continue
            }
            if (!tempPath!!.endsWith(File.separator)) {
                tempPath += File.separator
            }
            prefixes.add(tempPath)
        }
        sourceHelper.attach(this)
    }

    /**
     * Ids are single bits, and an id equal to none of the listed values falls through to the else
     * branch. When a branch does not assign tempList, the input list is returned unchanged: for
     * example, id 256 outside PC select mode, or id 1024 with no available CategoryProvider.
     */
    override fun filterData(filterItem: FilterItem, dataList: List<FileItem2>): List<FileItem2> {
        var tempList = dataList
        when (filterItem.id) {
            4,
            8 -> tempList = typeHelper.filterData(filterItem, tempList)
            16 -> tempList = appHelper.filterData(filterItem, tempList)
            32 -> tempList = filterByPaths(CategoryPaths.CATEGORY_PATH_DOWNLOAD, tempList)
            64 ->
                tempList = filterByPaths(if (CommonUtils.isRealme()) CategoryPaths.realmePaths else CategoryPaths.defaultPaths, tempList)
            128 -> tempList = filterByPaths(CategoryPaths.CATEGORY_PATH_BT, tempList)
            256 -> {
                if (PCConnectAction.isSelectMode()) {
                    tempList = filterByPaths(PCConnectAction.getSelectedPaths(), tempList)
                }
            }
            512 -> {
                // Here packageName holds an absolute source path, and the loop turns it into a
                // path relative to the volume roots. Example: with prefix "/storage/emulated/0/",
                // the path "/storage/emulated/0/DCIM" becomes "DCIM", and filterByPaths adds the
                // prefixes back. A source path that is itself a leading part of a prefix is
                // cleared. A null packageName returns the list unfiltered.
                var sourcePath = filterItem.packageName ?: return tempList
                for (prefix in prefixes) {
                    if (prefix.startsWith(sourcePath)) {
                        sourcePath = ""
                    }
                    sourcePath = sourcePath.replace(prefix, "")
                }
                tempList = filterByPaths(arrayOf(sourcePath), tempList)
            }
            1024 ->
                Injector.injectFactory<CategoryProvider>()?.let { provider ->
                    if (provider.isAvailable(MyApplication.getAppContext())) {
                        tempList = filterByPaths(StoragePaths.downloadDirs, tempList)
                    }
                }
            2048,
            4096,
            8192,
            16384,
            32768 -> tempList = attributeHelper.filterData(filterItem, tempList)
            65536,
            131072 -> tempList = sourceHelper.filterData(filterItem, tempList)
            262144 -> tempList = filterByOrigin(tempList)
            524288 -> tempList = filterByCloudOrigin(tempList)
            1048576 -> tempList = filterByMediaOrigin(tempList)
            else -> {
                // Looks for the main category item whose summaryResId and packageName both equal
                // the filter item's. Only the first match is used, and if none matches the list
                // stays unfiltered.
                Injector.injectFactory<CategoryProvider>()?.let {
                    it.getCategoryItems(MyApplication.getAppContext())?.filterIsInstance<MainCategoryItem>()?.let { list ->
                        for (mainCategoryItem in list) {
                            if (mainCategoryItem.summaryResId == filterItem.id && mainCategoryItem.packageName == filterItem.packageName) {
                                tempList = filterByPaths(mainCategoryItem.fileList, tempList)
                                break
                            }
                        }
                    }
                }
            }
        }
        return tempList
    }

    /**
     * Matching uses contains rather than a prefix test, on upper-cased strings. Example: prefix
     * "/storage/emulated/0/" with path "Download" gives "/STORAGE/EMULATED/0/DOWNLOAD", which
     * matches "/storage/emulated/0/Download/a.txt". If pathArray or prefixes is empty, no
     * candidates exist and every item is dropped.
     */
    fun filterByPaths(pathArray: Array<String>, dataList: List<FileItem2>): List<FileItem2> {
        val paths: MutableList<String> = ArrayList()
        for (path in pathArray) {
            for (prefix in prefixes) {
                // Every relative path is paired with every prefix, so n paths and m prefixes give
                // n×m candidates.
                val fullPath = (prefix + path).uppercase(Locale.getDefault())
                paths.add(fullPath)
            }
        }

        val list: MutableList<FileItem2> = ArrayList()
        outer@ for (fileBean in dataList) {
            if (fileBean is LabelFileBean) {
                val matchedItems = LinkedHashSet<FileLabelMapping>()
                for (path in paths) {
                    for (labelMappingItem in fileBean.getLabelMappings()) {
                        val upperCaseKey = labelMappingItem.filePath.uppercase(Locale.getDefault())
                        if (upperCaseKey.contains(path)) {
                            matchedItems.add(labelMappingItem)
                            // 不跳出，遍历匹配所有数据
                        }
                    }
                }
                FileManagerLog.verboseWithTag("FilterFromDataHelper", "filterDataByFrom SearchLabelWrapper: ${fileBean.getSearchLabel().name} matchedItems.size = ${matchedItems.size}")
                if (matchedItems.size <= 0) {
                    continue
                }
                // The label bean is changed in place, so after filtering it keeps only the
                // mappings that matched, in their original order, without duplicates. A bean with
                // no matching mapping is dropped and left unmodified.
                fileBean.getLabelMappings().clear()
                fileBean.getLabelMappings().addAll(matchedItems)
            } else {
                var matched = false
                for (path in paths) {
                    // FileEntity items are matched on filePath and all other items on
                    // absolutePath. A non-entity item whose absolutePath is null is dropped at
                    // once through continue@outer.
                    val key = if (fileBean is FileEntity) fileBean.filePath else fileBean.absolutePath ?: continue@outer
                    val upperCaseKey = key!!.uppercase(Locale.getDefault())
                    if (upperCaseKey.contains(path)) {
                        matched = true
                        break
                    }
                }
                if (!matched) {
                    continue
                }
            }
            list.add(fileBean)
        }
        return list
    }

    /**
     * Keeps only the items for which getTypeForFileBean returns 4. The two origin filters that
     * follow differ only in the code they compare against.
     */
    private fun filterByOrigin(dataList: List<FileItem2>): List<FileItem2> {
        val list: MutableList<FileItem2> = ArrayList()
        for (fileBean in dataList) {
            if (CommonUtil.getTypeForFileBean(MyApplication.getAppContext(), fileBean) == 4) {
                list.add(fileBean)
            }
        }
        return list
    }

    private fun filterByCloudOrigin(dataList: List<FileItem2>): List<FileItem2> {
        val list: MutableList<FileItem2> = ArrayList()
        for (fileBean in dataList) {
            if (CommonUtil.getTypeForFileBean(MyApplication.getAppContext(), fileBean) == 2) {
                list.add(fileBean)
            }
        }
        return list
    }

    private fun filterByMediaOrigin(dataList: List<FileItem2>): List<FileItem2> {
        val list: MutableList<FileItem2> = ArrayList()
        for (fileBean in dataList) {
            val isCursorFileItem = fileBean is CursorFileItem
            // Both conditions must hold: the type code is 3 and the item is a CursorFileItem. An
            // item with code 3 of any other kind is dropped.
            if (CommonUtil.getTypeForFileBean(MyApplication.getAppContext(), fileBean) == 3 && isCursorFileItem) {
                list.add(fileBean)
            }
        }
        return list
    }

}
