/*
 * Loads one page of images from the single bucket named by bucketKey and reports it as WebFileBean
 * rows through the scan listener. getScanResult calls MediaStoreCompat.queryRelation, and a null
 * page ends the scan with no callback. handleQueryResult converts the items, keeps at most
 * pageSize of them for the reply and sets the rest aside for thumbnail caching only. It does this
 * work on a background coroutine after the listener call.
 */
package com.oplus.fileservice.filelist.scanner

import album2.PageResult
import dispatcher.AppDispatchers
import com.velvatra.common.utils.LogUtils
import com.oplus.fileservice.bean.WebFileBean
import app.compat.MediaStoreCompat
import dateutil.DateFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import media.AlbumPage
import media.MediaItem
import org.apache.commons.io.FilenameUtils
import bribeza.FileTypeResolver
import bribeza.BribeZaCacheManager

class AlbumScanner(
    private val bucketKey: String,
    pageNo: Int,
    private var pageSize: Int,
    private var needRefresh: Boolean
) : BaseUriScanner() {

    /**
     * Other code can read this, but it is replaced by the page number from the query once a page
     * is handled.
     */
    var pageNo = pageNo
        private set

    private var total = 0

    companion object {
        private const val TAG = "AlbumScanner"
    }

    /**
     * Uses the same conversion as the flat image scanner: base name and extension come from the
     * display name, the type from the extension, and both dates are scaled by 1000.
     */
    fun toWebFileBean(imageFileWrapper: MediaItem): WebFileBean {
        return WebFileBean().apply {
            mFileName = FilenameUtils.getBaseName(imageFileWrapper.name)
            mFilePath = imageFileWrapper.path
            mFileId = imageFileWrapper.id
            mFileSize = imageFileWrapper.size
            mFileFormat = FilenameUtils.getExtension(imageFileWrapper.name)
            mFileType = FileTypeResolver.resolve(mFileFormat)
            mLastModifyDate =
                DateFormatter.format(imageFileWrapper.dateModified * 1000)
            mDateModified = imageFileWrapper.dateModified * 1000
            mLocalType = imageFileWrapper.localType
        }
    }

    private fun handleQueryResult(page: AlbumPage) {
        val responseData: List<MediaItem> = page.items
        total = page.total
        pageNo = page.pageNo
        val result = arrayListOf<WebFileBean>()
        val unCacheData = arrayListOf<WebFileBean>()
        LogUtils.debugWithTag(
            TAG,
            "transformImageFileToWebFile -> resultList Size = ${responseData.size}"
        )
        responseData.forEach { mediaItem ->
            LogUtils.debugWithTag(TAG, "handleQueryResult -> imageFileWrapper = $mediaItem")

            val webFileBean = toWebFileBean(mediaItem)

            // Items beyond the page size are only stored as thumbnails, not returned
            if (result.size < pageSize) {
                result.add(webFileBean)
            } else {
                // With pageSize 20 and 25 returned items, items 21 to 25 land here and are never
                // sent to the listener.
                unCacheData.add(webFileBean)
            }
        }

        AppDispatchers.appScope().launch(Dispatchers.Default) {
            if (needRefresh) {
                BribeZaCacheManager.storeWebThumbnails(result)
            }
            LogUtils.debugWithTag(
                TAG,
                "mScannerCallback , mPageNo =" + pageNo + ", mTotal =" + total + "  result.size =" + responseData.size
            )
            getResultListener()?.onScanFinished(PageResult(pageNo, total, result))
            // Surplus items are cached only after the listener has been called, whatever
            // needRefresh is, so they do not delay the reply.
            BribeZaCacheManager.storeWebThumbnails(unCacheData)
        }

    }

    override fun getScanResult(): PageResult? {
        LogUtils.debugWithTag(TAG, "scannerFiles -> bucketKey = $bucketKey")
        val responseAlbumPage = MediaStoreCompat.queryRelation(bucketKey, pageNo, pageSize, 2)

        responseAlbumPage?.let { handleQueryResult(it) }
        return null
    }
}
