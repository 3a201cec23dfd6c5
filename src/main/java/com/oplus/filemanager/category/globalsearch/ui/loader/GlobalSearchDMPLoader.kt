/*
 * Runs one file search for the current key and merges its results into a list of directories
 * followed by files. search() first resets the shared SearchResultBuckets and stamps it with a
 * time. Unless the key is a simple word, handleDmpSearch then reads the export service's cursor
 * and sorts rows into the buckets, recording ids in apkSet and docSet. handleNormalSearch runs the
 * content-resolver query after that and drops rows whose ids those sets already hold, so the two
 * steps must run in this order. Label matches are collected separately through searchLabel, and
 * genAllTabData builds the capped preview for the "All" tab.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.KoinLazyAccessor
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StringUtils
import com.oplus.filemanager.category.globalsearch.bean.GroupFileBean
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel.SearchResultBuckets
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel.SearchResultCounts
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabelMapping
import app.compat.FeatureCompat
import com.oplus.filemanager.exportdmp.DmpSearchApi
import dmpsearch.DmpSearchService
import app.filelist.CursorFileItem
import app.filelist.FileItem2
import app.filelist.MediaStoreFileBean
import app.filelist.RecallFileBean
import app.helper.CategoryHelper
import app.helper.VolumeEnvironment
import org.koin.core.component.inject
import sort.SortHelper

/**
 * isSpecialAllTab is handed to the parent loader and also returned by isSupportSpecialAllTab.
 */
