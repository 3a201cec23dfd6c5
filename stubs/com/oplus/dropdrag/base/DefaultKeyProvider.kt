// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.base.DefaultKeyProvider
// (outside code that can't be had): the selection key of the item laid out at an adapter position.
package com.oplus.dropdrag.base

import androidx.recyclerview.widget.RecyclerView

class DefaultKeyProvider(private val recyclerView: RecyclerView) {

    /** Null when no SelectionViewHolder is laid out at the position. */
    fun getKey(position: Int): Int? {
        val holder = recyclerView.findViewHolderForAdapterPosition(position) as? SelectionViewHolder
        return holder?.getItemDetails()?.selectionKey
    }
}
