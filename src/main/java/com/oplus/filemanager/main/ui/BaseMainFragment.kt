/*
 * Base class for the main screen's tab fragments, linking each one to its MainActivity host for
 * permission checks, the OWork toolbar item and slide transitions. On screens that are neither
 * tablet nor fold, and only when hosted by MainActivity, onCreateAnimation hands off to
 * createSlideAnimation, which skips the first MainCategoryFragment enter once and otherwise picks
 * a slide by fragment type and direction. onPause sets transitionEnabled back to true, first
 * recording in returnedFromBackground whether it had been switched off.
 * postAdjustPermissionEmptyView defers the height change until layout has run, because the height
 * comes from measured view positions.
 */
package com.oplus.filemanager.main.ui

import android.content.Context
import android.view.MenuItem
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import app.callback.BackPressHandler
import app.callback.RecyclerViewHost
import app.compat.FeatureCompat
import app.filelist.BaseVMFragment
import app.filelist.BaseViewModel
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.R
import com.oplus.filemanager.main.ui.category.MainCategoryFragment
import com.oplus.filemanager.recent.ui.MainRecentFragment
import resources2.IdResources

abstract class BaseMainFragment : BaseVMFragment<BaseViewModel>(), BackPressHandler, RecyclerViewHost {

    var returnedFromBackground = false
    var transitionEnabled = true
    var lastStartTime: Long = 0L
    /**
     * Starts true, so this instance's first MainCategoryFragment enter gets no animation, and is
     * cleared after that single skip.
     */
    private var skipEnterAnimation = true

    abstract fun onNavigationItemSelected(itemId: MenuItem): Boolean

    abstract fun onMenuItemSelected(itemId: MenuItem): Boolean

    open fun checkParentPermission(checkOnly: Boolean = true): Boolean {
        // Returns false for any other host; checkOnly is passed through unchanged.
        return activity is MainActivity && (activity as MainActivity).actionCheckPermission(checkOnly)
    }

    override fun onPause() {
        super.onPause()
        // A pause while transitions are off is remembered as a return from background.
        if (!transitionEnabled) {
            returnedFromBackground = true
        }
        transitionEnabled = true
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // With no attached activity, the default fragment animation is used.
        val activity = activity ?: return super.onCreateAnimation(transit, enter, nextAnim)
        return if (FeatureCompat.isNotTabletOrFold() && activity is MainActivity) {
            createSlideAnimation(activity, enter)
        } else {
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    abstract fun refreshContent()

    open fun updateOworkMenuItem() {
        val mainActivitySafe: MainActivity = activity as? MainActivity ?: return
        val mainViewModelSafe: MainActivityViewModel = mainActivitySafe.mainViewModel ?: return
        val toolbarSafe: COUIToolbar = toolbar ?: return
        // A missing menu item is ignored; otherwise its visibility follows OWork availability.
        toolbarSafe.menu.findItem(IdResources.actionbar_owork)?.let {
            it.setVisible(mainViewModelSafe.isOWorkAvailable())
        }

        // The red dot gets 0 only while OWork is available and not yet shown, and -1 in every
        // other case.
        if (mainViewModelSafe.isOWorkAvailable() && !mainViewModelSafe.getOWorkAlreadyShow()) {
            toolbarSafe.setRedDot(IdResources.actionbar_owork, 0)
        } else {
            toolbarSafe.setRedDot(IdResources.actionbar_owork, -1)
        }
    }

    /**
     * adjust permission PermissionEmptyView's height after being added to decor
     */
    open fun postAdjustPermissionEmptyView() {
        // Posting runs the measurement after the view has been laid out, when its y values and
        // measured heights are valid.
        permissionEmptyView?.post { adjustPermissionEmptyViewHeight() }
    }

    /**
     * calculate navigation tab's top to get the height of permission's RechView
     */
    private fun adjustPermissionEmptyViewHeight() {
        activity?.let { activity ->
            val mainActivity: MainActivity = activity as MainActivity
            val tabTop = mainActivity.navigationTabView.y
            val appBarLayout = appBarLayout ?: return
            val parentBootom = appBarLayout.y + appBarLayout.measuredHeight
            val permissionEmptyView = permissionEmptyView ?: return
            val layoutParams = permissionEmptyView.layoutParams as ViewGroup.LayoutParams
            // Fills the gap from the app bar's bottom to the tab's top. For example, a tab at
            // y=1800 and an app bar ending at 400 give a height of 1400, truncated to Int.
            layoutParams.height = (tabTop - parentBootom).toInt()
            permissionEmptyView.layoutParams = layoutParams
        }
    }

    fun createSlideAnimation(context: Context, enter: Boolean): Animation? {
        // skip animation once
        if (skipEnterAnimation && this is MainCategoryFragment) {
            skipEnterAnimation = false
            // Returning null gives no custom animation for this transition.
            return null
        }
        // On enter, MainCategoryFragment takes the left variant; on exit, MainRecentFragment does;
        // every other fragment takes the right variants.
        val animId = when {
            enter -> {
                when (this) {
                    is MainCategoryFragment -> R.anim.fragment_slide_left_enter
                    else -> R.anim.fragment_slide_right_enter
                }
            }

            else -> {
                when (this@BaseMainFragment) {
                    is MainRecentFragment -> R.anim.fragment_slide_left_exit
                    else -> R.anim.fragment_slide_right_exit
                }
            }
        }
        return AnimationUtils.loadAnimation(context, animId)
    }
}
