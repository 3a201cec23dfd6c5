/*
 * Restores the side navigation drawer of a MainCombineFragment once its layout has happened. The
 * drawer is opened or closed to match the saved expanded state and the screen size, and the
 * fragment is told the resulting status. The listener removes itself on its first callback, so
 * later layout changes leave the drawer alone.
 */
package com.oplus.filemanager.parentchild.ui

import android.view.View
import sidebar.SideNavigationState
import com.coui.appcompat.sidenavigation.COUISideNavigationBar
import com.velvatra.common.utils.WindowUtils

class SideNavigationLayoutListener(
    private val sideBar: COUISideNavigationBar,
    private val fragment: MainCombineFragment
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // view must be non-null; a null view throws NullPointerException before anything else
        // runs.
        view!!.removeOnLayoutChangeListener(this)
        // Drawer is opened (state 1) when saved as expanded and not on a small screen, else closed (state 2)
        if (SideNavigationState.isExpanded() && !WindowUtils.isSmallScreen(sideBar.context)) {
            // A missing container throws UninitializedPropertyAccessException rather than skipping
            // the change.
            val bar = fragment.sideNavigationContainer
                ?: throw UninitializedPropertyAccessException("sideNavigationContainer")
            val bar2 = fragment.sideNavigationContainer
                ?: throw UninitializedPropertyAccessException("sideNavigationContainer")
            bar.openDrawer(bar2.drawerView, false)
            fragment.updateSideNavigationStatus(1)
        } else {
            val bar = fragment.sideNavigationContainer
                ?: throw UninitializedPropertyAccessException("sideNavigationContainer")
            val bar2 = fragment.sideNavigationContainer
                ?: throw UninitializedPropertyAccessException("sideNavigationContainer")
            bar.closeDrawer(bar2.drawerView, false)
            fragment.updateSideNavigationStatus(2)
        }
    }
}
