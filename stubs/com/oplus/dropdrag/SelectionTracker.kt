// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.SelectionTracker (outside code that
// can't be had): turns touches on a list into item clicks, selection changes, slide selection and drag starts.
package com.oplus.dropdrag

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.oplus.dropdrag.base.DefaultKeyProvider
import com.oplus.dropdrag.recycleview.ItemDetailsLookup
import com.oplus.dropdrag.recycleview.SelectionPredicates

class SelectionTracker<K> internal constructor(
    val selectionId: String,
    private val recyclerView: RecyclerView,
    private val delegate: SelectionDelegate,
    private val keyProvider: DefaultKeyProvider,
    private val detailsLookup: ItemDetailsLookup<K>,
    private val predicate: SelectionPredicates.SelectionPredicate<K>,
    private val slideSelection: Boolean,
    private val slideStateListener: RecyclerView?,
    private val dragStartListener: OnDragStartListener?,
    private val itemClickListener: OnItemClickListener<K>?
) : RecyclerView.OnItemTouchListener {

    enum class LAYOUT_TYPE { LIST, GRID }

    private var slideStart = RecyclerView.NO_POSITION
    private var slideState = true
    private var sliding = false

    private val gestureDetector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val details = detailsLookup.getItemDetails(e) ?: return false
            if (!details.canLongPressOrClick()) return false
            if (delegate.isInSelectMode()) {
                val key = details.selectionKey ?: return false
                setSelected(key, details.position, !delegate.isItemSelected(key))
                return true
            }
            return details.isClickArea(e) && itemClickListener?.onItemClick(details, e) == true
        }

        override fun onLongPress(e: MotionEvent) {
            val details = detailsLookup.getItemDetails(e) ?: return
            if (!details.canLongPressOrClick()) return
            val key = details.selectionKey ?: return
            if (!delegate.isInSelectMode()) {
                if (predicate.canSetStateForKey(key, true)) {
                    delegate.enterSelectionMode(key)
                }
                return
            }
            if (!delegate.isItemSelected(key)) {
                setSelected(key, details.position, true)
            }
            if (delegate.isItemSelected(key) && details.inDragRegion(e) && delegate.canDragDrop()) {
                dragStartListener?.onDragStart(e)
            }
        }
    })

    /** Selects or deselects one item, as the predicate allows; a single-choice list drops the rest first. */
    private fun setSelected(key: K, position: Int, selected: Boolean): Boolean {
        if (!predicate.canSetStateForKey(key, selected) || !predicate.canSetStateAtPosition(position, selected)) {
            return false
        }
        if (!selected) {
            return delegate.deselectItems(arrayListOf(key))
        }
        if (!predicate.canSelectMultiple()) {
            delegate.deselectItems(ArrayList(delegate.getSelectionList()))
        }
        return delegate.selectItems(arrayListOf(key))
    }

    /** Gives every laid-out item from the slide's start to [position] the slide's state. */
    private fun slideTo(position: Int) {
        val keys = ArrayList<Int>()
        for (pos in minOf(slideStart, position)..maxOf(slideStart, position)) {
            val key = keyProvider.getKey(pos) ?: continue
            @Suppress("UNCHECKED_CAST")
            if (delegate.isItemSelected(key) != slideState && predicate.canSetStateAtPosition(pos, slideState) &&
                predicate.canSetStateForKey(key as K, slideState)
            ) {
                keys.add(key)
            }
        }
        if (keys.isEmpty()) return
        if (slideState) delegate.selectItems(keys) else delegate.deselectItems(keys)
    }

    private fun endSlide() {
        slideStart = RecyclerView.NO_POSITION
        sliding = false
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                endSlide()
                if (slideSelection && delegate.isInSelectMode()) {
                    val details = detailsLookup.getItemDetails(e)
                    val key = details?.selectionKey
                    if (details != null && key != null && details.inSelectionHotspot(e)) {
                        slideStart = details.position
                        slideState = !delegate.isItemSelected(key)
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> if (slideStart != RecyclerView.NO_POSITION && !sliding) {
                val position = detailsLookup.getItemDetails(e)?.position
                if (position != null && position != slideStart) {
                    sliding = true
                    slideStateListener?.stopScroll()
                    slideTo(position)
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!sliding) slideStart = RecyclerView.NO_POSITION
        }
        gestureDetector.onTouchEvent(e)
        return sliding
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> detailsLookup.getItemDetails(e)?.let { slideTo(it.position) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> endSlide()
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
