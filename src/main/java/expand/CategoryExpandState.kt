package expand

import com.velvatra.common.utils.PreferenceUtils

/**
 * Whether a group of the side category list (file sources, shortcut folders, file lists, ...) is
 * shown open; a group is open unless its state was saved closed.
 */
object CategoryExpandState {
    @JvmStatic
    fun isExpanded(categoryType: Int): Boolean =
        PreferenceUtils.getBoolean(key = "category_expand_$categoryType", defaultValue = true)

    @JvmStatic
    fun setExpanded(categoryType: Int, expanded: Boolean) {
        PreferenceUtils.putValue(key = "category_expand_$categoryType", value = expanded)
    }
}
