package linkspan

import android.content.Context
import android.view.View
import com.coui.appcompat.clickablespan.COUIClickableSpan

/**
 * A link span, styled as the kit's links are, that runs the action set on it when the linked text
 * is tapped.
 */
class RunnableClickableSpan(context: Context) : COUIClickableSpan(context) {
    private var onClickAction: (() -> Unit)? = null

    fun setOnClickAction(action: () -> Unit) {
        onClickAction = action
    }

    override fun onClick(widget: View) {
        onClickAction?.invoke()
    }
}
