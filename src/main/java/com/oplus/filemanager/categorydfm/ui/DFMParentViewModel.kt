/*
 * Loads a flat list of files through a DFMUriLoader and serves it to a tabbed screen as filtered,
 * sorted per-category views. loadData starts or re-runs the loader through DataLoaderCallback.
 * onLoadComplete hands the result to setData, which replaces allData and empties every per-tab
 * cache. getTabData then rebuilds each tab's cache from allData on demand, using the filter
 * functions, and sorts it with the shared sort preferences. A rename swaps the updated row into
 * the full list and resets the caches the same way, while the "super scan" mode is kept in
 * LiveData and persisted to FileManagerConfig.
 */
package com.oplus.filemanager.categorydfm.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.filelist.BaseViewModel
import app.filelist.ContentLoader
import app.filelist.FileItem
import extension.FileExtensionConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.categorydfm.dfm.DFMMediaHelper
import com.oplus.filemanager.categorydfm.dfm.DFMUriLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sort.SortHelper
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.io.File

class DFMParentViewModel : BaseViewModel() {

    /**
     * Set to 2 whenever a load is requested or re-requested, and to 0 once a load completes
     * without loadAgain; no other value is written here.
     */
    var loadState = 0
    /**
     * Holds the flag last passed to setData; from the loader callback this is the result's
     * partialData flag.
     */
    var loadAgain: Boolean = false
        private set
    /**
     * Built on the first getSuperScanModeData call and seeded from the stored config value through
     * getSuperScanMode.
     */
    private val superScanModeData: Lazy<MutableLiveData<Int>> =
        lazy { MutableLiveData(getSuperScanMode()) }

    val loadFinishLiveData = MutableLiveData<Boolean>()
    val renameResultLiveData = MutableLiveData<Boolean>()
    var emptyStateLiveData = MutableLiveData<Boolean>()

    /**
     * The full loaded list; the per-tab lists below are caches derived from it, emptied whenever
     * setData replaces it and refilled lazily by getTabData.
     */
    val allData = ArrayList<FileItem>()
    var imageData = ArrayList<FileItem>()

    var videoData = ArrayList<FileItem>()

    var audioData = ArrayList<FileItem>()

    var documentData = ArrayList<FileItem>()

    var apkData = ArrayList<FileItem>()

    var compressedData = ArrayList<FileItem>()

    var otherData = ArrayList<FileItem>()

    /**
     * One callback per view model, so the DFMUriLoader it keeps is reused by later loadData calls.
     */
    private val loaderCallbackLazy: Lazy<DataLoaderCallback> = lazy {
        DataLoaderCallback(this)
    }

    private val loadingState = MutableLiveData(false)

    private fun getLoaderCallback(): DataLoaderCallback {
        return loaderCallbackLazy.value
    }

    fun getLoadingState(): MutableLiveData<Boolean> {
        return loadingState
    }

    /**
     * Clearing before adding ensures no tab cache keeps files from an older list; each is rebuilt
     * from the new allData on its next getTabData call.
     */
    fun setData(list: List<FileItem>, loadAgain: Boolean) {
        this.loadAgain = loadAgain
        clearAllData()
        allData.addAll(list)
    }

    fun clearAllData() {
        allData.clear()
        imageData.clear()
        videoData.clear()
        audioData.clear()
        documentData.clear()
        apkData.clear()
        compressedData.clear()
        otherData.clear()
    }

    fun getSuperScanModeData(): MutableLiveData<Int> {
        return superScanModeData.value
    }

    /**
     * A stored 0, which is also the default when the key is absent, reads as 1, so this never
     * returns 0; any other stored value is returned unchanged.
     */
    fun getSuperScanMode(): Int {
        val superScanMode = FileManagerConfig.getInt(
            "super_scan_mode_dfm",
            0
        )

        return if (superScanMode == 0) {
            1
        } else {
            superScanMode
        }
    }

    /**
     * Any current value other than 1, including null, becomes 1 and logs "1"; a current 1 becomes
     * 2 and logs "0". For example, a stored 2 toggles to 1.
     */
    fun toggleOtherSwitch(context: Context) {
        val superScanMode = getSuperScanModeData().value
        if (superScanMode == null || superScanMode != 1) {
            getSuperScanModeData().value = 1
            val params = mapOf(
                "other_switch" to "1"
            )
            StatisticsUtils.statisticsMapEvent(
                context,
                "other_switch",
                params
            )
        } else {
            getSuperScanModeData().value = 2
            val params = mapOf(
                "other_switch" to "0"
            )
            StatisticsUtils.statisticsMapEvent(
                context,
                "other_switch",
                params
            )
        }

        // Persisting the new value lets a later getSuperScanMode call read it back.
        getSuperScanModeData().value?.let {
            FileManagerConfig.putInt(
                "super_scan_mode_dfm",
                it
            )
        }
    }

