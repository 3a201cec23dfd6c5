/*
 * Resolves each down or up touch to a character offset in the text layout and looks for a
 * ClickableSpan there; only a touch on a span is consumed, and the click fires on the up.
 */
package linkmovement

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A movement method that only passes taps to the [ClickableSpan] under the finger; other touches
 * are not consumed, so the text is neither selected nor scrolled.
 */
class LinkOnlyClickMovementMethod : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false
        }
        // Maps the touch into layout coordinates: x of 100 with 16 px left padding and no scroll
        // gives 84.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val layout = widget.layout ?: return false
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        val span = buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
        if (span == null) {
            // A touch off any span clears the selection and is passed on.
            Selection.removeSelection(buffer)
            return false
        }
        // Down is consumed without clicking, so the span fires only on the following up.
        if (action == MotionEvent.ACTION_UP) {
            span.onClick(widget)
        }
        return true
    }

    companion object {
        private var instance: LinkOnlyClickMovementMethod? = null

        @JvmStatic
        fun getInstance(): LinkOnlyClickMovementMethod {
            // One lazily created instance is shared by every caller.
            return instance ?: LinkOnlyClickMovementMethod().also { instance = it }
        }
    }
}