class GlobalSearchDMPLoader(
    private var isSpecialAllTab: Boolean = true
) : GlobalSearchNormalLoader(isSpecialAllTab) {

    companion object {
        private const val TAG = "GlobalSearchDMPLoader"
        private const val RANGE_MAP_SIZE = 6

        /**
         * Caps used only by genAllTabData: at most two labels and two directories go into the
         * preview, which holds five entries in total.
         */
        const val MAX_LABEL_CNT = 2
        const val MAX_DIRECTORY_CNT = 2
    }

    /**
     * If injection throws, the failure is logged and the field stays null instead of failing
     * construction.
     */
    private var dmpSearchApi: DmpSearchApi? = kotlin.runCatching {
        KoinLazyAccessor.getLazyValue(Injector.inject<DmpSearchApi>())
    }.onFailure {
        LogUtils.error("Injector", "inject has error:${it.message}")
    }.getOrNull()

    /**
     * Every use of this service is null-safe, so a failed injection turns off the DMP cursor and
     * query rewriting without any error.
     */
    private val exportSearchApi: DmpSearchService? = kotlin.runCatching {
        KoinLazyAccessor.getLazyValue(Injector.inject<DmpSearchService>())
    }.onFailure {
        LogUtils.error("Injector", "inject has error:${it.message}")
    }.getOrNull()

    /**
     * Gates every call into exportSearchApi; when false, no DMP cursor or rewrite queries are
     * used, and each row's path is read from column 1.
     */
    private val isExport = FeatureCompat.isLargeScreenOs()

    /**
     * Both values are computed once per loader and used by createFromCursor to hide files of
     * category 512 that lie under the ignored paths.
     */
    private var mInternalPath = VolumeEnvironment.getInternalSdPath(MyApplication.mContext)
    private var mIgnoredPathByUriString =
        CategoryHelper.loadIgnoredPaths(MyApplication.mContext, 3)

    /**
     * Copied from the bucket's timestamp in search(); handleDmpSearch fills a bucket only if the
     * bucket's timestamp still equals this value.
     */
    private var currentSearchTime = 0L
    /**
     * One bucket set shared by search(), both search handlers and searchLabel; search() replaces
     * its collections on every call.
     */
    private val searchResultData = SearchResultBuckets()

    fun searchResultFromFileLabelKeys(
        items: ArrayList<FileItem2>,
        keyMap: HashMap<Int, FileItem2>,
        searchResultData: SearchResultBuckets
    ) {
        // Labels are searched only for the first page; later pages leave items and keyMap
        // untouched.
        if (page != 0) {
            LogUtils.info(TAG, " searchResultFromFileLabelKeys page $page, >0, return")
            return
        }

        if (mSearchKey.isNullOrEmpty()) {
            LogUtils.info(TAG, " searchResultFromFileLabelKeys searchKey null or empty, return")
            return
        }
        // The original key always runs first, then each rewrite that is not already in the list;
        // for example, key "a" with rewrites ["a","b"] runs "a" then "b".
        val queryList = ArrayList<String>()
        queryList.add(mSearchKey ?: "")
        val rewriteQueries = if (isExport) {
            // initClient is called before buildRewriteQueries, just as handleDmpSearch calls it
            // before getCursor.
            exportSearchApi?.initClient()
            exportSearchApi?.buildRewriteQueries(mSearchKey)
        } else {
            null
        }
        LogUtils.info(TAG, "searchResultFromFileLabelKeys rewriteQueries $rewriteQueries")
        if (rewriteQueries?.isNotEmpty() == true) {
            for (item in rewriteQueries) {
                if (!queryList.contains(item)) {
                    queryList.add(item)
                }
            }
        }
        // Each query runs on its own, so a label matched by two queries is appended to items
        // twice, while keyMap keeps only the last bean stored under its key.
        for (item in queryList) {
            searchResultFromFileLabel(items, keyMap, item, searchResultData)
        }
        LogUtils.info(
            TAG,
            "searchResultFromFileLabelKeys end ${searchResultData.fileList}"
        )
    }

    /**
     * For each label whose name fuzzily matches searchKey, builds a LabelFileBean holding that
     * label's file mappings, and adds it to the list, the bucket and the map only when getItemKey
     * gives a key. Once cancelled, the remaining labels are skipped without being built.
     */
    private fun searchResultFromFileLabel(
        fileLabelBeans: ArrayList<FileItem2>,
        labelIndexRangeMap: HashMap<Int, FileItem2>,
        searchKey: String?,
        searchResultData: SearchResultBuckets
    ) {


        if (searchKey != null) {
            val labels = FileLabelDbHelper.getLabelsByNameFuzzy(searchKey)
            if (labels != null) {
                for (categoryLabel in labels) {
                    if (isCancelled) {
                        continue
                    }
                    val fileLabelBean = LabelFileBean(categoryLabel)
                    val fileItems = FileLabelMappingDbHelper.getFileListByLabelId(
                        categoryLabel.id
                    )
                    // The cast requires getFileListByLabelId to return an ArrayList; any other
                    // list type throws ClassCastException here.
                    fileLabelBean.fileList = fileItems as ArrayList<FileLabelMapping>
                    // filterFileList starts with the same entries as fileList.
                    fileLabelBean.filterFileList.addAll(fileLabelBean.fileList)
                    fileLabelBean.matchedKeyword = searchKey
                    val value = getItemKey(fileLabelBean)
                    if (value != null) {
                        fileLabelBeans.add(fileLabelBean)
                        searchResultData.fileList.add(fileLabelBean)
                        labelIndexRangeMap.put(value, fileLabelBean)
                    }
                }
            }
            // The check is on the shared list, so the event also fires when only an earlier query
            // added beans.
            if (fileLabelBeans.isNotEmpty()) {
                StatisticsUtils.statisticsCommonEvent(
                    MyApplication.mContext,
                    "label_search_in_result"
                )
            }
        }
    }

    fun getDmpSearchApi(): DmpSearchApi? {
        return null
    }

    /**
     * Logs the list size, then every item, then the size again.
     */
    private fun printListItem(name: String, list: List<FileItem2>) {
        LogUtils.info(TAG, "printListItem $name, list size ${list.size} START")
        for (item in list) {
            LogUtils.info(TAG, "printListItem $name, ING item $item")
        }
        LogUtils.info(TAG, "printListItem $name, list size ${list.size} END")
    }

    /**
     * 根据游标来源构造Item：DMP召回的游标构造召回Item，否则构造普通Item
     */
    private fun createSearchWrapper(cursor: Cursor, uri: Uri?): FileItem2 {
        if (isExport) {
            exportSearchApi?.let {
                if (it.isCustomCursor(cursor)) {
                    return RecallFileBean(cursor, uri)
                }
            }
        }
        return MediaStoreFileBean(cursor, uri)
    }

    override fun createFromCursor(
        cursor: Cursor,
        uri: Uri?
    ): FileItem2? {
        // Rows from the export service's own cursor carry the path in the "absolutePath" column;
        // every other row is read from column index 1.
        val path = if (isExport) {
            if (exportSearchApi?.isCustomCursor(cursor) == true) {
                cursor.getString(cursor.getColumnIndex("absolutePath"))
            } else {
                cursor.getString(1)
            }
        } else {
            cursor.getString(1)
        }
        val category = FileTypeHelper.getCategoryType(path)
        // 该类型的文件位于忽略路径下时不展示
        return if (category == 512
            && isIgnoredPath(path, mInternalPath, mIgnoredPathByUriString)
        ) {
            null
        } else {
            createSearchWrapper(cursor, uri)
        }
    }

    /**
     *  “全部”tab 提供与基础版不同的数据逻辑
     *  顶部先展示“标签”的前2个，再展示“目录”的前2个和“文件”，共最多5个；
     *  若总结果数超过5个，需要在底部展示“更多”；
     */
    override fun genAllTabData(
        tabFiles: ArrayList<FileItem2>,
        allFiles: List<FileItem2>,
        labelFiles: List<FileItem2>,
        isNeedCatalogAndLabel: Boolean
    ) {
        LogUtils.debugWithTag(TAG,"genAllTabData tabFiles: ${tabFiles.size} all:${allFiles.size} label:${labelFiles.size} " +
                "openSwitch:$isNeedCatalogAndLabel")
        if (!isNeedCatalogAndLabel) {
            super.genAllTabData(tabFiles, allFiles, labelFiles, false)
        } else {
            // Example: three labels and allFiles [dir, dir, dir, file, file] give label, label,
            // dir, dir, file. The third directory is skipped, and the loop stops at five entries.
            // curFileList then holds 3, totalCnt is 8, and the footer reports 5 - 3 = 2 files
            // left.
            var directoryCnt = 0
            val tmpList = ArrayList<FileItem2>()
            val listStart = if (labelFiles.size > MAX_LABEL_CNT
            ) labelFiles.subList(0, MAX_LABEL_CNT) else labelFiles
            tmpList.addAll(listStart)
            val curFileList = mutableListOf<FileItem2>()

            for (file in allFiles) {
                if (file.isDirectory) {
                    if (directoryCnt < MAX_DIRECTORY_CNT) {
                        curFileList.add(file)
                        tmpList.add(file)
                        directoryCnt++
                    }
                } else {
                    curFileList.add(file)
                    tmpList.add(file)
                }
                // The check runs after every element, including a skipped directory, so the loop
                // stops as soon as five entries are collected.
                if (tmpList.size >= 5) {
                    break
                }
            }
            // The header is added only when there is something to show under it.
            if (tmpList.isNotEmpty()) {
                addCategoryHeader(tabFiles, true)
            }
            tabFiles.addAll(tmpList)
            // Labels count toward the footer threshold, but leftCount counts only files from
            // allFiles that were not shown.
            val totalCnt =
                allFiles.size + labelFiles.size
            if (totalCnt > 5) {
                addMoreFooter(
                    tabFiles,
                    totalCnt, allFiles.size - curFileList.size
                )
            }
        }
    }


    /**
     * Uses the parent's uri, projection, selection and sortOrder. A null cursor or a cancelled
     * load returns empty lists. An exception is logged and swallowed, so rows read before it are
     * kept, and the cursor is closed in every case.
     */
    fun handleNormalSearch(searchResultData: SearchResultBuckets): SearchResultCounts {
        LogUtils.debugWithTag(TAG, "handleNormalSearch start")
        val result = SearchResultCounts()
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                uri, projection, selection, null, sortOrder
            )
            if (cursor == null || isCancelled) {
                return result
            }
            LogUtils.info(TAG, "handleNormalSearch cursor count " + cursor.count)
            while (cursor.moveToNext() && !isCancelled) {
                val item = createFromCursor(cursor, uri)
                handleNormalSearchItem(result, item, searchResultData)
            }
        } catch (e: Exception) {
            LogUtils.errorWithTagAndThrowable(TAG, "handleNormalSearch error", e)
        } finally {
            AndroidCompatUtils.closeQuietly(cursor)
        }
        // Both lists are sorted with the file order rule before returning.
        SortHelper.sortByFileOrder(result.firstList)
        SortHelper.sortByFileOrder(result.secondList)
        LogUtils.debugWithTag(
            TAG,
            "handleNormalSearch end: directorysize " + result.firstCount + ", file size " + result.secondCount
        )
        return result
    }

    /**
     * Drops null or non-existing items and anything that is not a CursorFileItem. Directories go
     * to firstList and files to secondList unless their id is already in apkSet or docSet. When a
     * set is null, the "!= false" test is true, so every item of that kind is dropped; search()
     * must create the sets first.
     */
    private fun handleNormalSearchItem(
        result: SearchResultCounts,
        item: FileItem2?,
        searchResultData: SearchResultBuckets
    ) {
        if (item == null || !isFileExit(item)) {
            return
        }
        if (item.isDirectory) {
            if (item !is CursorFileItem) {
                return
            }
            if (searchResultData.apkSet?.contains(item.id) != false) {
                return
            }
            result.firstList.add(item)
        } else {
            if (item !is CursorFileItem) {
                return
            }
            if (searchResultData.docSet?.contains(item.id) != false) {
                return
            }
            result.secondList.add(item)
        }
    }

    /**
     * Only the export service supplies a cursor, so without it cursor stays null and nothing is
     * added. If the bucket's timestamp no longer equals currentSearchTime, the cursor is closed
     * and nothing is added.
     */
    fun handleDmpSearch(searchResultData: SearchResultBuckets) {
        LogUtils.debugWithTag(TAG, "handleDmpSearch start")
        var cursor: Cursor? = null
        if (isExport) {
            exportSearchApi?.initClient()
            cursor = exportSearchApi?.getCursor(mSearchKey)
        }
        LogUtils.info(TAG, "handleDmpSearch cursor count " + cursor?.count)
        if (searchResultData.timestamp != currentSearchTime) {
            AndroidCompatUtils.closeQuietly(cursor)
            return
        }
        if (cursor != null) {
            try {
                // Cancellation ends the loop early; rows already added stay in the buckets.
                while (cursor.moveToNext()) {
                    if (isCancelled) {
                        break
                    }
                    val item = createFromCursor(cursor, uri)
                    addDMPSearchItem(item, searchResultData)
                }
            } catch (e: Exception) {
                LogUtils.errorWithTagAndThrowable(TAG, "handleDmpSearch exception", e)
            } finally {
                AndroidCompatUtils.closeQuietly(cursor)
            }
        }
        LogUtils.debugWithTag(TAG, "handleDmpSearch end")
    }

    fun addDMPSearchItem(item: FileItem2?, searchResultData: SearchResultBuckets) {
        // recallType is read before the type check; it decides the bucket only for items that pass
        // the checks below.
        val type = item?.recallType
        if (item !is CursorFileItem) {
            return
        }
        if (!isFileExit(item)) {
            LogUtils.info(TAG, "addDMPSearchItem item $item not exist, return")
            return
        }
        // Hidden paths are dropped only while hidden files are not shown.
        if (!FileDisplayHelper
                .isHiddenFilesShown() && FileDisplayHelper.isHiddenPath(item.path)
        ) {
            LogUtils.info(TAG, "addDMPSearchItem item $item is HidenFile, return")
            return
        }
        LogUtils.info(TAG, "addDMPSearchItem item $item, recallType $type")

        if (!item.isDirectory) {
            when (type) {
                // Type 0 files also put their id into docSet, so handleNormalSearchItem drops the
                // same file from the normal file list.
                0 -> {
                    searchResultData.pdfList?.add(item)
                    item.id?.also { ID ->
                        searchResultData.docSet?.add(
                            ID
                        )
                    }
                }

                1 -> searchResultData.imageList?.add(item)

                2 -> {
                    searchResultData.docList?.add(item)
                    searchResultData.archiveList?.add(item)
                }

                // Items whose display name contains the key are skipped. The match is
                // case-sensitive: with key "abc", "xabcy" is skipped but "ABC" is added.
                3 -> {
                    val searchKey = mSearchKey
                    val albumName = item.displayName
                    if (searchKey != null && albumName != null && albumName.contains(
                            searchKey,
                            false
                        )
                    ) {
                    } else {
                        searchResultData.audioList?.add(item)
                        searchResultData.archiveList?.add(item)
                    }
                }

                else -> LogUtils.debugWithTag(TAG, "recallType not need handle")
            }
        } else {
            // Every directory goes to videoList, whatever its recallType, and its id goes into
            // apkSet so the normal directory list drops it.
            searchResultData.videoList?.add(item)
            item.id?.also { ID -> searchResultData.apkSet?.add(ID) }
        }
    }

    override fun search(): List<FileItem2> {
        LogUtils.debugWithTag(TAG, "search start $mSearchKey, page $page")
        // The stamp and the new collections are set before the page check, so even a page > 0 call
        // clears the previous results.
        searchResultData.timestamp = System.currentTimeMillis()
        currentSearchTime = searchResultData.timestamp
        searchResultData.videoList = ArrayList()
        searchResultData.pdfList = ArrayList()
        searchResultData.docSet = HashSet()
        searchResultData.apkSet = HashSet()
        searchResultData.imageList = ArrayList()
        searchResultData.docList = ArrayList()
        searchResultData.audioList = ArrayList()
        searchResultData.archiveList = ArrayList()
        if (page > 0) {
            LogUtils.info(
                TAG,
                "search, dmp no suppot load more page $page >0, return emptyList"
            )
            return emptyList()
        }
        val resultList = ArrayList<FileItem2>()
        // Keys that StringUtils treats as simple words skip the DMP step and use only the normal
        // query.
        if (!StringUtils.isSimpleWord(mSearchKey)) {
            handleDmpSearch(searchResultData)
        }
        val normalResult = handleNormalSearch(searchResultData)
        // Directories from both sources are sorted together, and this group comes first in the
        // result.
        val tempResultList1 = ArrayList<FileItem2>()
        tempResultList1.addAll(searchResultData.videoList?: mutableListOf())
        tempResultList1.addAll(normalResult.firstList)
        SortHelper.sortByFileOrder(tempResultList1)
        // Files follow in this order: pdfList in cursor order, then the sorted normal files, then
        // archiveList. imageList, docList and audioList are filled, but search() does not add them
        // to its result.
        val tempResultList2 = ArrayList<FileItem2>()
        tempResultList2.addAll(searchResultData.pdfList?: mutableListOf())
        SortHelper.sortByFileOrder(normalResult.secondList)
        tempResultList2.addAll(normalResult.secondList)
        tempResultList2.addAll(searchResultData.archiveList?: mutableListOf())
        resultList.addAll(tempResultList1)
        resultList.addAll(tempResultList2)
        LogUtils.debugWithTag(
            TAG, "search dir:" + searchResultData.videoList?.size +
                    " titleAndContent:" + searchResultData.pdfList?.size +
                    " normal:" + normalResult.totalCount +
                    " TitleFuzzy:" + searchResultData.archiveList?.size +
                    ", itemSize " + resultList.size
        )
        return resultList
    }

    override fun searchLabel(
        items: ArrayList<FileItem2>,
        keyMap: HashMap<Int, FileItem2>
    ) {
        // Uses the same bucket as the latest search(), so label beans land in its fileList.
        searchResultFromFileLabelKeys(items, keyMap, searchResultData)
    }

    override val isSupportSpecialAllTab: Boolean get() = isSpecialAllTab

    /**
     * totalCount is ignored; the footer bean carries only leftCount.
     */
    override fun addMoreFooter(items: ArrayList<FileItem2>, totalCount: Int, leftCount: Int) {
        items.add(GroupFileBean(2055, leftCount))
    }
}
