/*
 * Loads the recycle-bin listing through a loader and reports one page of it as web file beans to
 * the result listener. getScanResult only starts the loader, and ScanLoaderCallbacks receives its
 * rows. Rows without a path are dropped, the rest are paginated, converted to beans, enriched on
 * an IO coroutine with folder-content flags and thumbnails, and only then passed to
 * onScanFinished. Page number, page size and total count are shared mutable state that paginate
 * adjusts before the result is built.
 */
package com.oplus.fileservice.filelist.scanner

import album2.PageResult
import app.filelist.ContentLoader
import app.filelist.PathLoadResult
import dispatcher.AppDispatchers
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.fileservice.bean.WebFileBean
import com.velvatra.recyclebin.ui.RecycleBinLoader
import dateutil.DateFormatter
import entity.FileEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.apache.commons.io.FilenameUtils
import bribeza.FileTypeResolver
import bribeza.FolderChecker
import bribeza.BribeZaCacheManager

class RecycleBinScanner(pageNo:Int,pageSize:Int,sortType:Int,filterMedia:Boolean) : BaseUriScanner(){

    private var mPageNo = 1

    private var mPageSize = 0

    private var mFilterMedia = false

    private var mSortType = 0

    private var mTotalCount = 0

    private val mLoaderManager = LoaderController();

    /**
     * The constructor arguments are copied into mutable fields because paginate can replace the
     * page size and clamp the page number.
     */
    init {
        mPageNo = pageNo
        mPageSize = pageSize
        mSortType = sortType
        mFilterMedia = filterMedia
    }

    /**
     * Always returns null; the page arrives later through getResultListener once the loader
     * completes.
     */
    override fun getScanResult(): PageResult? {
        mLoaderManager.initLoader(-748855862, ScanLoaderCallbacks())
        return null
    }

    inner class ScanLoaderCallbacks : LoaderCallbacks {

        override fun onCreateLoader(): ContentLoader {
            val recycleBinLoader = RecycleBinLoader(MyApplication.getContext())
            recycleBinLoader.setSortType(mSortType)
            return recycleBinLoader
        }

        override fun onLoadComplete(data: Any?) {
            @Suppress("UNCHECKED_CAST")
            // The loader appends the screen's footer row (no path), which is no recycled file.
            handleResult((data as PathLoadResult?)?.resultList?.filter { !(it as FileEntity).path.isNullOrEmpty() } as List<FileEntity>?)
        }

        /**
         * Null data reports an empty page 1 with total 0 right away on the calling thread;
         * otherwise the listener is called only after processFiles has finished on the IO
         * coroutine.
         */
        fun handleResult(rawData: List<FileEntity>?) {
            var webFileBeans = ArrayList<WebFileBean>()
            if (rawData == null) {
                mTotalCount = 0
                mPageNo = 1
                getResultListener()?.onScanFinished(PageResult(mPageNo, mTotalCount, webFileBeans))
            } else {
                val paginatedData = paginate(rawData)
                webFileBeans = transformToWebFileBeans(paginatedData)
                AppDispatchers.appScope().launch(Dispatchers.IO) {
                    processFiles(webFileBeans)
                    getResultListener()?.onScanFinished(PageResult(mPageNo, mTotalCount, webFileBeans))
                }
            }
        }
    }

    /**
     * 对查询的垃圾箱文件做分页处理
     */
    fun paginate(result: List<FileEntity>): List<FileEntity> {
        // Total count is taken before slicing, so the reported total covers every recycled entry
        // and not just this page.
        mTotalCount = result.size
        // A page size below 1 falls back to 50, which also keeps the division and modulo below
        // from dividing by zero.
        if (mPageSize < 1) {
            mPageSize = 50
            FileManagerLog.debugWithTag(
                TAG,
                "Service modify mPageSize $mPageSize"
            )
        }
        // Ceiling division, e.g. 120 entries at 50 per page gives 2 plus 1 = 3 pages.
        var pageTotal = mTotalCount / mPageSize
        if (mTotalCount % mPageSize > 0) pageTotal++
        if (mPageNo > pageTotal) {
            FileManagerLog.debugWithTag(
                "FileSelectPathService", "mPageNo > pageTotal is true, mPageNo = $mPageNo"
            )
            // With 120 entries and page 5 requested, the page becomes 3 and the slice is 100 until
            // 120; with 0 entries it becomes 0 and is then raised to 1, giving the empty slice 0
            // until 0.
            mPageNo = pageTotal
        }
        if (mPageNo < 1) mPageNo = 1
        return result.subList(
            (mPageNo - 1) * mPageSize,
            if (mPageSize * mPageNo > mTotalCount) mTotalCount else mPageSize * mPageNo)
    }

    private fun transformToWebFileBeans(rawData: List<FileEntity>): ArrayList<WebFileBean> {
        val webFileBeans = ArrayList<WebFileBean>()
        for (recycle in rawData) {
            val bean = WebFileBean().apply {
                mFilePath = recycle.recyclePath
                mFileId = recycle.recycleId?.toInt()
                mFileSize = recycle.size
                mFileFormat = ApkFileUtils.getFileExtension(recycle.displayName)
                // Entries with localType 2 keep their full display name, an empty format and the
                // type "files"; all others use the name without extension and a type resolved from
                // that extension.
                mFileType = if (recycle.localType == 2) {
                    mFileFormat = ""
                    mFileName = recycle.displayName
                    "files"
                } else {
                    mFileName = FilenameUtils.getBaseName(recycle.displayName)
                    FileTypeResolver.getFileType(mFileFormat)
                }
                mLocalType = recycle.localType
                mLastModifyDate = DateFormatter.format(recycle.recycleDate)
                mDateModified = recycle.recycleDate
            }
            webFileBeans.add(bean)
        }
        FileManagerLog.debugWithTag(TAG,
            "transformRecycleFileWrapperToWebFileBeans finish()"
        )
        return webFileBeans
    }

    private suspend fun processFiles(webFileBeans: ArrayList<WebFileBean>) = runBlocking {
        // Empty unless mFilterMedia is set; only these beans go to the thumbnail cache.
        val filteredFiles = webFileBeans.filter{ webFileBean ->
                mFilterMedia && (webFileBean.mLocalType == 64 || webFileBean.mLocalType == 4 || webFileBean.mLocalType == 16)
        }
        val otherFileNames = webFileBeans.filter{ webFileBean ->
            webFileBean.mFileType == "files"
        }
        // One IO task per "files" bean, each limited to ten seconds; on timeout the block yields
        // null and mFolderItem keeps its previous value.
        val folderTasks = otherFileNames.map { webFileBean ->
            AppDispatchers.appScope().async(Dispatchers.IO) {
                val instance = withTimeoutOrNull(1000L * 10){
                    val isEmpty = FolderChecker.hasFolderItems(webFileBean.mFilePath, false)
                    // Stores the result of hasFolderItems for this bean's recycle path.
                    webFileBean.mFolderItem = isEmpty
                    true
                }
                FileManagerLog.debugWithTag(
                    TAG,
                    "${webFileBean.mFileFormat} get Files mFolderItem $instance"
                )
            }
        }
        val imageTasks = async(Dispatchers.IO) {
            BribeZaCacheManager.storeWebThumbnails(filteredFiles)
        }
        (folderTasks + imageTasks).awaitAll()
    }

    companion object {
        private const val TAG = "RecycleBinScanner"
    }
}
