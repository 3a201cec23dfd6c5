/*
 * Runs a global search on a background thread and packs the results into a GlobalSearchResult.
 * Each load can first do a fuzzy label lookup in the label databases, then queries a content
 * provider with the uri, projection, selection and sort order that subclasses supply. Rows become
 * FileItem2 through createFromCursor and are kept only if their path exists on disk. Items are
 * keyed by getItemKey, classified into a SearchResultSubList, and copied into its all-tab and
 * total lists, where subclass hooks may add headers and footers. Paging lives in page, and
 * cancellation is read from the current thread's interrupt flag.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri
import appswitch.AppSwitchApi
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.category.globalsearch.bean.LabelFileBean
import com.oplus.filemanager.category.globalsearch.bean.SearchResultSubList
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel
import com.oplus.filemanager.provider.FileLabelDbHelper
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import entity.FileLabelMapping
import app.compat.FeatureCompat
import detail.SearchUtil
import app.filelist.ContentLoader2
import app.filelist.FileItem2
import java.io.File
import java.util.Locale
import app.filelist.PathLoadResult
import sort.SearchSortApi

abstract class GlobalSearchLoader :
    ContentLoader2(MyApplication.getAppContext()) {
    /**
     * When this is null, the label search adds nothing.
     */
    var mSearchKey: String? = null
    private var mLowerCaseSearchKey: String? = null

    /**
     * Zero-based page index. Only page 0 gets category headers, and the value is returned as the
     * result's position.
     */
    var page = 0

    abstract val uri: Uri
    abstract val projection: Array<String>
    abstract val selection: String
    abstract val sortOrder: String

    /**
     * When true, labels are found before the main query and placed ahead of the query rows in the
     * lists.
     */
    open val isSupportLabel: Boolean
        get() = true
    /**
     * When true, the all tab is built by genAllTabData, which caps the visible items at
     * DISPLAY_MAX_COUNT.
     */
    open val isSupportSpecialAllTab: Boolean
        get() = false

    /**
     * The page is incremented before the reload, so that load sees the new value and skips the
     * page-0 headers.
     */
    fun loadMore() {
        page++
        forceLoad()
    }

    override fun onStartLoading() {
        forceLoad()
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    /**
     * Any exception from starting a load is logged as a warning and not rethrown; onStartLoading
     * and loadMore both go through here.
     */
    override fun forceLoad() {
        try {
            super.forceLoad()
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(TAG, "forceLoad ${e.message}")
        }
    }

    /**
     * The page resets only when the key changes. With key "a" on page 2, setting "a" again keeps
     * page 2, while setting "ab" sets it to 0.
     */
    open fun setSearchKey(searchKey: String) {
        if (mSearchKey != searchKey) {
            page = 0
        }
        mSearchKey = searchKey
        mLowerCaseSearchKey = searchKey.lowercase(Locale.getDefault())
        FileManagerLog.info(TAG, "setSearchKey $searchKey, this $this")
    }

    /**
     * Cancels the running load and rewinds paging, but keeps the current search key.
     */
    override fun onReset() {
        onStopLoading()
        page = 0
    }

    /**
     * Labels are searched first and their keys go into keyMap. A query row with the same key then
     * replaces the label entry, because the data loop runs afterwards.
     */
    @Suppress("NestedBlockDepth")
    override fun loadInBackground(): GlobalSearchViewModel.GlobalSearchResult? {
        val itemList = ArrayList<FileItem2>()
        val searchResultSubList = SearchResultSubList()
        val keyMap = HashMap<Int, FileItem2>()
        val labelResult = searchResultSubList.labelList
        FileManagerLog.debugWithTag(TAG, "loadInBackground 0 -> this $this")
        if (isSupportLabel) {
            searchLabel(labelResult, keyMap)
            searchResultSubList.updateLabelList()
            val labelSize = labelResult.size
            FileManagerLog.debugWithTag(TAG, "loadInBackground this $this -> label $labelSize")
        }
        var startTime = System.currentTimeMillis()
        val dataList = search()
        val searchResultSize = dataList.size
        var duration = System.currentTimeMillis() - startTime
        FileManagerLog.debugWithTag(TAG, "loadInBackground 1 $this -> page $page search data(size=$searchResultSize, duration=$duration)")

        startTime = System.currentTimeMillis()
        val mergedList = arrayListOf<FileItem2>()
        // Items whose key is null still appear in the lists but are missing from the key map.
        for (item in dataList) {
            val itemKey = getItemKey(item)
            if (itemKey != null) {
                keyMap[itemKey] = item
            }
        }
        // Classification happens after the map is filled, whether or not the load is cancelled.
        searchResultSubList.classifyData(dataList)

        val filterSize = dataList.size
        duration = System.currentTimeMillis() - startTime
        FileManagerLog.debugWithTag(TAG, "loadInBackground 2 $this -> classify data(size=$filterSize, duration=$duration)")

        //看查询是否已被终止
        if (!isCancelled) {
            startTime = System.currentTimeMillis()
            //展示分组排序
            val supportSpecialAllTab = isSupportSpecialAllTab
            // Because this is fixed to true, genAllTabData always takes its capped branch.
            val openSwitch = true
            if (supportSpecialAllTab) {
                val allCategoryResult = searchResultSubList.allTabList
                genAllTabData(allCategoryResult, dataList, labelResult, openSwitch)
            }else{
                // The header depends on query rows only. With 3 labels and no rows, the all tab
                // gets the 3 labels and no header.
                if (page == 0 && dataList.isNotEmpty()){
                    addCategoryHeader(searchResultSubList.allTabList, openSwitch)
                }
                searchResultSubList.allTabList.addAll(labelResult)
                searchResultSubList.allTabList.addAll(dataList)
            }

            // The total list follows the same page-0, non-empty rule as the all tab, and then gets
            // labels followed by rows.
            if (page == 0 && dataList.isNotEmpty()){
                addCategoryHeader(searchResultSubList.totalList, openSwitch)
            }
            searchResultSubList.totalList.addAll(labelResult)
            searchResultSubList.totalList.addAll(dataList)
            mergedList.addAll(dataList)
            val allTab = searchResultSubList.allTabList
            FileManagerLog.debugWithTag(TAG, "loadInBackground $this SpecialAllTab:$supportSpecialAllTab openSwitch:$openSwitch allTab:$allTab")
            // The sort API is attached only when the factory returns an instance.
            Injector.injectFactory<SearchSortApi>()?.let {
                searchResultSubList.sortApi = it
            }
            duration = System.currentTimeMillis() - startTime
            FileManagerLog.debugWithTag(TAG, "loadInBackground 3 $this -> page $page sort data(size=${itemList.size}, duration=$duration)")
        }
        // The key map is copied into a new map typed HashMap<Any, FileItem2> for the load result.
        val searchResultData = PathLoadResult(itemList, HashMap<Any, FileItem2>(keyMap))
        val globalSearchResult = GlobalSearchViewModel.GlobalSearchResult(searchResultData)
        globalSearchResult.searchResultSubList = searchResultSubList
        globalSearchResult.displayName = mSearchKey
        globalSearchResult.mergedList = mergedList
        globalSearchResult.position = page

        // Stores the runtime subclass name, so the receiver can tell which loader produced this
        // result.
        globalSearchResult.header = javaClass.name
        return globalSearchResult
    }

    open fun searchLabel(
        items: ArrayList<FileItem2>,
        keyMap: HashMap<Int, FileItem2>
    ) {
        searchResultFromFileLabel2(items, keyMap)
    }

    /**
     * Cancellation is checked per label. Each label's file mappings are loaded by label id, and
     * its display files are copied into subFiles. The label is kept only if it yields a key. The
     * statistics event fires once per call when the list ends up non-empty.
     */
    fun searchResultFromFileLabel2(
        items: ArrayList<FileItem2>,
        keyMap: HashMap<Int, FileItem2>
    ) {
        mSearchKey?.let { searchKey ->
            val labels = FileLabelDbHelper.getLabelsByNameFuzzy(searchKey)
            labels?.forEach { bean ->
                if (isCancelled.not()) {
                    val labelFileBean = LabelFileBean(bean)
                    val files =
                        FileLabelMappingDbHelper.getFileListByLabelId(bean.id) as ArrayList<FileLabelMapping>

                    labelFileBean.fileMappings = files
                    val displayFile = labelFileBean.displayFiles
                    labelFileBean.subFiles.addAll(displayFile)
                    getItemKey(labelFileBean)?.let {
                        items.add(labelFileBean)
                        keyMap[it] = labelFileBean
                    }
                }
            }
            if (items.isNotEmpty()) {
                StatisticsUtils.statisticsCommonEvent(
                    MyApplication.getAppContext(),
                    "label_search_in_result"
                )
            }
            FileManagerLog.info(TAG, "searchResultFromFileLabel, items $items")
        }
    }

    /**
     * Labels come before query rows. A header is added only if the combined list is non-empty. For
     * example, 2 labels and 7 rows make 9 items: a header, the first 5 items, then a footer told
     * the size is 9. With 3 labels and no rows, there is a header and 3 items but no footer.
     */
    open fun genAllTabData(
        tabFiles: ArrayList<FileItem2>,
        allFiles: List<FileItem2>,
        labelFiles: List<FileItem2>,
        openSwitch: Boolean
    ) {
        FileManagerLog.debugWithTag(TAG, "genAllTabData tabFiles: ${tabFiles.size} all:${allFiles.size} label:${labelFiles.size} openSwitch:${openSwitch}")
        val tmpList = arrayListOf<FileItem2>()
        tmpList.addAll(labelFiles)
        tmpList.addAll(allFiles)
        var headerPosition = 0
        if (tmpList.isNotEmpty()){
            headerPosition = addCategoryHeader(tabFiles, openSwitch)
        }
        if (!openSwitch) {
            tabFiles.addAll(tmpList)
        } else {
            tabFiles.addAll(tmpList.subList(0, tmpList.size.coerceAtMost(DISPLAY_MAX_COUNT)))
            if (allFiles.isNotEmpty()){
                addMoreFooter(tabFiles, tmpList.size, headerPosition)
            }
        }
    }

    /**
     * The default adds nothing and returns 0. The returned position is passed to addMoreFooter as
     * headerPos.
     */
    open fun addCategoryHeader(items: ArrayList<FileItem2>, openSwitch: Boolean): Int = 0

    /**
     * The default adds no footer.
     */
    open fun addMoreFooter(items: ArrayList<FileItem2>, size: Int, headerPos: Int) {}

    /**
     * Cancellation is checked before the loop and before each row. Rows that are null or point to
     * missing files are dropped. If an exception occurs, it is logged and the rows gathered so far
     * are returned. The cursor is closed in every case.
     */
    @Suppress("NestedBlockDepth", "TooGenericExceptionCaught")
    open fun search(): List<FileItem2> {
        val dataList = mutableListOf<FileItem2>()
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                uri,
                projection,
                selection,
                null,
                sortOrder
            )
            if (cursor != null) {
                if (!isCancelled) {
                    while (cursor.moveToNext() && !isCancelled) {
                        val fileItem = createFromCursor(cursor, uri)
                        if (fileItem != null && isFileExit(fileItem)) {
                            dataList.add(fileItem)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, e.message)
        } finally {
            AndroidCompatUtils.closeQuietly(cursor)
        }
        return dataList
    }

    open fun getItemKey(item: FileItem2): Int? {
        return SearchUtil.getItemHashCode(item, false)
    }

    /**
     * An item with a null path counts as missing, so search drops it.
     */
    open fun isFileExit(file: FileItem2): Boolean {
        return file.path?.let { filePath ->
            File(filePath).exists()
        } ?: false
    }

    /**
     * Thread.isInterrupted does not clear the flag, so every later check also reports cancelled.
     * Each true read writes a debug log line.
     */
    val isCancelled: Boolean
        get() = Thread.currentThread().isInterrupted.also {
            if (it) {
                FileManagerLog.debugWithTag(TAG, "loadInBackground interrupted, key=$selection")
            }
        }

    /**
     * Returning null skips that row.
     */
    abstract fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2?


    fun isOpenThirdAppSearchSwitch(): Boolean {
        // On large-screen OS this returns true without reading any settings. Otherwise both the
        // stored preference (default false) and the injected feature switch (false when absent)
        // must be on.
        if (FeatureCompat.isLargeScreenOs()) {
            FileManagerLog.warnWithTag(TAG, "isOpenThirdAppSearchSwitch in exp region, result true")
            return true
        }
        val switchOn = PreferenceUtils.getBoolean(key = "third_app_search_function_show", defaultValue = false)
        val appSwitch = Injector.injectFactory<AppSwitchApi>()
        val featureOn = appSwitch?.isFeatureOn() ?: false
        val result = switchOn && featureOn
        FileManagerLog.info(TAG, "isOpenThirdAppSearchSwitch switchOn $switchOn && featureOn $featureOn, result $result")
        return result
    }
    companion object {
        private const val TAG = "GlobalSearchLoader"
        /**
         * The maximum number of items shown in the all tab before the more footer.
         */
        const val DISPLAY_MAX_COUNT = 5
    }
}
