/*
 * Loads recent files grouped by RecentFileGroup, flattens them, cuts out one page and delivers it
 * to the result listener as WebFileBeans. getScanResult starts recentHelper and returns null, and
 * RecentScanCallback receives the outcome. On success it runs extractEntities, paginate and
 * toWebFileBeans, then passes the page to thumbnail caching on the IO dispatcher before calling
 * onScanFinished. paginate updates total, pageNo and pageSize, resultList holds the last delivered
 * page, and cancel destroys the helper.
 */
package com.oplus.fileservice.filelist.scanner

import android.annotation.SuppressLint
import album2.PageResult
import dispatcher.AppDispatchers
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.fileservice.bean.WebFileBean
import com.oplus.filemanager.recent.task.RecentLoadCallback
import com.oplus.filemanager.recent.utils.RecentFileObserver
import dateutil.DateFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.commons.io.FilenameUtils
import app.filelist.FileItem
import model.RecentFileGroup
import bribeza.FileTypeResolver
import bribeza.BribeZaCacheManager
import java.util.ArrayList

@SuppressLint("LogUsage")
class RecentFileScanner(private var pageNo: Int, private var pageSize: Int, private var filterEnabled: Boolean) :
    BaseUriScanner() {

    private val log_key = "RecentFileScanner"

    private val recentHelper =
        RecentFileObserver()

    /**
     * A null load result reports this list as it stands, which is empty unless an earlier load
     * filled it.
     */
    private var resultList: ArrayList<WebFileBean> = ArrayList()

    private var total: Int = 0

    override fun getScanResult(): PageResult? {
        // Completion arrives through RecentScanCallback, so callers get the page from the listener
        // and not from the return value.
        recentHelper.loadRecentData(1, null, RecentScanCallback())
        return null
    }

    override fun cancel() {
        recentHelper.destroy()
    }

    /**
     * Keeps group order and drops null file entries; the cast assumes that no group in data is
     * null.
     */
    private fun extractEntities(data: MutableList<RecentFileGroup?>): MutableList<FileItem> {
        val fileList: MutableList<FileItem> = ArrayList()
        val iterator: Iterator<*> = data.iterator()

        while (iterator.hasNext()) {
            val entity = iterator.next() as RecentFileGroup
            val fileEntities = entity.files
            for (e in fileEntities) {
                if (e != null) {
                    fileList.add(e)
                }
            }
        }
        return fileList
    }

    // Clamps the page number to the available pages and returns that page's slice.
    private fun paginate(result: MutableList<FileItem>): List<FileItem> {
        total = result.size
        // A non-positive page size falls back to 50, so the division below cannot divide by zero.
        if (pageSize < 1) {
            pageSize = 50
            FileManagerLog.debugWithTag(log_key, "Service modify mPageSize " + 50)
        }
        // Ceiling division: 101 items at size 50 give pageTotal 3.
        var pageTotal = total / pageSize
        if (total % pageSize > 0) {
            pageTotal++
        }
        if (pageNo > pageTotal) {
            FileManagerLog.debugWithTag("FileSelectPathService", "mPageNo > pageTotal is true, mPageNo = $pageNo")
            pageNo = pageTotal
        }
        // An empty list yields pageTotal 0, so pageNo drops to 0 above and is raised back to 1
        // here.
        if (pageNo < 1) {
            pageNo = 1
        }
        // For pageNo 3, size 50 and total 101 the range is 100 until 101, so subList(100, 101)
        // returns the single last item; an empty list gives subList(0, 0).
        val range = (pageNo - 1) * pageSize until if (pageSize * pageNo > total) total else pageSize * pageNo
        return result.subList(range.first, range.last + 1)
    }

    /**
     * dateModified is multiplied by 1000 for both the formatted and the stored date, while the APK
     * scanner uses its value as is.
     */
    private fun toWebFileBeans(recents: List<FileItem>): ArrayList<WebFileBean> {
        val list = ArrayList<WebFileBean>()
        for (recentInfo in recents) {
            val fileBean = WebFileBean().apply {
                mFileName = FilenameUtils.getBaseName(recentInfo.fileName)
                mFilePath = recentInfo.filePath
                mFileSize = recentInfo.size
                mFileFormat = ApkFileUtils.getFileExtension(recentInfo.fileName)
                mFileType = FileTypeResolver.getFileType(mFileFormat)
                mLastModifyDate = DateFormatter.format(recentInfo.dateModified * 1000)
                mDateModified = recentInfo.dateModified * 1000
                mLocalType = recentInfo.localType
            }
            list.add(fileBean)
        }
        FileManagerLog.debugWithTag(log_key, "transformRecentFileEntityToWebFileBean finish()")
        return list
    }

    private inner class RecentScanCallback : RecentLoadCallback {

        override fun loadSucc(code: Int, fileList: MutableList<RecentFileGroup?>?) {
            if (fileList == null) {
                // A null list resets the paging values and reports the current resultList
                // unchanged.
                total = 0
                pageNo = 1
                getResultListener()?.onScanFinished(PageResult(pageNo, total, resultList))
            } else {
                val fileItems = extractEntities(fileList)
                val paginateResult = paginate(fileItems)
                val beans = toWebFileBeans(paginateResult)
                resultList = beans
                // Caching and delivery run on the IO dispatcher in the application scope, so
                // onScanFinished is called from a background thread after storeWebThumbnails
                // returns.
                AppDispatchers.appScope().launch(Dispatchers.IO) {
                    val webFileBeans = ArrayList<WebFileBean>()
                    for (webFileBean in resultList) {
                        // Beans whose localType is 64, 4 or 16 are collected only when
                        // filterEnabled is set; otherwise the cache receives an empty list. The
                        // full page is delivered either way.
                        if (filterEnabled) {
                            if (webFileBean.mLocalType == 64 || webFileBean.mLocalType == 4 ||
                                webFileBean.mLocalType == 16
                            ) {
                                webFileBeans.add(webFileBean)
                            }
                        }
                    }
                    BribeZaCacheManager.storeWebThumbnails(webFileBeans)
                    getResultListener()?.onScanFinished(PageResult(pageNo, total, resultList))
                }

            }
        }

        /**
         * Failed and invalid loads both report a null result through onResult instead of
         * onScanFinished.
         */
        override fun loadFail(code: Int, msg: Any?) {
            getResultListener()?.onResult(null)
        }

        override fun loadInvalid() {
            getResultListener()?.onResult(null)
        }

    }

}