    /**
     * Tab 0 returns a sorted copy of allData, tabs 1 to 7 return cached lists kept in their
     * fields, and any other position returns a new empty list.
     */
    fun getTabData(tabPosition: Int): List<FileItem> {
        val filteredList = when (tabPosition) {
            // 全部
            0 -> {
                val tmpList = ArrayList<FileItem>()
                tmpList.addAll(allData)
                sortData(tmpList)
                tmpList
            }

            // 图片
            1 -> getFilteredData(imageData, ::filterImage)
                .also { imageData = it }

            // 视频
            2 -> getFilteredData(videoData, ::filterVideo)
                .also { videoData = it }
            // 音频
            3 -> getFilteredData(audioData, ::filterAudio)
                .also { audioData = it }
            // 文档
            4 -> {
                // The document cache holds every document; the sub-type chosen in SortPrefs is
                // applied on each call, so changing it needs no cache reset.
                documentData = getFilteredData(documentData, ::filterDocument)
                val type = SortPrefs.getDocMode(SortRecordModeFactory.getDefaultCategoryKey())
                filterDocumentByType(type, documentData)
            }
            // 安装包
            5 -> getFilteredData(apkData, ::filterApk)
                .also { apkData = it }
            // 压缩包
            6 -> getFilteredData(compressedData, ::filterCompressed)
                .also { compressedData = it }
            // 未分类（其他）
            7 -> getFilteredData(otherData) { file ->
                !(filterImage(file) ||
                        filterVideo(file) ||
                        filterAudio(file) ||
                        filterDocument(file) ||
                        filterApk(file) ||
                        filterCompressed(file))
            }
                .also { otherData = it }
            // 默认
            else -> arrayListOf<FileItem>()
        }
        LogUtils.d(TAG, "getTabData tabPosition $tabPosition")
        return filteredList
    }

    /**
     * An empty cache makes this scan allData with the filter; otherwise the cache is copied.
     * Either way a new list is built and passed to sortData. A tab with no matching files stays
     * empty, so it rescans allData on every call.
     */
    fun getFilteredData(data: ArrayList<FileItem>, filter: (FileItem) -> Boolean): ArrayList<FileItem> {
        val result = ArrayList<FileItem>()
        if (data.isEmpty()) {
            // Nothing kept for this tab yet, so pick its files out of the full list
            val allList = ArrayList<FileItem>()
            allList.addAll(allData)
            for (item in allList) {
                if (filter(item)) {
                    result.add(item)
                }
            }
        } else {
            result.addAll(data)
        }
        sortData(result)
        return result
    }

    /**
     * localType 4 always counts as an image. Otherwise the MIME type must start with "image/"
     * (ignoring case) and not be in IGNORED_IMAGE_MIME_TYPES, so "image/vnd.adobe.photoshop" with
     * another localType gives false.
     */
    private fun filterImage(item: FileItem): Boolean {
        LogUtils.d(
            TAG,
            "filterImage file:${LogUtils.extractQuery(item.filePath)}  localType:${item.localType} mimeType:${item.mimeType}"
        )
        return when {
            item.localType == 4 -> true
            else -> {
                item.mimeType
                    ?.takeIf { it !in IGNORED_IMAGE_MIME_TYPES }
                    ?.startsWith("image/", true) == true
            }
        }
    }

    /**
     * Matches localType 16, or a MIME type starting with "video/" ignoring case; a null MIME type
     * alone gives false.
     */
    private fun filterVideo(item: FileItem): Boolean {
        return when {
            item.localType == 16 -> true
            else -> item.mimeType?.startsWith("video/", true) == true
        }
    }

    /**
     * Matches localType 8, or a MIME type starting with "audio/" ignoring case.
     */
    private fun filterAudio(item: FileItem): Boolean {
        return when {
            item.localType == 8 -> true
            else -> item.mimeType?.startsWith("audio/", true) == true
        }
    }

    /**
     * Only the localType is checked here, with no MIME fallback.
     */
    private fun filterApk(item: FileItem): Boolean {
        return item.localType == 64
    }

