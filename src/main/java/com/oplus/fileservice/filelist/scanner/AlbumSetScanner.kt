/*
 * Builds one page of album-set entries from MediaStoreCompat.getAlbumList and reports it through
 * the scan listener. getScanResult slices the full list with paginate, which also clamps pageNo
 * and sets total. Each FileInfo is then mapped to a WebAlbumSetBean. A background coroutine fills
 * in counts, and thumbnails when needed, through decorate before it calls onScanFinished.
 * getScanResult itself returns null.
 */
package com.oplus.fileservice.filelist.scanner

import album2.PageResult
import album2.WebAlbumSetBean
import appcore.AlbumStrings
import dispatcher.AppDispatchers
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.LogUtils
import app.compat.MediaStoreCompat
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import bribeza.BribeZaCacheManager

class AlbumSetScanner(
    pageNo: Int,
    private var pageSize: Int,
    private var needRefresh: Boolean
) : BaseUriScanner() {

    var pageNo = pageNo
        private set

    private var total = 0

    companion object {
        private const val TAG = "AlbumSetScanner"
    }

    /**
     * mimeType is used as the album key, extension as the bucket id and fileType as the type. The
     * album whose key equals the card-case path string instead gets a localized name and the fixed
     * type 1536.
     */
    fun toWebAlbumSet(albumItem: FileInfo): WebAlbumSetBean {
        return WebAlbumSetBean().apply {
            key = albumItem.mimeType

            if (albumItem.mimeType == MyApplication.context.getString(AlbumStrings.album_set_card_case_path)) {
                bucketName = MyApplication.context.resources.getString(
                    StringRes.card_case
                )
                type = 1536
            } else {
                bucketName = albumItem.name
                type = albumItem.fileType
            }
            coverPath = albumItem.path
            setBucketId(albumItem.extension)
            dataModified = albumItem.dateModified
        }

    }

    /**
     * Starts one async job per album, which sets its count from getRowIdByPath on the key. One
     * more job stores album thumbnails when needRefresh is set, and all jobs are awaited.
     * runBlocking holds the calling thread until every job finishes.
     */
    suspend fun decorate(list: ArrayList<WebAlbumSetBean>, dispatcher: CoroutineContext = Dispatchers.Default) = runBlocking {
        (list.map {
            async(dispatcher) {
                it.count = MediaStoreCompat.getRowIdByPath(it.key).toLong()
                LogUtils.debugWithTag(
                    TAG,
                    "pageData -> ${it.count} ; ${it.mThumbnailData == null}"
                )
            }
        } + async(dispatcher) {
            if (needRefresh) {
                BribeZaCacheManager.setAlbumSetThumbnails(list)
            }
        }).awaitAll()
    }

    fun paginate(list: List<FileInfo>?): List<FileInfo>? {
        total = list?.size ?: 0
        // A page size below 1 falls back to 50, which also keeps the division and remainder below
        // from dividing by zero.
        if (pageSize < 1) {
            pageSize = 50
            LogUtils.debugWithTag(TAG, "Service modify mPageSize " + 50)
        }
        val mTotal = total
        val mPageSize = pageSize
        // The page count rounds up: 120 items at 50 per page gives 2 with a remainder of 20, so 3
        // pages.
        var pageTotal = mTotal / mPageSize
        if (mTotal % mPageSize > 0) {
            pageTotal++
        }
        // Keep the requested page inside 1..pageTotal
        if (pageNo > pageTotal) {
            LogUtils.debugWithTag(
                "FileSelectPathService",
                "mPageNo > pageTotal is true, mPageNo = $pageNo"
            )
            pageNo = pageTotal
        }
        // An empty list gives pageTotal 0, so pageNo drops to 0 above and is raised back to 1
        // here.
        if (pageNo < 1) {
            pageNo = 1
        }
        // The end index is capped at total, so page 3 of 120 items returns indices 100 to 120. An
        // empty list gives subList(0, 0), which is empty.
        return list?.subList(
            pageSize * (pageNo - 1),
            if (pageSize * (pageNo) <= total) pageSize * (pageNo) else total
        )
    }

    override fun getScanResult(): PageResult? {
        val pageData = paginate(MediaStoreCompat.getAlbumList())
        val result = arrayListOf<WebAlbumSetBean>()
        pageData?.forEach {
            val webAlbumSetBean = toWebAlbumSet(it)
            LogUtils.debugWithTag(TAG, "pageData -> webAlbumSetBean = $webAlbumSetBean")
            result.add(webAlbumSetBean)
        }

        AppDispatchers.appScope().launch(Dispatchers.Default) {
            val start = System.currentTimeMillis()
            decorate(result)
            LogUtils.debugWithTag(TAG, "decorateResult const time = ${System.currentTimeMillis() - start}")
            getResultListener()?.onScanFinished(PageResult(pageNo, total, result, true))
        }
        return null
    }
}
