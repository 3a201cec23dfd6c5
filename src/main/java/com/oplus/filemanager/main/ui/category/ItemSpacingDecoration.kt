/*
 * Adds a horizontal gap before every item except the first. The gap goes on the right in
 * right-to-left layouts and on the left otherwise.
 */
package com.oplus.filemanager.main.ui.category

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.DimenRes
import com.velvatra.common.utils.CommonUtils

/**
 * 间距处理
 */
internal class ItemSpacingDecoration(private val recyclerView: COUIRecyclerView) : RecyclerView.ItemDecoration() {
    /**
     * The direction is read once at construction, so a later direction change is not picked up by
     * this instance.
     */
    private val isRtl: Boolean = CommonUtils.isRtl()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildLayoutPosition(view)
        // Position 0 gets no gap. Every later position gets the 8dp dimension, looked up again on
        // each call.
        val offset: Int = if (position == 0) 0 else recyclerView.context.resources.getDimensionPixelSize(DimenRes.dimen_8dp)
        if (isRtl) {
            outRect.right = offset
        } else {
            outRect.left = offset
        }
    }
}
