/*
 * Switches the label fragment's UI between its normal state and its selection state each time the
 * selection mode changes. Nothing happens unless the fragment is in multi-select state, is not
 * hidden and is visible. The two branches set the same items in opposite ways: drag blocking, the
 * navigation bar, adapter selection, the toolbar, the floating button, the search view and bounce.
 */
package com.oplus.filemanager.filelabel.ui

import com.velvatra.common.utils.Log
import navigation.NavigationInterface

internal class SelectionModeObserver(
    private val fragment: MainFileLabelFragment
) : (Int?) -> Unit {
  override fun invoke(it: Int?) {
    Log.i(TAG, " isHidden " + fragment.isHidden + " isVisible " + fragment.isVisible)
    if (fragment.isMultiSelectState() && !fragment.isHidden && fragment.isVisible) {
      // Any value other than 2, including null, takes the normal-state branch.
      if (it == null || it != 2) {
        Log.i(TAG, "mListModel is NOT LIST_SELECTED_MODE")
        fragment.setDragBlocked(false)
        fragment.runInAction {
          (fragment.baseActivity as?
              NavigationInterface)?.hideNavigation()
        }
        fragment.getLabelAdapter()?.setSelectEnabled(false)
        // The static label toolbar is restored only when a collapsing toolbar exists.
        if (collapsingToolbarOf(fragment) != null) {
          fragment.applyLabelToolbarStatic()
        }
        fragment.showFloatingButton()
        getSearchViewOf(fragment)?.setEnabled(true)
        fragment.getBounceLayout()?.disallowBounce = false
      } else {
        Log.i(TAG, "mListModel is LIST_SELECTED_MODE")
        fragment.setDragBlocked(true)
        fragment.runInAction {
          (fragment.baseActivity as?
              NavigationInterface)?.showNavigation()
        }
        fragment.getLabelAdapter()?.setSelectEnabled(true)
        // With no collapsing toolbar, neither the edit toolbar nor the selection title is set.
        collapsingToolbarOf(fragment)?.let {
          fragment.toolbar?.let { toolbar -> fragment.initEditToolbar(toolbar) }
          fragment.applyTitleStatic(fragment.buildSelectionTitleStatic(it))
        }
        fragment.hideFloatingButton()
        getSearchViewOf(fragment)?.setEnabled(false)
        // Any refresh in progress is completed before bounce is disallowed during selection.
        fragment.getBounceLayout()?.let {
          it.setRefreshCompleted()
          it.disallowBounce = true
        }
      }
    }
  }

  private companion object {
    private const val TAG = "MainFileLabelFragment"
  }
}
