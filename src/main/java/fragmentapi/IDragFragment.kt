package fragmentapi

import android.view.View

/** A page whose selected items can be dragged out: the drag's start, end and cancel, and the dragged item views. */
interface IDragFragment {
    fun onDragStart()

    fun handleDragEnd()

    fun onDragCancel()

    fun getSelectedItemView(): ArrayList<View>?
}
