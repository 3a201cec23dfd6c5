/*
 * Holds the views of one drive search result row and supplies the row settings that the base
 * selection holder asks for. It finds its views once in init and registers the checkbox with the
 * base class. It keeps a reference to the owning GlobalSearchAdapter so that the divider decision
 * can be made by the adapter for this row's current binding position. Padding, title view and drag
 * behaviour are fixed answers that do not depend on the bound item.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.filelist.BaseListItem
import app.filelist.BaseSelectionViewHolder
import com.coui.appcompat.checkbox.COUICheckBox
import com.coui.appcompat.imageview.COUIRoundImageView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filemanager.category.globalsearch.adapter.GlobalSearchAdapter
import globalsearch.IdRes
import globalsearch.LayoutRes

/**
 * The adapter is kept only so that isNotLastItem can ask it whether this row shows a divider.
 */
class DriveFileSearchItemVH(private val adapter: GlobalSearchAdapter, convertView: View) : BaseSelectionViewHolder(convertView, true) {

    /**
     * This is the only view reference declared nullable; the other views are non-null and are
     * assigned in init.
     */
    var itemLayout: ConstraintLayout? = null
    var thumbnailIcon: FileThumbView
    var jumpMark: ImageView

    var titleTv: TextViewSnippet

    var sourceImg: COUIRoundImageView
    var sourceTv: TextView

    var timeTv: TextView

    /**
     * 缩略图圆角半径
     */
    val thumbnailRadius = MyApplication.getContext().resources
        .getDimensionPixelSize(DimenRes.file_list_bg_radius)

    /**
     * All lookups run once per inflated view. The checkbox is handed to the base class through
     * setCheckBox instead of being kept in a field here.
     */
    init {
        itemLayout = convertView.findViewById(IdRes.item_layout)
        thumbnailIcon = convertView.findViewById(IdRes.file_list_item_icon)
        jumpMark = convertView.findViewById(IdRes.jump_mark)
        titleTv = convertView.findViewById(IdRes.file_list_item_title)
        sourceImg = convertView.findViewById(IdRes.file_list_item_source_img)
        sourceTv = convertView.findViewById(IdRes.file_list_item_source)
        timeTv = convertView.findViewById(IdRes.file_list_item_time)
        setCheckBox(convertView.findViewById<COUICheckBox>(IdRes.listview_scrollchoice_checkbox))
    }


    override fun getItemPadding(): Int {
        // The padding is read from resources on every call rather than cached.
        return MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_24dp)
    }

    override fun isNotLastItem(): Boolean {
        // bindingAdapterPosition is read at call time, so the answer follows the row's current
        // position in the adapter.
        return adapter.shouldShowDivider(bindingAdapterPosition)
    }


    override fun getTitleView(): View? {
        return titleTv
    }

    override fun isInDragHotspot(event: MotionEvent): Boolean {
        // Returning false means a drag never starts from a touch on this row.
        return false
    }

    fun bindData(
        item: BaseListItem,
        searchKey: String?,
        isRequestThumbnail: Boolean,
        itemRecycleAdapter: BaseSelectionRecycleAdapter,
    ) {
        // The position is recorded with the base holder first, before any other binding step.
        setItemPosition(bindingAdapterPosition)
        throw NullPointerException()
    }


    companion object {
        val layoutId: Int
            get() = LayoutRes.search_file_drive_item
    }
}
