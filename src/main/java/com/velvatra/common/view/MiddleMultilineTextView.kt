package com.velvatra.common.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view for file names over several lines: a name longer than its lines keeps its start and
 * its end (the extension) and loses its middle to an ellipsis.
 */
class MiddleMultilineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** Shows [text] cut in the middle to what fits the laid-out width on maxLines lines. */
    fun setMultiText(text: String?) {
        val width = width - compoundPaddingLeft - compoundPaddingRight
        if (text.isNullOrEmpty() || width <= 0) {
            setText(text)
            return
        }
        val lines = maxLines.coerceIn(1, 10)
        // Each wrapped line loses part of a word at its end, so a little room is kept back.
        val available = width * lines - (if (lines > 1) paint.measureText("…") * lines else 0f)
        setText(TextUtils.ellipsize(text, paint, available, TextUtils.TruncateAt.MIDDLE))
    }
}
