package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import app.sidebar2.SideCategoryBean

/**
 * A side list row the user may rename and drag in edit mode (the side category adapter's layout
 * type 11); the nested lists' drag callback lets a dragged row drop onto it.
 */
open class EditableItemHolder(
    context: Context,
    activity: ComponentActivity,
    itemView: View
) : ActivityItemHolder(context, activity, itemView) {

    /** Binds the row; its widget reports the bean to [onItemOperateCallback], a touch on its drag handle this holder to [onItemDragCallback]. */
    fun bind(
        bean: SideCategoryBean,
        state: Boolean,
        onItemViewCallback: (Any, Any?) -> Unit,
        onItemOperateCallback: (Any?) -> Unit,
        onItemDragCallback: (Any?) -> Unit
    ) {
        bindData(bean, state, onItemViewCallback)
        widgetContainer.setOnClickListener { onItemOperateCallback(bean) }
        mDragView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onItemDragCallback(this)
            false
        }
    }
}
