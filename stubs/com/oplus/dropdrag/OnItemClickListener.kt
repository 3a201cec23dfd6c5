// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.OnItemClickListener
// (outside code that can't be had): an item tapped outside selection mode.
package com.oplus.dropdrag

import android.view.MotionEvent
import com.oplus.dropdrag.recycleview.ItemDetailsLookup

interface OnItemClickListener<in K> {
    fun onItemClick(item: ItemDetailsLookup.ItemDetails<K>, e: MotionEvent): Boolean
}
