// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.RecycleSelectionBuilder
// (outside code that can't be had): gathers the parts of a list's selection tracker and attaches it.
package com.oplus.dropdrag

import androidx.recyclerview.widget.RecyclerView
import com.oplus.dropdrag.base.DefaultKeyProvider
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.dropdrag.recycleview.SelectionPredicates

class RecycleSelectionBuilder<K>(
    private val selectionId: String,
    private val recyclerView: RecyclerView,
    private val delegate: SelectionDelegate,
    private val keyProvider: DefaultKeyProvider,
    private val detailsLookup: ItemDetailsLookup<K>
) {
    private var slideSelection = false
    private var slideStateListener: RecyclerView? = null
    private var dragStartListener: OnDragStartListener? = null
    private var itemClickListener: OnItemClickListener<K>? = null
    private var predicate: SelectionPredicates.SelectionPredicate<K> = SelectionPredicates.createSelectAnything()
    private val itemTouchListeners = ArrayList<RecyclerView.OnItemTouchListener>()

    fun withSlideSelection(enable: Boolean) = apply { slideSelection = enable }

    /** The list that stops its own scrolling while a slide selection runs. */
    fun withSlideSelectionStateListener(listener: RecyclerView?) = apply { slideStateListener = listener }

    fun withOnDragStartListener(listener: OnDragStartListener?) = apply { dragStartListener = listener }

    fun withOnItemClickListener(listener: OnItemClickListener<K>?) = apply { itemClickListener = listener }

    fun withSelectionPredicates(selectionPredicate: SelectionPredicates.SelectionPredicate<K>) =
        apply { predicate = selectionPredicate }

    fun withOnItemTouchListener(listener: RecyclerView.OnItemTouchListener) = apply { itemTouchListeners.add(listener) }

    fun build(): SelectionTracker<K> {
        val tracker = SelectionTracker(
            selectionId, recyclerView, delegate, keyProvider, detailsLookup, predicate,
            slideSelection, slideStateListener, dragStartListener, itemClickListener
        )
        recyclerView.addOnItemTouchListener(tracker)
        itemTouchListeners.forEach { recyclerView.addOnItemTouchListener(it) }
        return tracker
    }
}
