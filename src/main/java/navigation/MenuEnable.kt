package navigation

import com.velvatra.common.controller.navigation.NavigationType

/**
 * Tells the bottom navigation bar which of its items may be used for the current selection.
 */
interface MenuEnable {
    fun isMenuEnable(navigationType: NavigationType, menuId: Int): Boolean
}
