package statement

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import com.coui.appcompat.clickablespan.COUIClickableSpan

/**
 * Builds statement texts in which some parts are links: each given part, where the content holds
 * it, runs the action at the same index when tapped.
 */
object ContentSpanUtils {

    abstract class SpanClickAction {
        abstract fun onClick()
    }

    fun buildContentSpans(
        context: Context,
        content: String,
        spanTexts: List<String>,
        actions: List<SpanClickAction>
    ): CharSequence {
        val builder = SpannableStringBuilder(content)
        for (i in spanTexts.indices) {
            val text = spanTexts[i]
            val action = actions.getOrNull(i) ?: continue
            val start = content.indexOf(text)
            if (text.isEmpty() || start < 0) {
                continue
            }
            builder.setSpan(object : COUIClickableSpan(context) {
                override fun onClick(widget: View) {
                    action.onClick()
                }
            }, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
}
