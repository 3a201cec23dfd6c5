/*
 * Loads audio category entries through a sortable loader, slices one page out of the result and
 * reports it to the scanner's result listener as web file beans. getScanResult only starts the
 * loader and returns null. onLoadComplete unwraps the loader's result list, paginate records the
 * total and clamps the page values, and toFileBeans maps the slice. A coroutine on the IO
 * dispatcher may then store thumbnails before sending a PageResult.
 */
package com.oplus.fileservice.filelist.scanner

import album2.PageResult
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.category.audiovideo.ui.CategoryAudioLoader
import com.oplus.fileservice.bean.WebFileBean
import app.filelist.ContentLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.filelist.PathLoadResult
import org.apache.commons.io.FilenameUtils
import fileinfo.VideoInfo
import bribeza.BribeZaCacheManager
import bribeza.FileTypeResolver
import dateutil.DateFormatter
import dispatcher.AppDispatchers

internal class AudioFilesScanner(
    private var pageNo: Int,
    private var pageSize: Int,
    private var sortType: Int,
    private val categoryType: Int,
    private var cacheEnabled: Boolean,
) : BaseUriScanner() {

    private val loaderManager = LoaderController()
    /**
     * Overwritten by paginate with the real item count before any result is reported.
     */
    private var total: Int = 1

    override fun getScanResult(): PageResult? {
        loaderManager.initLoader(
            LOADER_AUDIO_REQUESTER_ID,
            LoaderCallback()
        )
        return null
    }

    private inner class LoaderCallback : LoaderCallbacks {
        override fun onCreateLoader(): ContentLoader {
            LogUtils.debugWithTag(TAG, "mCategoryType =$categoryType")
            // Both the media URI and the loader's category come from categoryType, and the current
            // sortType is applied to the loader as it is created.
            return CategoryAudioLoader(
                MyApplication.getAppContext(),
                UriHelper.getMediaUri(categoryType),
                null,
                categoryType,
                true
            ).apply {
                changeSortType(sortType)
            }
        }

        override fun onLoadComplete(loader: Any?) {
            // A null PathLoadResult or a null result list becomes a null page, which toFileBeans
            // turns into an empty list.
            val data = loader as PathLoadResult?
            val newData: List<VideoInfo>? = paginate(data?.resultList as List<VideoInfo>?)
            val fileBeans = toFileBeans(newData)
            AppDispatchers.appScope().launch(Dispatchers.IO) {
                // Thumbnails are stored only when caching is on and categoryType equals 4; every
                // other case just reports the page.
                if (cacheEnabled && categoryType == 4) {
                    BribeZaCacheManager.storeWebThumbnails(fileBeans)
                }
                LogUtils.debugWithTag(
                    TAG,
                    "mScannerCallback , mPageNo =$pageNo, mTotal =$total"
                )
                getResultListener()?.onScanFinished(PageResult(pageNo, total, fileBeans))
            }
        }
    }

    fun paginate(newData: List<VideoInfo>?): List<VideoInfo>? {
        //该处进行非空判断和默认值处理
        total = newData?.size ?: 0

        // Same clamping as the APK scanner: a non-positive size becomes 50, and 75 items at 50 per
        // page gives pageTotal 2.
        if (pageSize < 1) {
            pageSize = 50
            LogUtils.debugWithTag(TAG, "Service modify mPageSize $pageSize")
        }
        var pageTotal = total / pageSize
        if (total % pageSize > 0) {
            pageTotal++
        }
        // An out-of-range pageNo is pulled back to the last page, or to 1 when the list is empty,
        // so the slice indices never exceed the list size.
        if (pageNo > pageTotal) {
            LogUtils.debugWithTag("FileSelectPathService", "mPageNo > pageTotal is true, mPageNo = $pageNo")
            pageNo = pageTotal
        }
        if (pageNo < 1) {
            pageNo = 1
        }
        val fromIndex = (pageNo - 1) * pageSize
        // Page 2 of 75 items spans indices 50 until 75. Capping toIndex at total keeps a short
        // last page from overrunning the list.
        val toIndex = if ((pageNo * pageSize) <= total) (pageNo * pageSize) else total
        val subList: List<VideoInfo>? = newData?.subList(fromIndex, toIndex)
        return subList
    }

    /**
     * Maps each entry field by field. The extension comes from the file name and decides the
     * resolved file type.
     */
    fun toFileBeans(newData: List<VideoInfo>?): ArrayList<WebFileBean> {
        val fileBeans = ArrayList<WebFileBean>()
        newData?.forEach { fileInfo ->
            val fileBean = WebFileBean().apply {
                mFileName = FilenameUtils.getBaseName(fileInfo.fileName)
                mFilePath = fileInfo.filePath
                mFileId = fileInfo.id
                mFileSize = fileInfo.size
                mFileFormat = FilenameUtils.getExtension(fileInfo.fileName)
                mFileType = FileTypeResolver.resolveFileType(mFileFormat)
                mLastModifyDate = DateFormatter.format(fileInfo.dateModified)
                mDateModified = fileInfo.dateModified
                mLocalType = fileInfo.localType
            }
            fileBeans.add(fileBean)
        }
        return fileBeans
    }

    companion object {
        private const val LOADER_AUDIO_REQUESTER_ID: Int = -185889187
        private const val TAG = "AudioFilesScanner"
    }
}
