/*
 * Base view holder for remote-device file rows and grid cells. bindFile records the item and the
 * choice state, then hands drawing to the subclass's bindItem, and the touch checks read that
 * recorded state. While choice mode is on, directories are excluded from both the click area and
 * the select region, and isItemEnabled reports directories as disabled in any mode. The protected
 * helpers give subclasses shared pieces: the recent-folder badge, the size/count and date detail
 * line, and the name to show. The last two of these cast the item to RemoteFileBean.
 */
package app.browser.holder

import android.content.Context
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.filelist.BaseFileViewHolder
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import app.guide.VerticalCenterImageSpan
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.category.remotedevice.R

abstract class BaseRemoteFileViewHolder(convertView: View) : BaseFileViewHolder(convertView) {
    companion object {
        private const val TAG = "BaseRemoteFileVH"

        /**
         * Maps a recent-use folder to its grid or list icon; any other item gets 0, so callers
         * check isRecentFolder first, as bindApkIcon does.
         */
        fun getFolderIconRes(file: FileItem2, isGrid: Boolean): Int =
            if (isRecentFolder(file)) {
                if (isGrid) {
                    R.drawable.recent_folder_icon_grid
                } else {
                    R.drawable.recent_folder_icon_list
                }
            } else {
                0
            }

        /**
         * Uses a safe cast, so an item that is not a RemoteFileBean simply counts as not recent.
         */
        fun isRecentFolder(file: FileItem2): Boolean =
            (file as? RemoteFileBean)?.isRecentUseDir == true
    }

    /**
     * Set only by bindFile; before the first bind the file is null, and isItemEnabled then reports
     * the holder as enabled.
     */
    private var mFile: FileItem2? = null
    private var mIsChoice: Boolean? = false

    abstract fun bindItem(
        context: Context,
        position: Int?,
        item: FileItem2,
        isChoice: Boolean,
        selection: List<*>,
        adapter: BaseSelectionRecycleAdapter,
    )

    /**
     * Directories are disabled and files enabled, whatever the choice mode.
     */
    override fun isItemEnabled(): Boolean {
        val fileItem = mFile
        return fileItem == null || !fileItem.isDirectory
    }

    /**
     * Compares the raw screen coordinates of the touch with the item's global visible rect, which
     * use the same screen space. A row partly scrolled out of view only counts its visible part.
     */
    override fun isInClickArea(event: MotionEvent): Boolean {
        if (mIsChoice == true && mFile?.isDirectory == true) {
            LogUtils.debugWithTag(TAG, "isInClickArea choice and dir, return false")
            return false
        }
        val tmpRect = Rect()
        itemView.getGlobalVisibleRect(tmpRect)
        val result = tmpRect.contains(event.rawX.toInt(), event.rawY.toInt())
        LogUtils.debugWithTag(
            TAG,
            "isInClickArea X ${event.rawX}, Y ${event.rawY}, rect $tmpRect result $result"
        )
        return result
    }

    override fun isInSelectRegion(event: MotionEvent): Boolean {
        if (mIsChoice == true && mFile?.isDirectory == true) {
            LogUtils.debugWithTag(TAG, "isInSelectRegionImpl choice and dir, return false")
            return false
        }
        val tmpRect = Rect()
        // If selectRegionView() returns null the rect stays empty, and Rect.contains returns false
        // for an empty rect, so the touch counts as outside.
        selectRegionView()?.getGlobalVisibleRect(tmpRect)
        val result = tmpRect.contains(event.rawX.toInt(), event.rawY.toInt())
        LogUtils.debugWithTag(
            TAG,
            "isInSelectRegionImpl X ${event.rawX}, Y ${event.rawY}, rect $tmpRect result $result"
        )
        return result
    }

    /**
     * The icon shows only for directories flagged as recent-use; every other item gets GONE, so it
     * takes no layout space.
     */
    protected fun bindApkIcon(file: FileItem2, apkIcon: ImageView, isGrid: Boolean) {
        val isRecentDir = isRecentFolder(file)
        if (file.isDirectory && isRecentDir) {
            apkIcon.visibility = View.VISIBLE
            apkIcon.setImageResource(getFolderIconRes(file, isGrid))
        } else {
            apkIcon.visibility = View.GONE
        }
    }

    /**
     * Clears the text first, then fills it only when the view's tag equals path; a view tagged
     * with another path keeps the empty text. Directories show the text_x_items plural for
     * folderFileNum (e.g. 3 picks the quantity string for 3), and files show their size text. Grid
     * cells join that with the short modified time. List rows put the remote icon before a file's
     * size and show folder counts plain.
     */
    protected fun bindDetail(context: Context, file: FileItem2, detail: TextView, path: String, isGrid: Boolean) {
        // Throws ClassCastException if the item is not a RemoteFileBean.
        val fileBean = file as RemoteFileBean
        detail.text = ""
        val itemSizeText: String? = if (file.isDirectory) {
            val folderFileNum = fileBean.folderFileNum
            MyApplication.getContext().resources.getQuantityString(
                com.velvatra.common.R.plurals.text_x_items,
                folderFileNum,
                folderFileNum
            )
        } else {
            StorageUtils.getSizeText(file)
        }
        val tag = detail.tag as? String
        val time = file.modifiedTime
        if (path == tag) {
            if (isGrid) {
                detail.text = CommonUtils.formatSizeAndLabel(
                    context, itemSizeText, CommonUtils.formatDateTimeShort(context, time)
                )
            } else {
                if (!file.isDirectory) {
                    detail.text = createDetailSpannable(context, itemSizeText)
                } else {
                    detail.text = itemSizeText
                }
            }
        }
    }

    /**
     * The image span covers the single space inserted at the front; if the drawable cannot be
     * loaded, the text comes back without an icon.
     */
    private fun createDetailSpannable(context: Context, text: String?): Spannable {
        val sb = SpannableStringBuilder(text)

        // 获取Span间距
        val marginPixelSize =
            context.resources.getDimensionPixelSize(R.dimen.grid_detail_icon_margin_start)
        context.getDrawable(R.drawable.remote_file_icon_detail)?.let { drawable ->

            // 创建Span
            val span = VerticalCenterImageSpan(drawable, 0, marginPixelSize)

            // 作用区间: 文字开头占位
            sb.insert(0, " ")
            // 作用区间: 文字开头占位
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        }
        return sb
    }

    /**
     * Shows the alias when it differs from the name, otherwise the name, and passes the result
     * through FileNameUtils.getDisplayName; the cast throws for items that are not RemoteFileBean.
     */
    protected fun getDisplayName(file: FileItem2): String {
        file as RemoteFileBean
        val showName =
            if (file.isAliasDifferent()) {
                file.alias
            } else {
                file.name
            }
        val displayName = FileNameUtils.getDisplayName(showName)
        return displayName
    }

    fun bindFile(
        context: Context,
        position: Int?,
        file: FileItem2,
        isChoice: Boolean,
        selectionArray: MutableList<*>,
        adapter: BaseSelectionRecycleAdapter,
    ) {
        // State is stored before bindItem runs, so the touch checks and isItemEnabled answer for
        // the item just bound.
        this.mSelection = selectionArray
        this.mPos = position
        this.mFile = file
        this.mIsChoice = isChoice
        this.bindItem(context, position, file, isChoice, selectionArray, adapter)
    }

}
