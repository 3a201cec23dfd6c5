/*
 * Extends the group panel holder with two caller-set callbacks, both no-ops until set, and a
 * dragging flag that disables the panel's view. Each list submitted to the adapter, whether
 * through bind or directly, is also passed to the list callback.
 */
package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.sidebar2.SideCategoryBean

/**
 * The side navigation's list panel (view type 6): a group panel that also reports the list it shows
 * ([setOnListCallback]) and hands an action on one of its rows on ([onResult] to [setOnPanelAction]).
 */
class ResultListener(
    itemView: View,
    context: Context,
    activity: ComponentActivity,
    onBindItem: (View?, SideCategoryBean) -> Unit,
    onItemChanged: (SideCategoryBean) -> Unit,
    onItemMove: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit,
    onRefresh: () -> Unit
) : ExtendServiceHolder(itemView, context, activity, onBindItem, onItemChanged, onItemMove, onRefresh) {

    private var dragging = false
    private var onListCallback: (List<Any>) -> Unit = {}
    private var onPanelAction: (Int, Long) -> Unit = { _, _ -> }

    fun setDragging(dragging: Boolean) {
        this.dragging = dragging
        itemView.isEnabled = !dragging
    }

    fun setOnListCallback(callback: (List<Any>) -> Unit) {
        onListCallback = callback
    }

    fun setOnPanelAction(callback: (Int, Long) -> Unit) {
        onPanelAction = callback
    }

    fun onResult(type: Int, id: Long) {
        onPanelAction(type, id)
    }

    /**
     * Dragging is applied before the rows are bound, so the panel is already enabled or disabled
     * when the list callback runs.
     */
    fun bind(items: List<SideCategoryBean>, animationHelper: AnimationHelper, isDragging: Boolean) {
        setDragging(isDragging)
        bind(items, animationHelper)
    }

    override fun submitList(items: List<SideCategoryBean>) {
        // The adapter gets the list before the callback sees it.
        super.submitList(items)
        onListCallback(items)
    }
}
