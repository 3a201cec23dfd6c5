/*
 * Header row showing how many download items there are and their total size. Both text views are
 * nullable, so bind skips whichever one the layout lacks. getClickTargetView, however, uses !! and
 * throws if the count view is absent.
 */
package download.list

import android.content.Context
import android.view.View
import android.widget.TextView
import app.filelist.BaseSelectionViewHolder
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.oplus.filemanager.category.remotedevice.R

/**
 * 下载文件总数和总大小的标题ViewHolder
 *
 */
class TotalTitleViewHolder(convertView: View) : BaseSelectionViewHolder(convertView) {

    val countText: TextView? = convertView.findViewById<TextView>(R.id.tv_multi_file_count)
    val sizeText: TextView? = convertView.findViewById<TextView>(R.id.tv_multi_file_size)

    override fun f(): Boolean {
        return true
    }

    /**
     * 获取分隔线偏移量.
     * @return The divider inset.
     */

    fun getDividerInset(): Int {
        return MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_16dp)
    }

    fun getClickTargetView(): View {
        return countText!!
    }

    fun bind(context: Context, totalCount: Int, totalSize: String) {
        countText?.run {
            // totalCount both selects the plural form and fills the format, so a count of 1 picks
            // the singular string.
            text = context.resources.getQuantityString(StringResIds.file_count, totalCount, totalCount)
        }
        sizeText?.run {
            text = context.resources.getString(StringRes.multi_file_size, totalSize)
        }
        // File rows pass their last position, itemCount - 1, which equals items.size; the header
        // passes the same number with its own position 0.
        updateDividerVisibility(totalCount, 0)
    }


    companion object {

        fun getLayoutId(): Int {
            return R.layout.layout_download_total_title
        }
    }
}
