package sidebar

import com.velvatra.common.utils.PreferenceUtils

/**
 * Whether the side navigation of the main page is shown expanded; it stays as the user last left
 * it, expanded at first.
 */
object SideNavigationState {
    private const val KEY_EXPANDED = "side_navigation_expanded"

    @JvmStatic
    fun isExpanded(): Boolean = PreferenceUtils.getBoolean(key = KEY_EXPANDED, defaultValue = true)

    @JvmStatic
    fun setExpanded(expanded: Boolean) {
        PreferenceUtils.putValue(key = KEY_EXPANDED, value = expanded)
    }
}
