/*
 * Switches the album fragment between selection mode and normal mode when the list mode changes.
 * Until the scan-mode state is initialised, it only marks the toolbar animation tag. Entering
 * selection mode shows navigation, flags the adapter, refreshes the selection, pads the list for
 * the navigation tool and animates in the edit toolbar. Any other value re-applies a pending
 * preview file, animates in the normal toolbar and resets the list padding.
 */
package com.oplus.filemanager.category.album.ui

import androidx.lifecycle.Observer
import album.R
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import navigation.NavigationInterface
import navigation.NavigationInterfaceForMain

private class ListModeObserver(
    private val viewModel: AlbumFragmentViewModel,
    private val fragment: AlbumFragment
) : Observer<Int> {
    override fun onChanged(value: Int) {
        // Setting the tag before returning means a later switch to normal mode passes true as its
        // animation flag.
        if (!viewModel.scanModeState.initState) {
            fragment.toolbar?.setTag(ViewIdResIds.toolbar_animation_id, true)
            return
        }
        FileManagerLog.debugWithTag("AlbumFragment", "startObserve: mListModel=$value")
        // 2 is the selection mode
        if (value == 2) {
            val activity = fragment.getBaseActivity()
            if (activity is NavigationInterface) {
                activity.showNavigation()
                fragment.getFragmentViewModel()?.updateNavigation(activity)
            }
            fragment.adapter?.mSelectMode = true

            fragment.handleSelectionChange(fragment.getFragmentViewModel()?.getSelectedFiles() ?: emptyList())

            // The bottom padding is first set to a fixed dimension. It is then replaced by a value
            // computed against the navigation tool view, and that same value becomes the fast
            // scroller's bottom track margin.
            fragment.getRecyclerView()?.let {
                it.setPadding(
                    it.paddingLeft,
                    it.paddingTop,
                    it.paddingRight,
                    MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.empty_content_img_width)
                )
                val paddingBottom =
                    ViewUtils.getListBottomPadding(it, fragment.getBaseActivity()?.findViewById(R.id.navigation_tool))
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, paddingBottom)
                fragment.fastScroller?.setTrackMarginBottom(paddingBottom)
            }

            val menuToolbar = fragment.toolbar
            menuToolbar?.apply {
                // The toolbar gets the edit layout and the selection count inside the animation
                // callback. The tag is marked afterwards.
                fragment.changeActionModeAnim(this, Runnable {
                    fragment.setupEditModeToolbar(this)
                    fragment.updateToolbarSelection(this)
                })
                setTag(ViewIdResIds.toolbar_animation_id, true)
            }

        } else {
            // Leaving selection mode runs the click handling again for the preview file, if one is
            // set.
            val state = fragment.getFragmentViewModel()?.previewFile?.value
            state?.let { fragment.handleItemClick(it, fragment.getFragmentViewModel()?.previewFile) }
            fragment.toolbar?.let {
                // The animation flag is true only once the toolbar tag has been set, either by an
                // earlier mode change or by the early return above.
                fragment.changeActionModeAnim(
                    it,
                    Runnable {
                        fragment.setupNormalToolbar(it)
                        fragment.updateScanModeMenu(it)
                    },
                    it.getTag(ViewIdResIds.toolbar_animation_id) == true
                )
                it.setTag(ViewIdResIds.toolbar_animation_id, true)
            }

            // With NavigationInterfaceForMain, the padding reset waits until navigation is ready.
            // With a plain NavigationInterface, the padding is reset at once and navigation is
            // then hidden.
            fragment.getBaseActivity()?.let { activity ->
                if (activity is NavigationInterfaceForMain) {
                    activity.onNavigationReady { fragment.resetRecyclerPadding() }
                } else if (activity is NavigationInterface) {
                    fragment.resetRecyclerPadding()
                    activity.hideNavigation()
                }
            }
        }
    }
}
