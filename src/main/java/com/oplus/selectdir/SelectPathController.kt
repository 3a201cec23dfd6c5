/*
 * Tracks the path-selection panel dialog of a host and lets callers show, hide and resize it and
 * react to storage permission changes. showDialog adds the dialog fragment under the tag
 * "SELECT_DIALOG_FRAGMENT_TAG", and each lookup uses that tag; selectPathFragment caches the
 * instance. When the cache is null, onStoragePermissionChange and updateDialogHeight re-adopt the
 * fragment by looking up the tag. showDialog replaces any existing instance and hideDialog
 * dismisses and forgets it, while refreshFragment and showDialogWithTitle act only on the cached
 * one.
 */
package com.oplus.selectdir

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.velvatra.common.base.BaseVMPanelFragment
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.FileManagerLog

class SelectPathController(lifecycle: Lifecycle) : BaseLifeController {

    /**
     * Null before showDialog and after hideDialog or onDestroy; may be re-adopted from a
     * FragmentManager.
     */
    private var selectPathFragment: SelectPathDialogFragment? = null

    companion object {

        const val TAG = "SelectPathController"
    }

    init {
        lifecycle.addObserver(this)
    }

    fun isDialogShowing(): Boolean {
        // False when no fragment is cached, its dialog has not been created yet, or the dialog is
        // not showing.
        return selectPathFragment?.dialog?.isShowing == true
    }

    fun hideDialog(fragmentManager: FragmentManager) {
        val fragment = fragmentManager.findFragmentByTag("SELECT_DIALOG_FRAGMENT_TAG")
        if (fragment is SelectPathDialogFragment) {
            FileManagerLog.debugWithTag(TAG, "hideSelectPathFragmentDialog")
            try {
                // dismissAllowingStateLoss also works after the host has saved its state; any
                // other exception is logged, and the reference is cleared either way.
                fragment.dismissAllowingStateLoss()
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(TAG, "hideSelectPathFragmentDialog: ${e.message}")
            }
        }
        selectPathFragment = null
    }

    fun onStoragePermissionChange(hasStoragePermission: Boolean, fragmentManager: FragmentManager?) {
        FileManagerLog.debugWithTag(TAG, "onStoragePermissionChange hasStoragePermission $hasStoragePermission")
        // The tagged fragment is re-adopted only when nothing is cached.
        if (selectPathFragment == null) {
            // The dialog is looked up by its tag.
            fragmentManager?.findFragmentByTag("SELECT_DIALOG_FRAGMENT_TAG")?.let { fragment ->
                if (fragment is SelectPathDialogFragment) {
                    selectPathFragment = fragment
                    FileManagerLog.debugWithTag(TAG, "onStoragePermissionChange mSelectionPathFragment $selectPathFragment")
                }
            }
        }
        selectPathFragment?.let {
            if (!it.isAdded) {
                FileManagerLog.errorWithTag(TAG, "mSelectionPathFragment is not added, return")
                return
            }
            // Only the first child fragment is checked, and only if it is a BaseVMPanelFragment
            // that is still added.
            val fragments = it.childFragmentManager.fragments
            if (fragments.isEmpty()) {
                FileManagerLog.errorWithTag(TAG, "fragments is empty, return")
                return
            }
            FileManagerLog.debugWithTag(TAG, "it.childFragmentManager.fragments[0] ${fragments[0]}")
            val fragment = fragments[0] as? BaseVMPanelFragment<*>
            if (fragment == null) {
                return
            }
            if (!fragment.isAdded) {
                FileManagerLog.errorWithTag(TAG, "child fragment is not added, return")
                return
            }
            // Granting hides the permission empty view and reloads data only if the view was
            // shown; revoking shows it only if hidden, so repeated calls with the same value do
            // nothing.
            if (hasStoragePermission) {
                FileManagerLog.debugWithTag(
                    TAG, "onStoragePermissionChange isShowPermissionEmptyView ${fragment.isShowPermissionEmptyView}"
                )
                if (fragment.isShowPermissionEmptyView) {
                    fragment.setPermissionEmptyVisible(View.GONE)
                    fragment.onResumeLoadData()
                }
            } else if (!fragment.isShowPermissionEmptyView) {
                fragment.setPermissionEmptyVisible(View.VISIBLE)
            }
        }
    }

    fun refreshFragment() {
        selectPathFragment?.updatePanelUiConfig()
    }

    fun showDialog(fragmentManager: FragmentManager, fromMode: Int, deleteItemIds: String? = null,
                   deleteToList: Bundle? = null, isMultipleMode: Boolean = true) {
        // An existing tagged fragment is removed first so the old panel is not kept alongside the
        // new one; the removal commits with state loss allowed, and failures are only logged.
        val panelFragment = fragmentManager.findFragmentByTag("SELECT_DIALOG_FRAGMENT_TAG") as? SelectPathDialogFragment
        if (panelFragment != null) {
            FileManagerLog.debugWithTag(TAG, "showSelectPathFragmentDialog remove fragment")
            try {
                fragmentManager.beginTransaction()
                    .remove(panelFragment)
                    .commitAllowingStateLoss()
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(TAG, e.message)
            }
        }
        selectPathFragment = null
        // A fresh fragment is created on every call, even when the removal above failed.
        selectPathFragment = SelectPathDialogFragment()
        try {
            selectPathFragment?.setIsShowInMaxHeight(true)
            selectPathFragment?.showPanelForAction(
                fragmentManager = fragmentManager, tag = "SELECT_DIALOG_FRAGMENT_TAG", actionType = fromMode,
                deleteItemIds = deleteItemIds, deleteToList = deleteToList, isMultipleMode = isMultipleMode
            )
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "Failed to show dialog:error=${e.message}")
        }
    }

    fun showDialogWithTitle(fragmentManager: FragmentManager, title: String?) {
        // Has no effect unless a fragment is cached; the title is passed as the selected path with
        // firstLaunch set.
        selectPathFragment?.onFragmentResult(
            fragmentManager = fragmentManager, tag = "SELECT_DIALOG_FRAGMENT_TAG", selectedPath = title,
            fragmentFromTag = null, firstLaunch = true
        )
    }

    fun updateDialogHeight(fragmentManager: FragmentManager?) {
        if (selectPathFragment == null) {
            val fragment = fragmentManager?.findFragmentByTag("SELECT_DIALOG_FRAGMENT_TAG") as? SelectPathDialogFragment
            fragment?.let {
                selectPathFragment = it
            }
        }
        FileManagerLog.verboseWithTag(TAG, "updateDialogHeightIfNeed  $selectPathFragment ")
        selectPathFragment?.refreshDialogLayout()
    }

    override fun onDestroy() {
        // Only the reference is dropped; the dialog itself is not dismissed here.
        selectPathFragment = null
    }
}
