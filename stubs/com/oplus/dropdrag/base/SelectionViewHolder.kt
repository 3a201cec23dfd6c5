// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.base.SelectionViewHolder
// (outside code that can't be had): a list item holder that hands its selection details to the tracker.
package com.oplus.dropdrag.base

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.oplus.dropdrag.recycleview.ItemDetailsLookup

abstract class SelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    protected var mDetails: ItemDetailsLookup.ItemDetails<Int>? = null

    fun getItemDetails(): ItemDetailsLookup.ItemDetails<Int>? = mDetails

    abstract fun updateKey(key: Any?)

    abstract fun isInDragRegion(event: MotionEvent): Boolean

    abstract fun isInSelectRegion(event: MotionEvent): Boolean
}
