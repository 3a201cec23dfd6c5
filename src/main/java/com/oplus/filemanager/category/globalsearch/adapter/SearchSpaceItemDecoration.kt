/*
 * Adds extra spacing around search label rows and category title rows in the result list, based on
 * the view types of the rows next to them. getItemOffsets picks a helper by holder type. Each
 * helper finds the holder's position, falling back to oldPosition when the adapter position is
 * NO_POSITION, and then reads the neighbouring view types from the adapter. Both helpers use
 * horizontalSpace and verticalSpace, which are fixed when the decoration is built.
 */
package com.oplus.filemanager.category.globalsearch.adapter

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.category.globalsearch.adapter.vh.CategoryTitleVH

class SearchSpaceItemDecoration(
    private var horizontalSpace: Int = 0,
    private var verticalSpace: Int = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_8dp),
    context: Context
) : COUIRecyclerView.b_2(context) {
    private val TAG = "SearchSpaceItemDecoration"

    /**
     * 设置每个item的偏移量
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val vh = parent.getChildViewHolder(view)
        // Holders of any other type get no offsets added here, so their outRect stays as
        // RecyclerView passed it in.
        when (vh) {
            is GlobalSearchAdapter.LabelVH -> {
                offsetForSearchLabelItemVH(outRect, parent, vh)
            }
            is CategoryTitleVH -> {
                offsetForCategoryItemVH(outRect, parent, vh)
            }
        }
    }

    // 这些类型的item后面的分类标题需要额外的顶部间距
    private fun isSpacedViewType(viewType: Int?): Boolean {
        // Takes a nullable type because the caller passes the result of a call on a possibly null
        // adapter, and null matches none of the listed values, so it returns false.
        return viewType == 0
                || viewType == 3
                || viewType == 5
                || viewType == 7
                || viewType == 9
                || viewType == 12
                || viewType == 11
                || viewType == 10
    }

    private fun offsetForCategoryItemVH(
        rect: Rect,
        parent: RecyclerView,
        vh: CategoryTitleVH,
    ) {
        // If both the adapter position and the old position are NO_POSITION, the method returns
        // and adds no offset.
        val position = vh.adapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: run {
            vh.oldPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return
        }
        val size = parent.adapter?.itemCount ?: 0
        // For example, a title at position 4 whose item at position 3 has view type 3 gets
        // verticalSpace added to its top; a title at position 0 never does.
        if (position - 1 >= 0 && position - 1 < size && isSpacedViewType(parent.adapter?.getItemViewType(position - 1))) {
            rect.top += verticalSpace
        }
        FileManagerLog.debugWithTag(TAG, "offsetForCategoryItemVH position:$position rect:$rect")
    }

    private fun offsetForSearchLabelItemVH(
        rect: Rect,
        parent: RecyclerView,
        vh: GlobalSearchAdapter.LabelVH,
    ) {
        // The left, right and top offsets are applied before the position lookup, so a holder with
        // no usable position still keeps them.
        rect.left += horizontalSpace
        rect.right += horizontalSpace
        rect.top += verticalSpace
        val position = vh.adapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: run {
            vh.oldPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return
        }
        val size = parent.adapter?.itemCount ?: 0
        // The bottom spacing is added only when a next item exists and its view type is 0.
        if (size > position + 1) {
            val nextVhType = parent.adapter?.getItemViewType(position + 1)
            if (nextVhType == 0) {
                rect.bottom += verticalSpace
            }
        }
        if (position - 1 >= 0 && position - 1 < size) {
            val lastVhType = parent.adapter?.getItemViewType(position - 1)
            // Setting top to 0 clears the verticalSpace added above and also any top value already
            // in the rect.
            if (lastVhType == 1) {
                rect.top = 0
            }
        }
        FileManagerLog.debugWithTag(TAG, "offsetForSearchLabelItemVH position:$position  rect:$rect")
    }
}
