package base

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.filelist.ListItemHolder
import com.velvatra.common.DimenRes

/**
 * Spacing between the cells of a file grid: spanCount columns share the gaps evenly, rows after
 * the first get the same gap above them. A one-column list gets no spacing.
 */
class GridSpacingDecoration : ListItemHolder() {
    private var spanCount = 1

    fun updateSpanCount(count: Int) {
        spanCount = count
    }

    fun setSpanCount(count: Int) = updateSpanCount(count)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (spanCount <= 1 || position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0)
            return
        }
        val spacing = parent.resources.getDimensionPixelSize(DimenRes.dimen_8dp)
        val column = position % spanCount
        // Example: 3 columns and 8px spacing give left/right of 0/5, 2/2 and 5/0.
        outRect.left = column * spacing / spanCount
        outRect.right = spacing - (column + 1) * spacing / spanCount
        outRect.top = if (position >= spanCount) spacing else 0
    }
}
