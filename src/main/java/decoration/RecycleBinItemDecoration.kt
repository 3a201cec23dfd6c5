package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.recyclebin.ui.adapter.RecycleBinAdapter

/**
 * Sets the recycle bin's tips footer apart from the file rows above it by the list's default top
 * padding.
 */
class RecycleBinItemDecoration(private val adapter: RecycleBinAdapter?, context: Context) :
    RecyclerView.ItemDecoration() {

    private val footerGap =
        context.resources.getDimensionPixelSize(com.velvatra.common.R.dimen.recyclerview_default_padding_top)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && adapter?.isFooter(position) == true) {
            outRect.top = footerGap
        }
    }
}
