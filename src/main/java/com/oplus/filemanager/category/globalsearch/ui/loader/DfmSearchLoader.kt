/*
 * Runs the global search against a DFS media provider and sorts the hits into result buckets.
 * search() resets the shared searchResults buckets and stamps searchId. When the key is not a
 * simple word and both local and peer DMP support are reported, it runs handleDmpSearch before
 * handleNormalSearch; otherwise only the normal pass runs. The DMP pass fills the buckets and
 * records ids in apkSet and docSet, which the normal pass reads to skip rows already taken, so
 * that order matters. The normal query is limited by selection to a fixed set of internal-storage
 * folders and a format filter, DMP rows are kept only when isInCommonPath matches the same
 * folders, and pages after the first get an empty list.
 */
package com.oplus.filemanager.category.globalsearch.ui.loader

import android.content.ContentProviderClient
import android.database.Cursor
import android.net.Uri
import app.filelist.CursorFileItem
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StringUtils
import com.velvatra.common.utils.AndroidCompatUtils
import com.oplus.filemanager.category.globalsearch.bean.DfmFileBean
import com.oplus.filemanager.category.globalsearch.provider.DFMProvider
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel
import detail.SearchUtil
import java.io.File
import sort.SortHelper

class DfmSearchLoader : GlobalSearchNormalLoader() {

    /**
     * Buckets shared between the two passes; search() replaces every list and set inside it on
     * each call, so nothing carries over between searches.
     */
    private val searchResults = GlobalSearchViewModel.SearchResultBuckets()
    /**
     * Stamp of the current search; handleDmpSearch does nothing unless the buckets it receives
     * carry this same value.
     */
    private var searchId = 0L
    /**
     * Built once at construction: the seven entries in commonPaths give seven prefixes made of the
     * internal path, a separator, the folder and a trailing separator, e.g. "<sd>/DCIM/".
     */
    private val commonPathPrefixes: List<String> = run {
        val internalSdPrefix =
            VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + File.separator
        commonPaths.map { internalSdPrefix + it + File.separator }
    }

    override fun createFromCursor(cursor: Cursor, uri: Uri?): FileItem2 {
        return DfmFileBean(cursor, uri)
    }

    override val uri: Uri
        get() = mediaUri

    override val projection: Array<String>
        get() = if (isDfmSupportDmp()) {
            DFMProvider.getDmpProjection().toTypedArray()
        } else {
            DFMProvider.getNormalProjection()
        }

    /**
     * 获取DFM的查询条件
     * 在基准查询条件的基础上，加上常用路径条件以及format过滤条件
     * @return String
     */
    override val selection: String
        get() {
            // Example: a base of "B" becomes "B AND (_data like '<sd>/DCIM/%' OR ... OR _data like
            // '<sd>/Recordings/%') AND (format != 12289)"; with an empty base the leading " AND "
            // is left out.
            val baseSelection = super.selection
            val selectionB = StringBuilder(baseSelection)
            appendCommonPathSelection(selectionB)
            appendFormatSelection(selectionB)
            return selectionB.toString()
        }

    override val sortOrder: String
        get() = "date_modified DESC"

    override val isSupportSpecialAllTab: Boolean
        get() = false


    companion object {
        private const val TAG = "GlobalSearchDFMLoader"
        /**
         * Folder names under internal storage that bound both the SQL path filter and the DMP path
         * check; adding one here widens both.
         */
        private val commonPaths = listOf(
            "DCIM",
            "Documents",
            "Download",
            "Movies",
            "Music",
            "Pictures",
            "Recordings"
        )
    }

    init {
        FileManagerLog.info(TAG, "init commonPaths $commonPathPrefixes")
    }

    private var dfmSupportDmp: Boolean? = null
    /**
     * Computes the flag on the first call and caches it for the loader's lifetime; it is true only
     * when both the local and the peer checks return true, and later calls never recheck.
     */
    private fun isDfmSupportDmp(): Boolean {
        return dfmSupportDmp ?: run {
            val thisDfmSupport = SearchUtil.checkDFMSupportDmp(MyApplication.getAppContext())
            val peerDfmSupport = SearchUtil.checkPeerDFMSupportDmp()
            val tmp = (thisDfmSupport && peerDfmSupport)
            FileManagerLog.debugWithTag(
                TAG,
                "checkDfmSupportDmp get tmp $tmp, thisDfmSupport $thisDfmSupport, peerDfmSupport $peerDfmSupport, dfmSupportDmp $tmp"
            )
            tmp.also {
                dfmSupportDmp = it
            }
        }

    }

