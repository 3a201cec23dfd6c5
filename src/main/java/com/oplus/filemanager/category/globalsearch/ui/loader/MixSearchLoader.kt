/*
 * Runs a list of child search loaders in parallel, blocking the calling thread until all finish,
 * and merges their results into one `GlobalSearchResult`. Each child gets this loader's search
 * key. A `LocalMixLoader` child also gets this loader as its parent and has its local size
 * recorded. Before merging, if the third-party, drive and remote results are all empty or absent,
 * the local result's file list is replaced by its `allFiles`. The merge concatenates item lists in
 * loader order, appends every category sub-list, and combines alias maps, with later loaders
 * overwriting duplicate keys. The query-related overrides return empty values because this loader
 * runs no query of its own.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.database.Cursor
import android.net.Uri
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.category.globalsearch.bean.SearchResultSubList
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel.GlobalSearchResult
import app.filelist.FileItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import app.filelist.PathLoadResult

/**
 * The order of `loaders` fixes the order of the merged list and which alias entry wins on a
 * duplicate key.
 */
class MixSearchLoader(val loaders: List<GlobalSearchLoader>) : GlobalSearchLoader() {

    companion object {
        private const val TAG = "MixSearchLoader"
    }

    override fun loadInBackground(): GlobalSearchResult {
        return loadConcurrently()
    }

    private fun loadConcurrently(): GlobalSearchResult {
        val startTime = System.currentTimeMillis()
        FileManagerLog.warnWithTag(TAG, "loadInBackground concurrent start ")
        // Each `async` child runs on the IO pool, so the children load concurrently while
        // `runBlocking` holds the current thread. `awaitAll` returns results in input order. If
        // any child throws, the exception propagates out of `runBlocking` and the remaining
        // children are cancelled.
        val global = runBlocking(Dispatchers.IO) {
            val deferredList = loaders.map { loader ->
                async {
                    // This changes the priority of whichever pool thread is currently running this
                    // child.
                    Thread.currentThread().priority = Thread.MAX_PRIORITY
                    loadSub(loader)
                }
            }
            val results = deferredList.awaitAll()// 等待所有结果并合并
            mergeResults(results)
        }
        FileManagerLog.debugWithTag(
            TAG,
            "loadInBackground concurrent deltaTime ${System.currentTimeMillis() - startTime} page ${page} result.allResultData size ${global.mergedList.size}"
        )
        return global
    }

    private suspend fun loadSub(loader: GlobalSearchLoader): GlobalSearchResult? {
        // A null key leaves the child's existing key unchanged.
        val searchKey = mSearchKey
        if (searchKey != null) {
            loader.setSearchKey(searchKey)
        }
        if (loader is LocalMixLoader) {
            loader.setParentLoader(this@MixSearchLoader)
        }
        val loaderResult = loader.loadInBackground()
        if (loader is LocalMixLoader && loaderResult != null) {
            // The local size is the local loader's own merged count, taken before merging.
            // `mergeResults` later keeps the largest such value.
            loaderResult.localFileSize = loaderResult.mergedList.size
        }
        return loaderResult
    }

    // 合并结果
    private fun mergeResults(results: List<GlobalSearchResult?>): GlobalSearchResult {
        val searchResultDatas = mutableListOf<FileItem2>()
        val aliasMap = HashMap<Any, FileItem2>()
        var maxLocalResultSize = 0
        val searchResultSubList = SearchResultSubList()
        val allResultList = mutableListOf<FileItem2>()
        // This must run before the loop so that `appendSubList` copies the local file list after
        // it has been replaced.
        processThirdAndDriveEmpty(results)
        results.forEach { result ->
            val mergedList = result?.mergedList ?: emptyList()
            allResultList.addAll(mergedList)
            val loaderSubList = result?.searchResultSubList
            appendSubList(searchResultSubList, loaderSubList)
            val map = result?.uriLoadResult?.resultMap ?: emptyMap()
            // `HashMap.putAll` overwrites existing keys, so on a clash the later loader's item is
            // kept.
            aliasMap.putAll(map)
            // A null result keeps the previous value; otherwise the larger value is kept.
            val searchResultLocalSize = result?.localFileSize ?: maxLocalResultSize
            maxLocalResultSize = maxOf(maxLocalResultSize, searchResultLocalSize)
        }
        return GlobalSearchResult(
            PathLoadResult(
                searchResultDatas,
                aliasMap,
            )
        ).apply {
            this.localFileSize = maxLocalResultSize
            this.searchResultSubList = searchResultSubList
            displayName = mSearchKey
            this.mergedList = allResultList
            this.position = page
        }
    }

    /**
     * A null sub-list is skipped. Otherwise every category list is appended, keeping duplicates
     * across loaders.
     */
    private fun appendSubList(customList: SearchResultSubList, loaderSubList: SearchResultSubList?) {
        if (loaderSubList == null) {
            FileManagerLog.info(TAG, "processLoaderSubList loaderSubList null, return")
            return
        }
        customList.fileList.addAll(loaderSubList.fileList)
        customList.folderList.addAll(loaderSubList.folderList)
        customList.imageList.addAll(loaderSubList.imageList)
        customList.videoList.addAll(loaderSubList.videoList)
        customList.documentList.addAll(loaderSubList.documentList)
        customList.audioList.addAll(loaderSubList.audioList)
        customList.apkList.addAll(loaderSubList.apkList)
        customList.compressList.addAll(loaderSubList.compressList)
        customList.otherList.addAll(loaderSubList.otherList)
        customList.recycleList.addAll(loaderSubList.recycleList)
    }

    /**
     * 三方、网盘和远程的结果都为空时，本地结果的fileList改用allFiles
     */
    private fun processThirdAndDriveEmpty(results: List<GlobalSearchResult?>) {
        // A loader that is missing from `results` or returned null also counts as empty, because
        // `find` yields null and `isNullOrEmpty` is true for it.
        val thirdFileEmpty =
            results.find { it?.header == ThirdAppFileSearchLoader::class.java.name }?.mergedList.isNullOrEmpty()
        val driveEmpty =
            results.find { it?.header == DriveFileSearchLoader::class.java.name }?.mergedList.isNullOrEmpty()
        val remoteEmpty =
            results.find { it?.header == RemoteFileSearchLoader::class.java.name }?.mergedList.isNullOrEmpty()
        if (thirdFileEmpty && driveEmpty && remoteEmpty) {
            val localSubList =
                results.find { it?.header == LocalMixLoader::class.java.name }?.searchResultSubList
            // Clearing first makes `fileList` end up equal to `allFiles`. If `allFiles` is null,
            // the list is left empty.
            localSubList?.fileList?.clear()
            localSubList?.apply {
                allFiles?.let { fileList.addAll(it) }
            }
            FileManagerLog.warnWithTag(
                TAG,
                "processThirdAndDriveEmpty use allTableAllFiles replace allTableFiles ${localSubList?.fileList}"
            )
        }
    }

    /**
     * Every child loader is destroyed after this loader's own teardown.
     */
    override fun onDestroy() {
        FileManagerLog.info(TAG, "onDestroy")
        super.onDestroy()
        loaders.forEach {
            it.onDestroy()
        }
    }

    /**
     * Never called for querying here; the children build their own items.
     */
    override fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2? {
        return null
    }

    override val projection: Array<String> get() {
        return emptyArray()
    }

    override val selection: String get() {
        return ""
    }

    override val sortOrder: String get() {
        return ""
    }

    override val uri: Uri get() {
        return Uri.EMPTY
    }
}
