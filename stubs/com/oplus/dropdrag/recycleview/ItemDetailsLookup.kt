// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.recycleview.ItemDetailsLookup
// (outside code that can't be had): finds the selection details of the list item under a touch.
package com.oplus.dropdrag.recycleview

import android.view.MotionEvent

abstract class ItemDetailsLookup<K> {

    abstract fun getItemDetails(e: MotionEvent): ItemDetails<K>?

    /** What the tracker needs to know of one list item: its place, its key and its touch areas. */
    abstract class ItemDetails<out K> {
        abstract val position: Int

        abstract val selectionKey: K?

        open fun inDragRegion(e: MotionEvent): Boolean = false

        open fun inSelectionHotspot(e: MotionEvent): Boolean = false

        open fun canLongPressOrClick(): Boolean = true

        open fun isClickArea(e: MotionEvent): Boolean = true
    }
}
