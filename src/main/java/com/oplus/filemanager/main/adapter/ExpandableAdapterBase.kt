/*
 * Abstract base for reordering and selecting items in a caller-supplied list that backs a
 * RecyclerView. Subclasses supply submitList, updateItemAt and selectItemById, and onItemSelected
 * forwards to updateItemAt. swapItems and moveItem read both holders' adapter positions, log and
 * return on any out-of-range index, and otherwise change the passed list in place.
 */
package com.oplus.filemanager.main.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.cardlist.COUICardListHelper as CardListHelper
import com.velvatra.common.utils.FileManagerLog
import java.util.Collections

/**
 * Expandable Adapter Base
 */
abstract class ExpandableAdapterBase {
    abstract fun submitList(list: MutableList<Any?>)

    abstract fun updateItemAt(position: Int, item: Any?)

    abstract fun selectItemById(id: Long)

    /**
     * The view is ignored; an empty list or an out-of-range position does nothing, otherwise the
     * element at that position is passed to updateItemAt.
     */
    fun onItemSelected(view: View, position: Int, list: MutableList<Any?>) {
        if (list.isNotEmpty() && position in list.indices) {
            updateItemAt(position, list[position])
        }
    }

    /**
     * An adapter position of -1 or one past the list end is logged and leaves the list untouched.
     * Otherwise each card first gets the group background for the slot it is moving into, and then
     * the two elements trade places.
     */
    fun swapItems(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder, list: MutableList<Any?>) {
        val oldPosition = viewHolder.adapterPosition
        val newPosition: Int = target.adapterPosition
        if (oldPosition < 0 || oldPosition >= list.size || newPosition < 0 || newPosition >= list.size) {
            FileManagerLog.debugWithTag(
                "MainExpandableAdapter", "onItemMoved -> wrong list index: " +
                    "oldPosition $oldPosition newPosition $newPosition dataSize ${list.size} "
            )
            return
        }
        CardListHelper.setItemCardBackground(viewHolder.itemView, CardListHelper.getPositionInGroup(list.size, newPosition))
        CardListHelper.setItemCardBackground(target.itemView, CardListHelper.getPositionInGroup(list.size, oldPosition))
        Collections.swap(list, oldPosition, newPosition)
    }

    fun moveItem(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder, list: MutableList<Any?>) {
        val oldPosition = viewHolder.adapterPosition
        val newPosition: Int = target.adapterPosition
        if (oldPosition < 0 || oldPosition >= list.size || newPosition < 0 || newPosition >= list.size) {
            FileManagerLog.debugWithTag(
                "MainExpandableAdapter", "onItemMoved -> wrong list index: " +
                "oldPosition $oldPosition newPosition $newPosition dataSize ${list.size} "
            )
            return
        }
        // Neighbouring positions: a plain swap is enough.
        if (newPosition - oldPosition == 1 || newPosition - oldPosition == -1) {
            CardListHelper.setItemCardBackground(viewHolder.itemView, CardListHelper.getPositionInGroup(list.size, newPosition))
            CardListHelper.setItemCardBackground(target.itemView, CardListHelper.getPositionInGroup(list.size, oldPosition))
            Collections.swap(list, oldPosition, newPosition)
            return
        }
        // Shift the items in between by one slot, then put the moved item at its target.
        val item = list[oldPosition]
        if (newPosition > oldPosition) {
            // This ascending pass lets each slot in [old, new) copy its right neighbour before
            // that neighbour is overwritten. For example, moving 0 to 3 in [A,B,C,D] gives
            // [B,C,D,D], then [B,C,D,A].
            list.forEachIndexed { index, any ->
                if (index in oldPosition until newPosition) {
                    list[index] = list[index + 1]
                }
            }
            list[newPosition] = item
        }
        if (newPosition < oldPosition) {
            // This pass must run from the end so each slot in (new, old] copies its left neighbour
            // before that neighbour changes. For example, moving 3 to 0 in [A,B,C,D] gives
            // [A,A,B,C], then [D,A,B,C].
            for (i in (list.size - 1) downTo 0) {
                if (i in (newPosition + 1)..oldPosition) {
                    list[i] = list[i - 1]
                }
            }
            list[newPosition] = item
        }
    }
}
