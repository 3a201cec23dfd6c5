package menuenable

import com.velvatra.common.controller.navigation.NavigationType

/** Decides, for the current selection, whether a bottom tool bar item can be used. */
interface MenuEnable {
    fun isMenuEnable(navigationType: NavigationType, menuId: Int): Boolean
}
