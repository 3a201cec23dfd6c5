package app.guide

import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter that may show a placeholder row among its items and a footer below them.
 */
interface PlaceholderAdapter {
    val isPlaceholderShown: Boolean
        get() = false

    val placeholderPosition: Int
        get() = RecyclerView.NO_POSITION

    /** True when the placeholder row fades in with the list's layout animation. */
    val isPlaceholderAnimated: Boolean
        get() = false

    fun isPlaceholder(position: Int): Boolean = isPlaceholderShown && position == placeholderPosition

    fun setPlaceholderVisible(visible: Boolean)

    fun isShowFooter(): Boolean = false

    fun getFooterString(count: Int): String? = null
}