    private fun filterCompressed(item: FileItem): Boolean {
        return FileTypeHelper.isCompressedFileType(item.localType)
    }

    /**
     * Doc-type files count unless their MIME type is exactly "text/xml"; the other-doc types count
     * regardless of MIME type.
     */
    private fun filterDocument(item: FileItem): Boolean {
        return (FileTypeHelper.isDocType(item.localType) &&
                item.mimeType != "text/xml") ||
                FileTypeHelper.isOtherDocType(item.localType)
    }

    /**
     * Index 0 returns the input list itself. Any other index keeps items whose name ends with one
     * of that index's suffixes, ignoring case; items with a null name are dropped.
     */
    private fun filterDocumentByType(index: Int, data: ArrayList<FileItem>): List<FileItem> {
        LogUtils.d(TAG, "filterDocumentByType $index")
        if (index == 0) {
            return data
        }
        val filterSuffix = getDocSelectionSuffix(index).toList()
        LogUtils.d(TAG, "filterDocumentByType suffix:$filterSuffix")
        val result = ArrayList<FileItem>()
        for (item in data) {
            for (suffix in filterSuffix) {
                if (item.name?.endsWith(suffix, true) == true) {
                    result.add(item)
                }
            }
        }
        return result
    }

    /**
     * The index is 1-based into allSuffix, so 1 picks ".doc" and 13 picks ".md". Only that one
     * suffix is passed to getAllSelectionArgs, and with no injected FileExtensionConfig the list
     * is empty, so the documents tab shows nothing.
     */
    fun getDocSelectionSuffix(index: Int): ArrayList<String> {
        val allSuffix = arrayListOf(
            ".doc",
            ".xls",
            ".ppt",
            ".pdf",
            ".ofd",
            ".iwork",
            ".xmind",
            ".visio",
            ".txt",
            ".cad",
            ".psd",
            ".ai",
            ".md",
        )

        val extensionConfig = Injector.injectFactory<FileExtensionConfig>()
        return extensionConfig?.getAllSelectionArgs(arrayListOf(allSuffix[index - 1])) ?: arrayListOf()
    }

    fun loadData(loaderController: LoaderController) {
        LogUtils.d(TAG, "loadData")
        getLoaderCallback().loadData(loaderController)
    }

    /**
     * arg must be a Pair of the new path String and the old FileItem; anything else returns
     * silently. The new row is queried by parent folder and new name on the IO dispatcher, then
     * swapped into the full list on the main thread.
     */
    fun onFileRenamed(arg: Any?) {
        viewModelScope.launch(Dispatchers.IO) {
            val pair = arg as? Pair<*, *>
            val newFilePath = pair?.first as? String
            val cursorFile = pair?.second as? FileItem
            LogUtils.d(TAG, "cursorPath ${cursorFile?.path} newPath $newFilePath")
            if (newFilePath == null || cursorFile == null) return@launch
            runCatching {
                val folder = cursorFile.path?.let { File(it).parent }
                val newName = File(newFilePath).name
                val newCursorPath = folder + File.separator + newName
                LogUtils.d(
                    TAG,
                    "onActionDone folder $folder newName $newName  newCursorPath $newCursorPath"
                )
                val dfmMediaHelper = DFMMediaHelper(
                    MyApplication.appContext
                )
                val newData = dfmMediaHelper.queryByDataPaths(arrayListOf(folder to newName))
                withContext(Dispatchers.Main) {
                    // getTabData(0) yields a sorted copy, so the replaced row keeps its old
                    // position in the current sort order; indexOf depends on FileItem equality.
                    val dataList = ArrayList<FileItem>(getTabData(0))
                    val index = dataList.indexOf(cursorFile)
                    LogUtils.d(TAG, "index $index ; newData ${newData.size}")
                    // true is posted only when the query found a row and the old item is still in
                    // the list; any thrown exception posts false through onFailure.
                    if (newData.isNotEmpty() && index >= 0) {
                        dataList.removeAt(index)
                        dataList.add(index, newData[0])
                        // Going through setData clears the tab caches, so every tab picks up the
                        // renamed file on its next read.
                        setData(dataList, false)
                        renameResultLiveData.postValue(true)
                    } else {
                        renameResultLiveData.postValue(false)
                    }
                }
            }.onFailure { error ->
                renameResultLiveData.postValue(false)
                LogUtils.e(TAG, "loadDataAfterRename $error")
            }
        }
    }


