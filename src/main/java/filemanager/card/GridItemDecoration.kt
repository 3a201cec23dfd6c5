package filemanager.card

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps between the cells of a grid of [spanCount] columns: the gap is shared between the two
 * cells it separates, and every row but the first is set off from the one above it.
 */
class GridItemDecoration(private val spanCount: Int, private val spacing: Int = DEFAULT_SPACING) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        outRect.left = column * spacing / spanCount
        outRect.right = spacing - (column + 1) * spacing / spanCount
        outRect.top = if (position >= spanCount) spacing else 0
    }

    companion object {
        private const val DEFAULT_SPACING = 16
    }
}
