/*
 * Turns compressed-file records delivered by a loader into one page of web file beans.
 * getScanResult only starts the loader and returns null. The page arrives later, when
 * LoaderCallback gets the data, runs paginate and hands a PageResult to the result listener.
 * paginate clamps pageNo and pageSize and stores total before that PageResult is built.
 */
package com.oplus.fileservice.filelist.scanner

import album2.PageResult
import app.filelist.ContentLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.LogUtils
import com.oplus.fileservice.bean.WebFileBean
import com.oplus.fileservice.filelist.loader.WebCategoryCompressLoader
import fileinfo.ApkFileInfo
import org.apache.commons.io.FilenameUtils
import dateutil.DateFormatter
import bribeza.FileTypeResolver

class CompressFileScanner: BaseUriScanner {
    var pageNo: Int
        private set
    private var pageSize: Int
    private var sortType: Int
    private var total = 1
    private val controller = LoaderController()

    constructor(mPageNo: Int, mPageSize: Int, mSortType: Int) {
        this.pageNo = mPageNo
        this.pageSize = mPageSize
        sortType = mSortType
    }

    override fun getScanResult(): PageResult? {
        // Starting the loader with this id and the "all" type is the only work done here; the null
        // return means the result comes only through onScanFinished.
        controller.initLoader(
            391751680,
            LoaderCallback("all")
        )
        return null
    }

    fun paginate(list: List<ApkFileInfo>?): ArrayList<WebFileBean> {
        // A null list counts as zero items, which leads to pageNo 1 and an empty page.
        total = list?.size?: 0
        if (pageSize < 1) {
            pageSize = 50
            LogUtils.debugWithTag("CompressFileScanner", "Service modify mPageSize $pageSize")
        }
        var pageTotal = total / pageSize
        if (total % pageSize > 0) {
            pageTotal++
        }
        if (pageNo > pageTotal) {
            LogUtils.debugWithTag(
                "FileSelectPathService",
                "mPageNo > pageTotal is true, mPageNo = $pageNo"
            )
            pageNo = pageTotal
        }
        if (pageNo < 1) {
            pageNo = 1
        }

        val from: Int
        val to: Int
        from = (pageNo - 1) * pageSize
        // Here a pageSize of 1000 gets no special case, unlike the path scanner; the end is still
        // cut at total.
        to = if (pageNo * pageSize > total) {
            total
        } else {
            pageNo * pageSize
        }
        val result = list?.subList(from, to)
        val listCategory = ArrayList<WebFileBean>()
        if (result != null) {
            for (item in result) {
                val webFileBean = WebFileBean()
                // Name and format are split from fileName, e.g. report.zip gives name report and
                // format zip, and the file type is resolved from that extension.
                webFileBean.mFileName = FilenameUtils.getBaseName(item.fileName)
                webFileBean.mFilePath = item.filePath
                // A null id becomes 0.
                webFileBean.mFileId = item.id?: 0
                webFileBean.mFileSize = item.fileSize
                webFileBean.mFileFormat = FilenameUtils.getExtension(item.fileName)
                webFileBean.mFileType = FileTypeResolver.resolve(webFileBean.mFileFormat)
                webFileBean.mLastModifyDate = DateFormatter.format(item.dateModified)
                webFileBean.mDateModified = item.dateModified
                listCategory.add(webFileBean)
            }
        }
        return listCategory
    }

    inner class LoaderCallback(private val compressType: String) : LoaderCallbacks {
        override fun onCreateLoader(): ContentLoader {
            val loader = WebCategoryCompressLoader(MyApplication.getContext(), compressType)
            // The constructor's sortType sets the loader's order, so paginate slices data that is
            // already sorted.
            loader.setSortType(sortType)
            return loader
        }

        override fun onLoadComplete(data: Any?) {
            onResult(data as List<ApkFileInfo>?)
        }

        fun onResult(list: List<ApkFileInfo>?) {
            val listFileResult = paginate(list)
            // pageNo and total are read after paginate, so the listener receives the clamped page
            // number and the full item count.
            getResultListener()?.onScanFinished(PageResult(pageNo, total, listFileResult))
        }
    }

    companion object {

    }
}