    /**
     * Only moves the flag from false to true; a second call while it is already true changes
     * nothing until finishLoading.
     */
    fun startLoading() {
        val loadingState = getLoadingState().value
        // Only sets the flag to true; finishLoading resets it.
        if (loadingState == true) {
            return
        }
        getLoadingState().value = true
    }

    /** Ends the reload that startLoading asked for, so the next one can start. */
    fun finishLoading() {
        getLoadingState().value = false
    }

    /**
     * Sort mode and order flag are read again on each call, so a preference change applies to the
     * next getTabData without a reload.
     */
    fun sortData(data: List<FileItem>) {
        val start = System.currentTimeMillis()
        val defaultCategoryKey = SortRecordModeFactory.getDefaultCategoryKey()
        val sortType = SortPrefs.getRecordSortMode(MyApplication.appContext, defaultCategoryKey)
        val isOrderEnabled = SortPrefs.isOrderEnabled(defaultCategoryKey)
        SortHelper.sortFilesIgnoreHead(
            data,
            sortType,
            2054,
            isOrderEnabled
        )
        LogUtils.d(TAG, "sort $sortType time : ${System.currentTimeMillis() - start} ms")
    }

    /**
     * Dropping the lists lets the file items be released along with the view model.
     */
    override fun onCleared() {
        super.onCleared()
        clearAllData()
    }

    /**
     * Created by loaderCallbackLazy with the outer instance, so viewModel and the outer class are
     * the same object.
     */
    inner class DataLoaderCallback(private val viewModel: DFMParentViewModel) : LoaderCallbacks {

        private var loader: DFMUriLoader? = null

        /**
         * With no loader yet, this callback is registered with id 0; later calls turn off partial
         * loading and force the existing loader to run again.
         */
        fun loadData(loaderController: LoaderController) {
            viewModel.loadState = 2
            if (loader == null) {
                loaderController.initLoader(0, getLoaderCallback())
            } else {
                getLoaderCallback().loader?.setPartialLoad(false)
                loader?.forceLoad()
            }
        }

        /**
         * The loader is created once and the same instance is returned on later calls, which
         * loadData relies on to call forceLoad.
         */
        override fun onCreateLoader(): ContentLoader {
            LogUtils.d(TAG, "DFMLoaderCallback->onCreateLoader")
            if (loader == null) {
                loader = DFMUriLoader(MyApplication.appContext)
            }

            return loader as ContentLoader
        }

        /**
         * A null result or null list is ignored, so neither loadFinishLiveData nor the load state
         * changes. Otherwise the list is stored with partialData as loadAgain.
         */
        override fun onLoadComplete(data: Any?) {
            val loaderResult = data as DFMUriLoader.DFMUriResult?
            LogUtils.d(
                TAG,
                "DFMLoaderCallback->onLoadComplete size:${loaderResult?.resultList?.size} loadAgain:${loaderResult?.loadAgain} "
            )
            loaderResult?.resultList?.let {
                setData(it, loaderResult.partialData)
                viewModel.launchSafely {
                    // For example, a partial result with loadAgain true is shown first, keeps
                    // loadState at 2 and starts a full load; that second result, with loadAgain
                    // false, sets loadState to 0. loadFinishLiveData is posted after both.
                    if (loaderResult.loadAgain) {
                        viewModel.loadState = 2
                        getLoaderCallback().loader?.setPartialLoad(false)
                        loader?.forceLoad()
                    } else {
                        viewModel.loadState = 0
                        emptyStateLiveData.postValue(true)
                    }
                    viewModel.loadFinishLiveData.postValue(true)
                    LogUtils.info(TAG, "DFMLoaderCallback->onLoadComplete finish")
                }
            }
        }

        override fun onLoadCanceled() {
            LogUtils.d(TAG, "DFMLoaderCallback->onLoadCanceled")
        }

        override fun onLoadStart() {
        }

        override fun onLoadDestroy() {
        }
    }

    companion object {
        private const val TAG = "DFMParentViewModel"

        /**
         * filterImage rejects these image MIME types unless localType is 4, so such files can fall
         * through to tab 7 when no other filter claims them.
         */
        private val IGNORED_IMAGE_MIME_TYPES = setOf(
            "image/x-photoshop",
            "image/psd",
            "image/vnd.adobe.photoshop",
            "image/vnd.dwg",
            "image/vnd.dxf",
            "image/x-dwg",
            "image/x-dxf",
            "image/vnd.dxf; format=ascii"
        )

    }
}
