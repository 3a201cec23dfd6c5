/*
 * Binds the footer row at the end of the list. It shows text only when the adapter is a
 * PlaceholderAdapter reporting isShowFooter, and otherwise collapses the layout. It never counts
 * as a select or drag hotspot, so touches there start neither action.
 */
package com.velvatra.common.viewholder

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvatra.common.R
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.thread.ThreadManager
import app.filelist.FileItem2
import app.guide.PlaceholderAdapter

class FooterViewHolder(convertView: View) : BaseNormalViewHolder(convertView, false) {
    private val footerText: TextView = convertView.findViewById(R.id.footer_view)
    private val footerLayout: ViewGroup = convertView.findViewById(R.id.footer_layout)

    override fun isInSelectHotspot(event: MotionEvent): Boolean {
        return false
    }

    override fun isInDragHotspot(event: MotionEvent): Boolean {
        return false
    }

    override fun bindItemDetails(
        context: Context,
        selectionKey: Int?,
        file: FileItem2,
        isSelected: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        val footViewOperation = adapter as? PlaceholderAdapter
        // Any other adapter type, or a hidden footer, collapses the whole layout.
        if (footViewOperation == null || !footViewOperation.isShowFooter()) {
            footerLayout.visibility = View.GONE
        } else {
            footerLayout.visibility = View.VISIBLE
            footerText.text = getFooterText(footViewOperation, adapter)
        }
    }

    fun getFooterText(
        footViewOperation: PlaceholderAdapter,
        adapter: BaseSelectionRecycleAdapter
    ): String? {
        // The index passed is the adapter's last position, so with 21 items the footer string is
        // requested for 20.
        return footViewOperation.getFooterString(adapter.itemCount - 1)
    }
}
