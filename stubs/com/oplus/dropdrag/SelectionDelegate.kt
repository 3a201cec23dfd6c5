// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.SelectionDelegate
// (outside code that can't be had): the app's side of the selection, which the tracker reads and changes.
package com.oplus.dropdrag

abstract class SelectionDelegate {
    abstract fun getSelectionList(): List<*>

    abstract fun isInSelectMode(): Boolean

    abstract fun enterSelectionMode(key: Any?): Boolean

    abstract fun isItemSelected(key: Any?): Boolean

    abstract fun getLayoutType(): SelectionTracker.LAYOUT_TYPE

    abstract fun selectItems(keys: java.util.ArrayList<*>): Boolean

    abstract fun deselectItems(key: java.util.ArrayList<*>): Boolean

    abstract fun canDragDrop(): Boolean
}