    /**
     * 检查输入路径是否在常用路径中
     * @param inputPath 待检查的文件路径
     * @return 如果路径在常用路径列表中，返回true；否则返回false
     */
    fun isInCommonPath(inputPath: String): Boolean {
        // Case-insensitive prefix match, so "<sd>/download/a.txt" matches "<sd>/Download/";
        // because each prefix ends with a separator, the folder path itself such as "<sd>/DCIM"
        // does not match, nor does a sibling like "<sd>/DCIM2/x".
        val matchPatch = commonPathPrefixes.firstOrNull { prefix ->
            inputPath.startsWith(prefix, true)
        }
        return (matchPatch != null).also {
            FileManagerLog.info(TAG, "checkPathInCommonPath input $inputPath, matchPatch $matchPatch, result $it")
        }
    }

    /**
     * 将查询限定在内部存储的常用目录下
     */
    private fun appendCommonPathSelection(builder: StringBuilder) {
        // Recomputed on each call rather than taken from commonPathPrefixes; the LIKE patterns put
        // '/' after the folder where the prefixes use File.separator.
        val internalSdPrefix =
            VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()) + File.separator
        val pathCount = commonPaths.size
        val lastIndex = pathCount - 1
        if (builder.isNotEmpty()) {
            builder.append(" AND ")
        }
        builder.append("(")
        commonPaths.forEachIndexed { index, path ->
            builder.append("_data like '$internalSdPrefix$path/%'")
            // Seven paths give lastIndex 6, so " OR " is placed six times, between terms and never
            // after the last one.
            if (index < lastIndex) {
                builder.append(" OR ")
            }
        }
        builder.append(")")
    }

    /**
     * 排除format为12289的条目
     */
    fun appendFormatSelection(builder: StringBuilder) {
        // Same joining rule as the path clause, so this filter can also start an empty selection.
        if (builder.isNotEmpty()) {
            builder.append(" AND ")
        }
        builder.append("(format != 12289)")
    }

    fun handleDmpSearch(searchResultData: GlobalSearchViewModel.SearchResultBuckets) {
        FileManagerLog.debugWithTag(TAG, "handleDmpSearch start")
        var cursor: Cursor? = null
        var client: ContentProviderClient? = null
        val filterFileTimeStamp = searchResultData.timestamp
        // Buckets stamped by a different search are ignored; search() sets both values together,
        // so its own call always passes.
        if (filterFileTimeStamp != searchId) {
            return
        }
        try {
            val dmpUri = dmpUri
            // The search key, or an empty string when it is null, goes in the selection argument
            // of the query instead of a WHERE clause built here.
            client = context.contentResolver.acquireUnstableContentProviderClient(dmpUri)
            cursor =
                client?.query(dmpUri, projection, searchKeyOrEmpty, null, sortOrder)
            FileManagerLog.info(TAG, "handleDmpSearch cursor count ${cursor?.count}")
            // A null cursor or a cancelled load ends the pass with the buckets as they are; the
            // finally block still closes whatever was opened.
            if (cursor == null || isCancelled) return
            while (cursor.moveToNext() && !isCancelled) {
                // A failure on one row is logged and skipped so the remaining rows are still read.
                try {
                    addDMPSearchItem(createFromCursor(cursor, dmpUri), searchResultData)
                } catch (t: Throwable) {
                    FileManagerLog.errorWithTagAndThrowable(TAG, "handleDmpSearch while error", t)
                }
            }
        } catch (t: Throwable) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "handleDmpSearch error", t)
        } finally {
            AndroidCompatUtils.closeQuietly(cursor)
            AndroidCompatUtils.closeQuietly(client)
        }
        FileManagerLog.debugWithTag(TAG, "handleDmpSearch end size ")
    }

    fun handleNormalSearchItem(
        normalResultData: GlobalSearchViewModel.SearchResultCounts,
        item: FileItem2?,
        searchResultData: GlobalSearchViewModel.SearchResultBuckets
    ) {
        // Rows whose file check fails are dropped before any bucket lookup.
        if (item == null || !isFileExit(item)) {
            return
        }
        if (item.isDir) {
            // Directories go to firstList unless apkSet already holds their id from the DMP pass;
            // if apkSet is null, nothing is added.
            if (item is CursorFileItem) {
                searchResultData.apkSet?.let {
                    if (!it.contains(item.id)) {
                        normalResultData.firstList.add(item)
                    }
                }
            }
        } else {
            if (item is CursorFileItem) {
                // Files go to secondList unless docSet holds their id, and the DMP pass fills
                // docSet only for recallType 0 hits.
                searchResultData.docSet?.let {
                    if (!it.contains(item.id)) {
                        normalResultData.secondList.add(item)
                    }
                }
            }
        }
    }

    fun handleNormalSearch(
        searchResultData: GlobalSearchViewModel.SearchResultBuckets,
        dfmSupportDmp: Boolean
    ): GlobalSearchViewModel.SearchResultCounts {
        FileManagerLog.debugWithTag(TAG, "handleNormalSearch start")
        var cursor: Cursor? = null
        var client: ContentProviderClient? = null
        val normalResultData = GlobalSearchViewModel.SearchResultCounts()
        try {
            // The media URI is used when DMP is supported, otherwise the files URI; both are
            // queried with selection, so the folder and format filters apply either way.
            val fileUri = if (dfmSupportDmp) mediaUri else filesUri
            client = context.contentResolver.acquireUnstableContentProviderClient(fileUri)
            if (client == null) {
                FileManagerLog.errorWithTag(TAG, "loadInBackground() client is null")
                return normalResultData
            }
            cursor =
                client.query(fileUri, projection, selection, null, sortOrder)
            if (cursor == null || isCancelled) return normalResultData

            FileManagerLog.info(TAG, "handleNormalSearch cursor count ${cursor.count}")
            // Cancellation is checked before each row; rows read so far stay in the lists and are
            // still sorted below.
            while (cursor.moveToNext() && !isCancelled) {
                try {
                    handleNormalSearchItem(normalResultData, createFromCursor(cursor, fileUri), searchResultData)
                } catch (t: Throwable) {
                    FileManagerLog.errorWithTagAndThrowable(TAG, "handleNormalSearch while error", t)
                }
            }
        } catch (t: Exception) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "handleNormalSearch error", t)
        } finally {
            AndroidCompatUtils.closeQuietly(cursor)
            AndroidCompatUtils.closeQuietly(client)
        }

        SortHelper.sortByFileOrder(normalResultData.firstList)
        SortHelper.sortByFileOrder(normalResultData.secondList)
        FileManagerLog.debugWithTag(
            TAG,
            "handleNormalSearch end: directorysize ${normalResultData.firstCount}, file size ${normalResultData.secondCount}"
        )
        return normalResultData
    }

    /**
     * 处理 DMP 方式搜索到的条目
     */
    fun addDMPSearchItem(item: FileItem2?, searchResultData: GlobalSearchViewModel.SearchResultBuckets) {
        val recallType = item?.recallType
        if (item is DfmFileBean) {
            // A null localPath is tested as an empty string, which matches no prefix, so such
            // items are dropped.
            val isInCommonPath = isInCommonPath(item.localPath ?: "")
            FileManagerLog.info(
                TAG,
                "addDMPSearchItem isInCommonPath ${isInCommonPath} item $item , recallType $recallType "
            )
            if (!isInCommonPath) return
            if (!isFileExit(item)) {
                FileManagerLog.info(TAG, "addDMPSearchItem item $item not exist, return")
                return
            }
            FileDisplayHelper.let {
                // Hidden paths are dropped only while hidden files are not shown.
                if (!it.isHiddenFilesShown() && it.isHiddenPath(item.path)) {
                    FileManagerLog.info(TAG, "addDMPSearchItem item $item is HidenFile, return")
                    return
                }
            }
            // Directory hits go to videoList and their ids to apkSet, so handleNormalSearch will
            // not add them to firstList a second time.
            if (item.isDir) {
                searchResultData.videoList?.add(item)
                item.id?.toInt()?.let {
                    searchResultData.apkSet?.add(it)
                }

            } else {
                // Files are routed by recallType: 0 to pdfList with its id in docSet, 1 to
                // imageList, 2 to docList and archiveList, 3 to audioList and archiveList; any
                // other value is only logged.
                when (recallType) {
                    0 -> {
                        searchResultData.pdfList?.add(item)
                        item.id?.toInt()?.let {
                            searchResultData.docSet?.add(it)
                        }
                    }

                    1 -> {
                        searchResultData.imageList?.add(item)
                    }

                    2 -> {
                        searchResultData.docList?.add(item)
                        searchResultData.archiveList?.add(item)
                    }

                    3 -> {
                        // For recallType 3, an item whose displayName contains the key, compared
                        // case-sensitively, is dropped.
                        mSearchKey?.let { key ->
                            if (item.displayName?.contains(key) == true) return
                        }
                        searchResultData.audioList?.add(item)
                        searchResultData.archiveList?.add(item)
                    }

                    else -> {
                        FileManagerLog.debugWithTag(TAG, "recallType not need handle")
                    }
                }
            }
        }
    }

    /**
     * Synchronized so two searches on one loader cannot interleave their bucket resets and passes.
     */
    @Synchronized
    override fun search(): List<FileItem2> {
        FileManagerLog.debugWithTag(TAG, "search start $mSearchKey, page $page")
        // The stamp and searchId are set together before the buckets are replaced, which lets
        // handleDmpSearch accept this search's buckets.
        searchResults.timestamp = System.currentTimeMillis()
        searchId = searchResults.timestamp

        searchResults.videoList = ArrayList<FileItem2>()
        searchResults.pdfList = ArrayList<FileItem2>()   //  标题+正文补充召回
        searchResults.docSet = HashSet<Int>()
        searchResults.apkSet = HashSet<Int>()
        searchResults.imageList = ArrayList<FileItem2>()
        searchResults.docList = ArrayList<FileItem2>()
        searchResults.audioList = ArrayList<FileItem2>()
        searchResults.archiveList = ArrayList<FileItem2>()

        // The buckets are reset before this check, so a later-page call also clears the previous
        // results.
        if (page > 0) {
            FileManagerLog.info(
                TAG,
                "search, dmp no suppot load more page $page >0, return emptyList"
            )
            return emptyList()
        }
        val dfmSupportDmp = isDfmSupportDmp()
        val results = ArrayList<FileItem2>()
        // Example: with DMP supported, a key that StringUtils.isSimpleWord rejects runs both
        // passes, DMP first; a simple word runs only the normal pass and leaves the DMP buckets
        // empty.
        val normalResultData = if (!StringUtils.isSimpleWord(mSearchKey) && dfmSupportDmp) {
            handleDmpSearch(searchResults)
            handleNormalSearch(searchResults, dfmSupportDmp)
        } else {
            handleNormalSearch(searchResults, dfmSupportDmp)
        }
        // Returned order is pdfList, then normal non-directory hits, then archiveList; directory
        // hits, imageList, docList and audioList are not included in the returned list.
        var fileList = ArrayList<FileItem2>()
        searchResults.pdfList?.let {
            fileList.addAll(it)
        }
        fileList.addAll(normalResultData.secondList)
        searchResults.archiveList?.let {
            fileList.addAll(it)
        }
        results.addAll(fileList)
        val videoSize = searchResults.videoList?.size
        val titleAndContentSize = searchResults.pdfList?.size
        val normalSize = normalResultData.totalCount
        val archivesSize = searchResults.archiveList?.size
        val size = results.size
        FileManagerLog.debugWithTag(
            TAG,
            "search dir:${videoSize} titleAndContent:${titleAndContentSize} normal:${normalSize} TitleFuzzy:${archivesSize}, " +
                    "itemSize $size"
        )

        return results
    }

    private val searchKeyOrEmpty get() = mSearchKey ?: ""
    private val dmpUri
        get() = Uri.parse("content://com.oplus.dfs.mediaprovider/dmp")
    private val filesUri
        get() = Uri.parse("content://com.oplus.dfs.mediaprovider/files")
    private val mediaUri
        get() = Uri.parse("content://com.oplus.dfs.mediaprovider/media")
}
