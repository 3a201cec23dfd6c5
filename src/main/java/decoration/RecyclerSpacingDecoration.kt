/*
 * Computes a top offset for a RecyclerView item so that, together with an estimated grid height,
 * it fills the parent's free vertical space. getGridHeight estimates the content height,
 * getBottomOffset subtracts it from the parent's inner height, and applyItemOffsets writes the
 * result into outRect. While the view has no height during measuring, it uses a large fixed offset
 * and posts an adapter refresh so the offset is computed again once a height exists.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.PlaceholderAdapter
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.WindowUtils
import kotlin.math.ceil

class RecyclerSpacingDecoration {
    private fun refreshAdapter(parent: RecyclerView) {
        parent.adapter?.notifyDataSetChanged()
    }

    private fun getGridHeight(bottom: Int, parent: RecyclerView, view: View): Int {
        // Adapter item count, or 0 when there is no adapter.
        var itemCount = parent.adapter?.itemCount ?: 0
        // With more than one child attached, only items that are both laid out and in the adapter
        // are counted.
        val itemHeight = if (parent.childCount > 1) {
            minOf(parent.childCount, itemCount)
        } else {
            itemCount
        }
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // The -1 leaves out the view itself, which is added separately below. Example: 7 items
        // with 3 spans gives ceil(6/3) = 2 rows; with 0 items, ceil(-1/3) is 0, so no rows are
        // added.
        itemCount = ceil((itemHeight - 1).toDouble() / spanCount).toInt()
        var columnSize = 0
        repeat(itemCount) {
            // Every row is assumed to be as tall as the first attached child plus the bottom
            // spacing; for example, 2 rows of 100px with bottom 10 add 220.
            columnSize += parent.getChildAt(0).height + bottom
        }
        // The view adds its own height plus spacing; at 50px that makes 280 in the example.
        columnSize += view.height + bottom
        return columnSize
    }

    fun getBottomOffset(bottom: Int, parent: RecyclerView, view: View): Int {
        val gridHeight = getGridHeight(bottom, parent, view)
        // Example: parent 1000px tall with 20px top and bottom padding gives 960 - 280 = 680.
        // Content taller than the space would give a negative value, which is clamped to 0.
        val paddingTop = parent.height - parent.paddingTop - parent.paddingBottom - gridHeight
        return if (paddingTop < 0) {
            0
        } else {
            paddingTop
        }
    }

    fun applyItemOffsets(
        bottom: Int,
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        // 视图高度尚未确定时使用 ITEM_SPACING 兜底留白，并在 post 后刷新适配器以重新计算偏移量。
        if (view.height <= 0 && state.isMeasuring) {
            applyFallbackOffset(outRect, view, parent)
        } else {
            outRect.set(0, getBottomOffset(bottom, parent, view), 0, 0)
            // Requests a redraw on a later frame so the new offset is shown.
            parent.postInvalidate()
        }
    }

    private fun applyFallbackOffset(outRect: Rect, view: View, parent: RecyclerView) {
        outRect.set(0, ITEM_SPACING, 0, 0)
        // The refresh is posted to run after the current layout pass, when the view should have a
        // real height.
        view.post { refreshAdapter(parent) }
    }

    fun isPlaceholderItem(parent: RecyclerView, view: View): Boolean {
        // Only visible views count, and any adapter that is not a PlaceholderAdapter yields false.
        return view.visibility == View.VISIBLE && (parent.adapter as? PlaceholderAdapter)?.isPlaceholder(
            parent.getChildAdapterPosition(view)
        ) ?: false
    }
    companion object{
        /**
         * 兜底顶部留白：窗口高度 * 3。
         */
        private val ITEM_SPACING = WindowUtils.getWindowHeight(MyApplication.getContext()) * 3
    }

}
