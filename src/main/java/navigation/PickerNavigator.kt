package navigation

import android.content.Context

/**
 * Lets the shared list screens act on a single-file picker they are shown in: ask whether the
 * context is one, step it back, or show it at a path.
 */
interface PickerNavigator {
    fun isSinglePicker(context: Context?): Boolean

    fun goBack(context: Context?)

    fun showPath(context: Context?, path: String)
}
