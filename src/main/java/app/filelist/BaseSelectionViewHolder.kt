/*
 * Base row holder that connects each list or grid row to the drag-selection library. The
 * constructor installs a SelectionItemDetails as mDetails. That inner class answers the library's
 * queries by reading the holder's adapter position and selection key and by calling back into the
 * holder's region checks. The drag and select region checks are final here and return false
 * whenever PCConnectAction reports a connection, so subclasses customise only the hotspot methods.
 * The holder also keeps a checkbox, a divider view and a stored position that adapters set and
 * read.
 */
package app.filelist

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.COUIRecyclerView
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.dragselection.DragSelectionOffsets
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.view.GridThumbView
import com.oplus.dropdrag.base.SelectionViewHolder
import com.oplus.dropdrag.recycleview.ItemDetailsLookup

abstract class BaseSelectionViewHolder(itemView: View, withSelectionKey: Boolean = true) :
    SelectionViewHolder(itemView), COUIRecyclerView.c_2 {
    /**
     * Position stored through setItemPosition. It is separate from adapterPosition, which is what
     * SelectionItemDetails reports.
     */
    private var position: Int = 0
    private var checkBox: COUICheckBox? = null
    /**
     * Key set through updateKey or setSelectionKey and reported to the selection library. It stays
     * null until one of them is called.
     */
    private var selectionKey: Int? = null

    private var dividerLine: View? = null

    init {
        // The divider is looked up by id at construction. A layout without it leaves dividerLine
        // null until setDividerLine supplies one.
        mDetails = SelectionItemDetails(withSelectionKey)
        dividerLine = itemView.findViewById(R.id.divider_line)
    }

    fun getItemPosition(): Int {
        return position
    }

    fun getCheckBox(): COUICheckBox? {
        return checkBox
    }

    fun setDividerLine(dividerLine2: View?) {
        dividerLine = dividerLine2
    }

    fun setItemPosition(position2: Int) {
        position = position2
    }

    fun setCheckBox(checkBox2: COUICheckBox?) {
        checkBox = checkBox2
    }

    /**
     * The divider hides only when position2 equals len; for example, len 5 with position 5 hides
     * it, and position 4 shows it.
     */
    fun updateDividerVisibility(len: Int, position2: Int) {
        setDividerVisible(position2 != len)
    }

    /** The inset a row's divider keeps from the row's start. */
    open fun getItemPadding(): Int = 0

    /** Whether a row follows this one in its list. */
    open fun isNotLastItem(): Boolean = true

    /** The row's title, the view its divider lines up with. */
    open fun getTitleView(): View? = null

    /**
     * Does nothing when no divider view is set.
     */
    fun setDividerVisible(visible: Boolean) {
        if (dividerLine != null) {
            if (visible) {
                dividerLine!!.visibility = View.VISIBLE
            } else {
                dividerLine!!.visibility = View.GONE
            }
        }
    }

    /**
     * The key must be an Int or null; any other type throws ClassCastException on the cast.
     */
    override fun updateKey(key: Any?) {
        setSelectionKey(key as Int?)
    }

    open fun setSelectionKey(key: Int?) {
        this.selectionKey = key
    }

    /**
     * @param event
     * @return true if in drag region
     */
    final override fun isInDragRegion(event: MotionEvent): Boolean {
        // Subclasses narrow the drag area through isInDragHotspot, which by default accepts the
        // whole row.
        return !PCConnectAction.isConnected() && isInDragHotspot(event)
    }

    /**
     * @param event
     * @return true if in drag region
     */
    protected open fun isInDragHotspot(event: MotionEvent): Boolean {
        return true
    }

    /**
     * @param event
     * @return true if in selection region
     */
    final override fun isInSelectRegion(event: MotionEvent): Boolean {
        if (PCConnectAction.isConnected()) {
            return false
        }
        return isInSelectHotspot(event)
    }

    /**
     * @param event
     * @return true if in selection region
     */
    protected open fun isInSelectHotspot(event: MotionEvent): Boolean {
        // Only the horizontal raw coordinate is compared, so any height counts. The band is the
        // checkbox's on-screen bounds widened by the offsets; for example, a checkbox from 900 to
        // 960 with offsets 20 and 30 accepts rawX strictly between 880 and 990. Without a
        // checkbox, nothing is a select hotspot.
        var ret = false

        // we increase the select region in order to make it easy to select the item
        if (checkBox != null) {
            val checkBoxRect = Rect()
            checkBox!!.getGlobalVisibleRect(checkBoxRect)
            val leftOffset: Int = DragSelectionOffsets.INSTANCE.getLeftOffset(MyApplication.context)
            val rightOffset: Int = DragSelectionOffsets.INSTANCE.getRightOffset(MyApplication.context)
            if (event.rawX > checkBoxRect.left - leftOffset && event.rawX < checkBoxRect.right + rightOffset) {
                ret = true
            }
        }
        return ret
    }

    /**
     * By default every touch counts as a click; the details object forwards its isClickArea query
     * here.
     */
    protected open fun isClickArea(event: MotionEvent): Boolean {
        return true
    }

    protected inner class SelectionItemDetails(private val supportSelectionKey: Boolean) :
        ItemDetailsLookup.ItemDetails<Int>() {
        /**
         * Reports the live adapter position, not the value stored through setItemPosition.
         */
        override val position: Int
            get() {
                return adapterPosition
            }

        override val selectionKey: Int?
            get() {
                return this@BaseSelectionViewHolder.selectionKey
            }

        override fun inDragRegion(e: MotionEvent): Boolean {
            return this@BaseSelectionViewHolder.isInDragRegion(e)
        }

        override fun inSelectionHotspot(e: MotionEvent): Boolean {
            return this@BaseSelectionViewHolder.isInSelectRegion(e)
        }

        /**
         * Rows without selection-key support never allow a long press or click. With support and
         * no PC connection, they always do.
         */
        override fun canLongPressOrClick(): Boolean {
            var res = false
            if (supportSelectionKey) {
                if (PCConnectAction.isConnected()) {
                    // While connected, res is true when the visible checkbox lies wholly left or
                    // right of the row on screen; for example, a row spanning 0 to 1080 with a
                    // checkbox at 1100 to 1160.
                    if (checkBox != null && checkBox!!.visibility == View.VISIBLE) {
                        val checkBoxRect = Rect()
                        checkBox!!.getGlobalVisibleRect(checkBoxRect)
                        val parentRect = Rect()
                        itemView.getGlobalVisibleRect(parentRect)
                        LogUtils.debugWithTag(
                            TAG, "canLongPressOrClick: checkBoxRect=$checkBoxRect, " +
                                    "parentRect=$parentRect"
                        )
                        // if right position of the checkbox is not between left and right
                        // position of the itemView
                        res = checkBoxRect.right <= parentRect.left ||
                                checkBoxRect.left >= parentRect.right
                    } else {
                        // Without a visible checkbox, res is true for a grid thumbnail row only
                        // when that row reports its checkbox hidden, and always true for any other
                        // row.
                        val itemView2 = itemView
                        if (itemView2 is GridThumbView) {
                            res = !itemView2.isCheckBoxVisible()
                        } else {
                            res = true
                        }
                    }
                    // call onBackPressed with opposite value
                    return PCConnectAction.onBackPressed(!res)
                }
                return true
            }
            return false
        }

        override fun isClickArea(e: MotionEvent): Boolean {
            return this@BaseSelectionViewHolder.isClickArea(e)
        }
    }

    companion object {
        private const val TAG = "BaseSelectionViewHolder"
    }

    override fun f(): Boolean {
        return false
    }
}
