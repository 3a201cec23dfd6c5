/*
 * Shows the add-label bottom sheet for a list of files and finds any earlier
 * AddLabelDialogFragment by one fixed tag in the given FragmentManager. It registers itself as a
 * lifecycle observer when constructed and keeps the last shown fragment. On onDestroy it clears
 * that fragment's dismiss listener and drops the reference. isPanelShowing and setDismissListener
 * look the fragment up by the same tag, so a recreated owner can reach a fragment the
 * FragmentManager restored.
 */
package com.oplus.labelmanager

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import android.content.DialogInterface
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.LogUtils
import app.filelist.FileItem

class AddFileLabelController(lifecycle: Lifecycle) : BaseLifeController {
    private var dialogFragment: AddLabelDialogFragment? = null

    init {
        lifecycle.addObserver(this)
    }

    fun showPanel(fragmentManager: FragmentManager, fileList: ArrayList<FileItem>, dismissListener: DialogInterface.OnDismissListener? = null) {
        try {
            val existingFragment = fragmentManager.findFragmentByTag(ADD_LABEL_DIALOG_FRAGMENT_TAG) as? AddLabelDialogFragment
            existingFragment?.let {
                // The existing fragment is removed synchronously before it is reused, so in its
                // showPanel isAdded is false and it is shown again instead of swapping its panel.
                fragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            }
            // Only a newly created fragment gets setIsShowInMaxHeight(false); a reused one keeps its earlier
            // setting.
            dialogFragment = existingFragment ?: AddLabelDialogFragment().apply { setIsShowInMaxHeight(false) }
            dialogFragment?.mFileList = fileList
            dialogFragment?.showPanel(fragmentManager, ADD_LABEL_DIALOG_FRAGMENT_TAG)
            dialogFragment?.setOnDismissListener(dismissListener)
        } catch (e: Exception) {
            LogUtils.errorWithTag(TAG, "Failed to show dialog:error=${e.message}")
        }
    }

    fun isPanelShowing(fragmentManager: FragmentManager): Boolean {
        // False when no fragment has the tag or when its dialog does not exist yet.
        return (fragmentManager.findFragmentByTag(ADD_LABEL_DIALOG_FRAGMENT_TAG) as? AddLabelDialogFragment)?.dialog?.isShowing ?: false
    }

    fun setDismissListener(fragmentManager: FragmentManager, dismissListener: DialogInterface.OnDismissListener?) {
        val panel = fragmentManager.findFragmentByTag(ADD_LABEL_DIALOG_FRAGMENT_TAG) as? AddLabelDialogFragment
        if (panel != null) {
            LogUtils.debugWithTag(TAG, "setOnDismissListener $panel")
            panel.setOnDismissListener(dismissListener)
        }
    }

    override fun onDestroy() {
        dialogFragment?.setOnDismissListener(null)
        dialogFragment = null
    }

    companion object {
        private const val TAG = "AddFileLabelController"
        private const val ADD_LABEL_DIALOG_FRAGMENT_TAG = "ADD_LABEL_DIALOG_FRAGMENT_TAG"
    }
}
