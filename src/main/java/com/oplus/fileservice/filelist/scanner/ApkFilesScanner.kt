/*
 * Loads APK entries from a media query, cuts one page out of them and hands that page to the
 * scanner's result listener as web file beans. getScanResult only starts the loader. When loading
 * completes, toPageBeans records the total, clamps pageSize and pageNo and maps the slice. A
 * coroutine on the IO dispatcher then optionally stores thumbnails and reports a PageResult
 * carrying the clamped page number.
 */
package com.oplus.fileservice.filelist.scanner

import app.compat.MediaStoreCompat
import album2.PageResult
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.LogUtils
import com.oplus.fileservice.bean.WebFileBean
import com.oplus.fileservice.filelist.loader.WebApkLoader
import app.filelist.ContentLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.io.FilenameUtils
import fileinfo.ApkFileInfo
import bribeza.BribeZaCacheManager
import bribeza.FileTypeResolver
import dateutil.DateFormatter
import dispatcher.AppDispatchers

internal class ApkFilesScanner(
    var pageNo: Int,
    private var pageSize: Int,
    private val categoryType: Int,
    private var cacheEnabled: Boolean,
) : BaseUriScanner() {

    private val loaderManager = LoaderController()
    /**
     * Count of all loaded items before paging, set in toPageBeans and reported with the page.
     */
    private var total: Int = 0

    /**
     * Returns null because the page is delivered to the result listener from onLoadComplete
     * instead of from this call.
     */
    override fun getScanResult(): PageResult? {
        loaderManager.initLoader(
            LOADER_APK_REQUESTER_ID,
            LoaderCallback(categoryType, false)
        )
        return null
    }

    /**
     * getScanResult always creates this callback with refresh false, and the flag is passed
     * straight into the loader.
     */
    private inner class LoaderCallback(private val categoryType: Int, private val refresh: Boolean) : LoaderCallbacks {

        override fun onCreateLoader(): ContentLoader {
            return WebApkLoader(
                MyApplication.getAppContext(),
                UriHelper.getMediaUri(16),
                MediaStoreCompat.getMediaCountSql(16),
                categoryType,
                refresh,
            )
        }

        override fun onLoadComplete(loader: Any?) {
            @Suppress("UNCHECKED_CAST")
            val newData = loader as List<ApkFileInfo>?
            val fileBeans = toPageBeans(newData)
            // Bean conversion runs on the calling thread, while thumbnail storage and listener
            // notification run on the IO dispatcher in the application scope.
            AppDispatchers.appScope().launch(Dispatchers.IO) {
                if (cacheEnabled) {
                    BribeZaCacheManager.storeWebThumbnails(fileBeans)
                }
                LogUtils.debugWithTag(
                    TAG,
                    "mScannerCallback , mPageNo =" + pageNo + ", mTotal =" + total
                )
                getResultListener()?.onScanFinished(PageResult(pageNo, total, fileBeans))
            }
        }
    }

    fun toPageBeans(newData: List<ApkFileInfo>?): java.util.ArrayList<WebFileBean> {
        //该处进行非空判断和默认值处理
        total = newData?.size ?: 0
        // A page size of zero or less cannot split the list, so it falls back to 50, and the new
        // value stays for later calls.
        if (pageSize < 1) {
            pageSize = 50
            LogUtils.debugWithTag(TAG, "Service modify mPageSize $pageSize")
        }
        // Ceiling division: 120 items at 50 per page gives 2 full pages plus a remainder of 20, so
        // pageTotal is 3.
        var pageTotal = (total / pageSize)
        if (total % pageSize > 0) {
            pageTotal++
        }
        // With the numbers above, a request for page 5 becomes page 3. With no items pageTotal is
        // 0, and the next check lifts pageNo to 1.
        if (pageNo > pageTotal) {
            LogUtils.debugWithTag("FileSelectPathService", "mPageNo > pageTotal is true, mPageNo = $pageNo")
            pageNo = pageTotal
        }
        if (pageNo < 1) {
            pageNo = 1
        }
        // Page 3 of 120 items spans indices 100 until 120, so it holds only the 20 leftover items.
        // An empty or null list gives 0 until 0.
        val fromIndex = (pageNo - 1) * pageSize
        val toIndex = if ((pageNo * pageSize) <= total) (pageNo * pageSize) else total
        val subList = newData?.subList(fromIndex, toIndex)
        val mFileBeans = ArrayList<WebFileBean>()
        subList?.forEach { fileInfo ->
            val fileBean = WebFileBean().apply {
                mFileName = FilenameUtils.getBaseName(fileInfo.fileName)
                mFilePath = fileInfo.filePath
                mFileId = fileInfo.id ?: 0
                mFileSize = fileInfo.size
                mFileFormat = ApkFileUtils.getFileExtension(fileInfo.fileName)
                mFileType = FileTypeResolver.resolveFileType(mFileFormat)
                mLastModifyDate = DateFormatter.format(fileInfo.dateModified)
                mDateModified = fileInfo.dateModified
                mLocalType = fileInfo.localType
            }
            mFileBeans.add(fileBean)
        }
        return mFileBeans
    }

    companion object {
        private const val LOADER_APK_REQUESTER_ID: Int = -1943753821
        private const val TAG = "ApkFilesScanner"
    }
}
