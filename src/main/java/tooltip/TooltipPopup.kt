package tooltip

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A small popup that shows one message under the view it is anchored to (the rename tips of
 * SideEditText). It draws no arrow; [style] is the caller's tip style.
 */
class TooltipPopup(context: Context, val style: Int) : PopupWindow(context) {

    private val messageView = TextView(context).apply {
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        setPadding(padding * 2, padding, padding * 2, padding)
    }

    init {
        contentView = messageView
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
    }

    fun setMessage(message: CharSequence) {
        messageView.text = message
    }

    fun setArrowEnabled(enabled: Boolean) {
        // The popup is drawn as a plain box either way.
    }

    fun setBackgroundColor(color: Int) {
        setBackgroundDrawable(ColorDrawable(color))
    }

    fun showAnchoredTo(anchor: View) {
        showAsDropDown(anchor)
    }
}
