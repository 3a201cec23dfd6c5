package app.filelist

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.R
import com.oplus.dropdrag.base.SelectionViewHolder
import com.oplus.dropdrag.recycleview.ItemDetailsLookup

/**
 * Base of the file rows whose subclass decides which rows take touches: it keeps the row's
 * checkbox, its position and the adapter's selection, and answers the selection tracker through
 * [isItemEnabled], [isInClickArea] and [isInSelectRegion].
 */
abstract class BaseFileViewHolder(itemView: View) : SelectionViewHolder(itemView) {
    var checkBox: COUICheckBox? = null

    /** The adapter's selection at the last bind. */
    protected var mSelection: List<*>? = null

    /** The row's selection key, as the adapter passes it at bind time. */
    protected var mPos: Int? = null

    /** Optional: rows without a divider ignore [updatePosition]. */
    private val dividerLine: View? = itemView.findViewById(R.id.divider_line)

    init {
        mDetails = FileItemDetails()
    }

    override fun updateKey(key: Any?) {
        mPos = key as Int?
    }

    /** A disabled row can be neither clicked nor long-pressed. */
    open fun isItemEnabled(): Boolean = true

    open fun isInClickArea(event: MotionEvent): Boolean = true

    override fun isInDragRegion(event: MotionEvent): Boolean = isItemEnabled()

    /** A touch on [selectRegionView] toggles the row. */
    override fun isInSelectRegion(event: MotionEvent): Boolean {
        val view = selectRegionView() ?: return false
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    open fun selectRegionView(): View? = checkBox

    /** Hides the divider under the last row ([lastIndex] is the last file's position). */
    fun updatePosition(lastIndex: Int, position: Int) {
        dividerLine?.visibility = if (position == lastIndex) View.GONE else View.VISIBLE
    }

    private inner class FileItemDetails : ItemDetailsLookup.ItemDetails<Int>() {
        override val position: Int
            get() = bindingAdapterPosition

        override val selectionKey: Int?
            get() = mPos

        override fun inDragRegion(e: MotionEvent): Boolean = isInDragRegion(e)

        override fun inSelectionHotspot(e: MotionEvent): Boolean = isInSelectRegion(e)

        override fun canLongPressOrClick(): Boolean = isItemEnabled()

        override fun isClickArea(e: MotionEvent): Boolean = isInClickArea(e)
    }
}
