package linkspan

import android.content.Context
import android.text.style.ClickableSpan
import android.view.View

/**
 * A link span that runs the action set on it when the linked text is tapped. It keeps the
 * platform's link styling.
 */
class RunnableClickableSpan(context: Context) : ClickableSpan() {
    private var onClickAction: (() -> Unit)? = null

    fun setOnClickAction(action: () -> Unit) {
        onClickAction = action
    }

    override fun onClick(widget: View) {
        onClickAction?.invoke()
    }
}
