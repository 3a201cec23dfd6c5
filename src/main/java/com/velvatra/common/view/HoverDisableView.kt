/*
 * An image view that ignores hover: both overrides return false without calling super, so hover
 * events are neither passed to its handlers nor reported as handled.
 */
package com.velvatra.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

class HoverDisableView(context: Context, attrs: AttributeSet?) : androidx.appcompat.widget.AppCompatImageView(context, attrs) {
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        return false // 禁止hover事件
    }
    override fun onHoverEvent(event: MotionEvent): Boolean {
        return false // 禁止hover事件
    }
}
