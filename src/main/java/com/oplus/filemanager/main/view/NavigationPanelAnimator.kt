package com.oplus.filemanager.main.view

import android.app.Activity
import android.view.ViewGroup
import com.velvatra.common.controller.navigation.NavigationController

/**
 * Shows and hides the tool bar of the pane that is in selection mode: the bound controller's bar
 * slides in sized to the pane's width ([showOnSingle] for a page alone on the screen,
 * [showOnDual] for a pane beside another) and slides out again.
 */
class NavigationPanelAnimator {
    private var controller: NavigationController? = null

    fun bindController(navigationController: NavigationController) {
        controller = navigationController
    }

    fun showOnSingle(activity: Activity, width: Int) {
        controller?.showNavigation(activity, width)
        bringIn()
    }

    fun showOnDual(activity: Activity, width: Int) {
        controller?.showNavigation(activity, width)
        bringIn()
    }

    /** A bar its page pushed below the pane when it hid (a negative bottom margin) comes back into the pane. */
    private fun bringIn() {
        val bar = controller?.navigationView ?: return
        (bar.layoutParams as? ViewGroup.MarginLayoutParams)?.takeIf { it.bottomMargin < 0 }?.let {
            it.bottomMargin = 0
            bar.layoutParams = it
        }
    }

    fun hideOnSingle(activity: Activity) {
        controller?.hideNavigation(activity)
    }

    fun hideOnDual(activity: Activity) {
        controller?.hideNavigation(activity)
    }
}
