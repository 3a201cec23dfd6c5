// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.base.DefaultDetailsLookup
// (outside code that can't be had): the details of the SelectionViewHolder under the touch point.
package com.oplus.dropdrag.base

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.oplus.dropdrag.recycleview.ItemDetailsLookup

class DefaultDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Int>() {

    override fun getItemDetails(e: MotionEvent): ItemDetails<Int>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
        val holder = recyclerView.getChildViewHolder(view) as? SelectionViewHolder ?: return null
        return holder.getItemDetails()
    }
}
