package com.velvatra.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Holds a page's inner tab pager. While a gesture runs inside it, or while the page is in edit
 * mode, the main pager must not swipe: the listener is told false then, and true again after.
 */
class ViewPagerWrapperForPC @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var notifyMainViewPager: ((Boolean) -> Unit)? = null
    private var editMode = false

    fun setNotifyMainViewPager(listener: (Boolean) -> Unit) {
        notifyMainViewPager = listener
    }

    fun setEditMode(isEdit: Boolean) {
        editMode = isEdit
        notifyMainViewPager?.invoke(!isEdit)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> notifyMainViewPager?.invoke(false)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> notifyMainViewPager?.invoke(!editMode)
        }
        return super.dispatchTouchEvent(ev)
    }
}
