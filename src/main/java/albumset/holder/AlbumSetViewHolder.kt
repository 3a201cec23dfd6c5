/*
 * Turns album-set FileInfo entries into FileItem2 beans and fills a row's count text off the main
 * thread. bindDetail tags the TextView with the key and runs the lookup through the ThreadManager.
 * It then posts the result back and writes it only if the tag still matches. Subclasses supply
 * fillDetail, which loadDetail forwards to.
 */
package albumset.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import app.compat.MediaStoreCompat
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import app.threads.NamedRunnable
import com.velvatra.common.StringRes
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.category.albumset.R
import java.util.Locale

abstract class AlbumSetViewHolder(convertView: View) : BaseSelectionViewHolder(convertView) {
    companion object {
        private const val TAG = "BaseAlbumSetVH"

        fun buildFileBean(file: FileInfo, context: Context): FileItem2 {
            val fileBean = FileItem2()
            // When mimeType equals the card-case path resource, the bean gets the localized
            // card-case name and a fixed type. The source FileInfo's name is overwritten too, so
            // both objects carry that name afterwards.
            if (file.mimeType == context.getString(R.string.album_set_card_case_path)) {
                fileBean.name = context.resources.getString(StringRes.card_case)
                fileBean.fileType = 1536
                file.name = fileBean.name
            } else {
                fileBean.name = file.name
                fileBean.fileType = file.fileType
            }
            fileBean.path = file.path
            fileBean.dateModified = file.dateModified
            return fileBean
        }
    }

    /**
     * load detail info
     */
    fun loadDetail(context: Context, file: FileInfo, threadManager: ThreadManager) {
        fillDetail(context, file, threadManager)
    }

    abstract fun fillDetail(context: Context, fileInfo: FileInfo, dispatcher: ThreadManager)

    fun setImageCountText(textView: TextView?, imageCount: Int) {
        // The device's default locale decides the digits that are shown.
        textView?.text = String.format(Locale.getDefault(), "%d", imageCount)
    }

    fun bindDetail(
        threadManager: ThreadManager,
        file: FileInfo,
        mDetail: TextView,
        key: String
    ) {
        // The tag is set before the work is submitted, so a later rebind replaces it and the
        // posted check discards this stale result.
        mDetail.tag = key
        val action = NamedRunnable(load@{
            var imageCount = 0
            try {
                // The count is also written into file.type from the worker thread. On any
                // exception the text is left as it was.
                imageCount = MediaStoreCompat.getRowIdByPath(key)
                file.type = imageCount
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(TAG, "cursorImage err : ${e.message}")
                return@load
            }
            mDetail.post {
                // The view may have been rebound to another item meanwhile
                if (key == (mDetail.tag as? String)) {
                    setImageCountText(mDetail, imageCount)
                }
            }
        }, TAG)
        threadManager.submitDefault(action)
    }
}
