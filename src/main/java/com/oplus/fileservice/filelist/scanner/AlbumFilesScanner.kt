/*
 * Loads one page of images from the media store in a chosen sort order and reports it to the scan
 * listener as WebFileBean rows. getScanResult builds the order clause, queries MediaStoreCompat
 * and passes the AlbumPage to handleQueryResult. handleQueryResult converts each item, then on a
 * background coroutine stores thumbnails if needRefresh is set before calling onScanFinished.
 * Since the page only arrives through the listener, getScanResult returns null.
 */
package com.oplus.fileservice.filelist.scanner

import album2.PageResult
import android.provider.MediaStore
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

class AlbumFilesScanner(
    private var pageNo: Int,
    private var pageSize: Int,
    private var sortType: Int,
    private val needRefresh: Boolean
) : BaseUriScanner() {

    private var total = 0

    companion object {
        private const val TAG = "AlbumFilesScanner"
    }


    /**
     * Maps a sort code to an ORDER BY clause, and each ordering ends with the latest modified
     * first to break ties. Codes other than 0, 7, 2 and 9 give null, which is passed unchanged to
     * the query.
     */
    fun getSortOrder(sortType: Int): String? {
        return when (sortType) {
            0 -> "${MediaStore.Images.Media.DISPLAY_NAME} ASC, ${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            7 -> "${MediaStore.Images.Media.SIZE} DESC, ${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            2 -> "${MediaStore.Images.Media.MIME_TYPE} ASC, ${MediaStore.Images.Media.DISPLAY_NAME} ASC, ${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            9 -> "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            else -> null
        }
    }

    /**
     * The display name is split with FilenameUtils, so "a.b.jpg" gives the name "a.b" and the
     * format "jpg", and the format then decides mFileType. dateModified is multiplied by 1000 for
     * both date fields, so 1600 becomes 1600000.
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

    fun handleQueryResult(page: AlbumPage) {
        val responseData: List<MediaItem> = page.items
        // pageNo and total are overwritten from the returned page, so the listener reports the
        // query's values rather than the requested ones.
        total = page.total
        pageNo = page.pageNo
        val result = arrayListOf<WebFileBean>()
        LogUtils.debugWithTag(
            TAG,
            "transformImageFileToWebFile -> resultList Size = ${responseData.size}"
        )

        responseData.forEach { mediaItem ->
            result.add(toWebFileBean(mediaItem))
        }

        AppDispatchers.appScope().launch(Dispatchers.Default) {
            // When needRefresh is set, thumbnails are stored before onScanFinished fires, so the
            // listener sees the page only after that cache write.
            if (needRefresh) {
                BribeZaCacheManager.storeWebThumbnails(result)
            }
            LogUtils.debugWithTag(
                TAG,
                "mScannerCallback , mPageNo =" + pageNo + ", mTotal =" + total + "  result.size =" + responseData.size
            )
            getResultListener()?.onScanFinished(PageResult(pageNo, total, result))
        }

    }

    override fun getScanResult(): PageResult? {
        val sortOrder = getSortOrder(sortType)
        LogUtils.debugWithTag(TAG, "scannerFiles -> sortOrder = $sortOrder")
        val responseAlbumPage = MediaStoreCompat.queryImages(pageNo, pageSize, sortOrder)

        handleQueryResult(responseAlbumPage)
        return null
    }
}
