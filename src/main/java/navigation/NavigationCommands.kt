package navigation

import android.app.Activity

/** What a screen asks of its bottom tool bar: to show, and which items can be used. */
interface NavigationCommands {
    /** [parentWidth] 0 sizes the bar's items by the window width. */
    fun showNavigation(activity: Activity, parentWidth: Int = 0)

    fun setItemsEnabled(
        copy: Boolean,
        delete: Boolean,
        cut: Boolean = delete,
        send: Boolean = copy,
        compress: Boolean = copy,
        detail: Boolean = copy
    )
}
