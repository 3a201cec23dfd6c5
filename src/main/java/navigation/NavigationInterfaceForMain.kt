package navigation

import com.velvatra.common.controller.navigation.NavigationType

/**
 * The main screen's bottom navigation bar, which its pages share: a page shows the bar in its own
 * [NavigationType] and enables the items for its selection.
 */
interface NavigationInterfaceForMain : NavigationInterface {
    /** showTab: whether the bar shows with its tabs (false while items are being edited). */
    fun showNavigation(type: NavigationType, showTab: Boolean)

    /** Puts the bar back as the main screen had it. */
    fun resetNavigation()

    /** Runs [callback] once the bar has been laid out. */
    fun onNavigationReady(callback: () -> Unit)

    fun updateNavigationItems(
        isEnable: Boolean,
        hasDrm: Boolean,
        isMultiSelected: Boolean,
        isPinnedSelected: Boolean,
        noFileSelected: Boolean
    )
}
