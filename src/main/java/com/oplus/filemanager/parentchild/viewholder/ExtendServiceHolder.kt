/*
 * Shows a group's rows in a nested RecyclerView whose SideCategoryAdapter is built on the first
 * bind and then reused, so later binds only resubmit the list. Long press never starts a drag.
 * Instead, the adapter's drag callback hands a row's holder to the ItemTouchHelper. The helper
 * then reports each step through onMove and the drop through clearView.
 */
package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.sidebar2.SideCategoryBean
import com.oplus.filemanager.parentchild.adapter.SideCategoryAdapter
import resources2.IdResources

/**
 * A group panel of the side navigation (side_list_panel: super apps, shortcut folders, labels): its
 * rows in a nested list. A row's widget reports the row to [onItemChanged]; a row dragged by its
 * handle is moved through [onItemMove], and [onRefresh] runs when the drag ends.
 */
open class ExtendServiceHolder(
    itemView: View,
    private val context: Context,
    private val activity: ComponentActivity,
    private val onBindItem: (View?, SideCategoryBean) -> Unit,
    private val onItemChanged: (SideCategoryBean) -> Unit,
    private val onItemMove: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit,
    private val onRefresh: () -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val recyclerView: RecyclerView = itemView.findViewById(IdResources.recycler_view)
    private var adapter: SideCategoryAdapter? = null
    /** The group's view type (7 super apps). */
    var panelType = 0
        private set

    /**
     * Vertical drags only; with swipe flags 0 no swipe can start, so onSwiped stays empty.
     */
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // The caller moves the data first, then notifyItemMoved moves the row with the same
            // two positions; returning true lets the helper carry on from the target.
            onItemMove(viewHolder, target)
            adapter?.notifyItemMoved(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun isLongPressDragEnabled(): Boolean = false

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Runs when a drag ends, so onRefresh sees the final order.
            onRefresh()
        }
    })

    fun setType(type: Int) {
        panelType = type
    }

    fun bind(items: List<SideCategoryBean>, animationHelper: AnimationHelper) {
        // Only the first bind builds the adapter; the animationHelper passed to later binds is not
        // used.
        if (adapter == null) {
            // The adapter's callbacks take Any. The as? casts drop values of another type, but
            // onBindItem casts the bean with as and throws ClassCastException on anything else.
            adapter = SideCategoryAdapter(context, activity, animationHelper,
                { view, bean -> onBindItem(view as? View, bean as SideCategoryBean) },
                { bean -> (bean as? SideCategoryBean)?.let(onItemChanged) },
                { holder -> (holder as? RecyclerView.ViewHolder)?.let { touchHelper.startDrag(it) } })
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            touchHelper.attachToRecyclerView(recyclerView)
        }
        submitList(items)
    }

    open fun submitList(items: List<SideCategoryBean>) {
        adapter?.updateData(items, 7)
    }

    fun setSelected(bean: SideCategoryBean) {
        // Before the first bind the adapter is null, so this and submitList do nothing.
        adapter?.refreshItem(bean)
    }
}
