package com.velvatra.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

/**
 * The round "add" button that floats over a list (new folder, new label, new file): a tap runs the
 * page's click listener after a haptic tick; show and hide fade it in and out.
 */
class FeedbackFloatingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val mainFloatingButton: ImageButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_input_add)
    }

    init {
        addView(mainFloatingButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setFloatingButtonClickListener(listener: View.OnClickListener) {
        mainFloatingButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            listener.onClick(it)
        }
    }

    fun show() {
        visibility = View.VISIBLE
        animate().alpha(1f).start()
    }

    fun hide() {
        animate().alpha(0f).withEndAction { visibility = View.GONE }.start()
    }
}
