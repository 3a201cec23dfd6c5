package com.oplus.filemanager.filelabel.ui

import com.velvatra.common.utils.Log
import u5.SelectionHost

internal class SelectionModeObserver(
    private val fragment: MainFileLabelFragment
) : (Int?) -> Unit {
  override fun invoke(it: Int?) {
    Log.i(TAG, " isHidden " + fragment.isHidden + " isVisible " + fragment.isVisible)
    // Acts only while the fragment is shown and in select or child mode; other updates are only
    // logged.
    if (isSelectOrChildModeOf(fragment) && !fragment.isHidden && fragment.isVisible) {
      // Any mode other than 2, including null, is handled as leaving selection.
      if (it == null || it != 2) {
        Log.i(TAG, "mListModel is NOT LIST_SELECTED_MODE")
        fragment.setDragBlocked(false)
        fragment.runInActionStatic {
          (fragment.baseActivity as?
              SelectionHost)?.exitSelectionMode()
        }
        fragment.getLabelAdapter()?.setSelectEnabled(false)
        if (collapsingToolbarOf(fragment) != null) {
          fragment.applyLabelToolbarStatic()
        }
        fragment.showFloatingButton()
        getSearchViewOf(fragment)?.setEnabled(true)
        fragment.bounceLayout?.setDisallowBounce(false)
      } else {
        Log.i(TAG, "mListModel is LIST_SELECTED_MODE")
        fragment.setDragBlocked(true)
        fragment.runInActionStatic {
          (fragment.baseActivity as?
              SelectionHost)?.enterSelectionMode()
        }
        fragment.getLabelAdapter()?.setSelectEnabled(true)
        collapsingToolbarOf(fragment)?.let {
          fragment.setupToolbarStatic(it)
          fragment.applyTitleStatic(fragment.buildSelectionTitleStatic(it))
        }
        fragment.hideFloatingButton()
        getSearchViewOf(fragment)?.setEnabled(false)
        // A running refresh is cancelled and bouncing is disabled while items are being selected.
        fragment.bounceLayout?.let {
          it.cancelRefresh()
          it.setDisallowBounce(true)
        }
      }
    }
  }

  private companion object {
    private const val TAG = "MainFileLabelFragment"
  }
}
