/*
 * Loads document entries through a loader and hands one page of them to the result listener as a
 * PageResult. getScanResult only starts the loader and returns null. The list arrives later in
 * ApkLoadCallback.onLoadComplete, which passes it through paginate and then toWebFileBeans before
 * calling onScanFinished. paginate writes total and may rewrite pageNo and pageSize, and
 * deliverPage reads those fields afterwards, so the page number reported is the clamped one.
 */
package com.oplus.fileservice.filelist.scanner

import android.annotation.SuppressLint
import android.text.TextUtils
import album2.PageResult
import app.filelist.ContentLoader
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.controller.LoaderCallbacks
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.WhiteListUtils
import com.oplus.fileservice.bean.WebFileBean
import com.oplus.fileservice.filelist.loader.WebDocumentLoader
import com.oplus.filemanager.category.document.DocumentExtensionTypeApi
import dateutil.DateFormatter
import org.apache.commons.io.FilenameUtils
import fileinfo.ApkFileInfo
import bribeza.FileTypeResolver
import java.util.ArrayList
import java.util.Locale

@SuppressLint("LogUsage")
class ApkFilesScanner2(private var pageNo: Int, private var pageSize: Int, private var sortOrder: Int) :
    BaseUriScanner() {

    private val APK_LOADER_ID = -1943753821

    private val loaderController = LoaderController()

    /**
     * Item count of the last loaded list, set by paginate and reported in the PageResult.
     */
    private var total = 1

    override fun getScanResult(): PageResult? {
        // Page index 0 makes the loader receive the first category entry, which is the localized
        // total string.
        loaderController.initLoader(APK_LOADER_ID, ApkLoadCallback(0))
        return null
    }

    /**
     * A null input gives an empty list and a null id becomes 0; the extension taken from the name
     * also chooses the file type.
     */
    private fun toWebFileBeans(bribeZaFiles: List<ApkFileInfo>?): ArrayList<WebFileBean> {
        val list = ArrayList<WebFileBean>()
        if (bribeZaFiles != null) {
            for (fileInfo in bribeZaFiles) {
                val fileBean = WebFileBean().apply {
                    mFileName = FilenameUtils.getBaseName(fileInfo.fileName)
                    mFilePath = fileInfo.filePath
                    mFileId = fileInfo.id ?: 0
                    mFileSize = fileInfo.size
                    mFileFormat = FilenameUtils.getExtension(fileInfo.fileName)
                    mFileType = FileTypeResolver.getFileType(mFileFormat)
                    mLastModifyDate = DateFormatter.format(fileInfo.dateModified)
                    mDateModified = fileInfo.dateModified
                }
                list.add(fileBean)
            }
        }
        return list
    }

    // Clamps the page number to the available pages and returns that page's slice.
    private fun paginate(result: List<ApkFileInfo>?): List<ApkFileInfo>? {
        total = result?.size ?: 0
        // A non-positive page size falls back to 50, which also keeps the division below from
        // dividing by zero.
        if (pageSize < 1) {
            pageSize = 50
            FileManagerLog.debugWithTag(
                "ApkFilesScanner",
                "Service modify mPageSize " + 50
            )
        }
        // Ceiling division: 120 items at size 50 give 2 full pages plus a remainder, so pageTotal
        // is 3.
        var pageTotal = total / pageSize
        if (total % pageSize > 0) {
            pageTotal++
        }
        if (pageNo > pageTotal) {
            FileManagerLog.debugWithTag(
                "FileSelectPathService",
                "mPageNo > pageTotal is true, mPageNo = $pageNo"
            )
            pageNo = pageTotal
        }
        // With an empty list pageTotal is 0, so pageNo is clamped to 0 above and raised back to 1
        // here.
        if (pageNo < 1) {
            pageNo = 1
        }
        // For pageNo 3, size 50 and total 120 the range is 100 until 120, so subList(100, 120)
        // returns the last 20 items; an empty list gives 0 until 0 and an empty sublist.
        val range = (pageNo - 1) * pageSize until
                if (pageSize * pageNo > total) total else pageSize * pageNo
        return result?.subList(range.first, range.last + 1)
    }

    private inner class ApkLoadCallback(private var pageIndex: Int) : LoaderCallbacks {
        override fun onCreateLoader(): ContentLoader {
            val categoryIds: MutableList<String> = ArrayList()
            // Labels are the total string followed by each whitelisted format upper-cased; an
            // entry with no dot such as pdf shows as PDF.
            val documentFormats = WhiteListUtils.getDocumentFormats() as ArrayList<String>
            categoryIds.add(
                MyApplication.getContext().getResources().getString(StringRes.total)
            )

            if (documentFormats != null && documentFormats.size > 0) {
                for (file in documentFormats) {
                    val extension = FilenameUtils.getExtension(file)
                    val showValue =
                        if (TextUtils.isEmpty(extension)) file.uppercase(Locale.getDefault()) else extension.uppercase(
                            Locale.getDefault()
                        )
                    categoryIds.add(showValue)
                }
            }

            val loader = WebDocumentLoader(
                MyApplication.getAppContext(),
                UriHelper.getMediaUri(3),
                DocumentExtensionTypeApi.getDocumentCountSqlQuery(MyApplication.getAppContext()),
                pageIndex,
                categoryIds.get(pageIndex),
                WhiteListUtils.getDocumentFormats() as ArrayList<String>
            )
            loader.setSortType(sortOrder)
            return loader
        }

        private fun deliverPage(result: List<ApkFileInfo>?) {
            // paginate must run before PageResult is built because it updates pageNo and total.
            val paginate = paginate(result)
            val fileBeans = toWebFileBeans(paginate)
            val pageResult = PageResult(pageNo, total, fileBeans)
            getResultListener()?.onScanFinished(pageResult)
        }

        override fun onLoadComplete(result: Any?) {
            // Unchecked cast; a null result makes paginate return null and yields an empty page
            // with total 0.
            deliverPage(result as List<ApkFileInfo>?)
        }

    }
}
