package text

import android.widget.TextView
import color.ColorUtils

/**
 * Draws a text button as a link: its text takes the theme's accent colour.
 */
object TextLinkHelper {
    @JvmStatic
    fun setup(view: TextView?) {
        view ?: return
        view.setTextColor(ColorUtils.getAttrColorOrDefault(view.context, android.R.attr.colorAccent, view.currentTextColor))
    }
}
