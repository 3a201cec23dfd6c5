/*
 * Hosts a bottom-sheet dialog that wraps an AddFilePanelFragment, which is created lazily in
 * showAddFilePanel and then driven through forwarding calls. Callers should set the click listener
 * before showAddFilePanel, because that is where the listener is copied onto the panel. Until a
 * panel exists, updateData, showNoFileView and hideNoFileView do nothing. A refresh closes the
 * dialog, and recreation from saved state dismisses it instead of restoring it.
 */
package com.oplus.filemanager.filelabel.controller

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.velvatra.common.utils.FileManagerLog

class AddFileDialog : COUIBottomSheetDialogFragment(), FileLabelRefresher{
    private var panelFragment: AddFilePanelFragment? = null
    private var addFileClickListener: AddFileClickListener? = null

    override fun refresh() {
        dialog?.dismiss()
    }

    fun hideNoFileView() {
        panelFragment?.hideNoFileView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileManagerLog.debugWithTag(TAG, "onCreate savedInstanceState: $savedInstanceState")
        // When recreated from saved state, the dialog dismisses itself, so it does not come back
        // with a stale panel.
        if (savedInstanceState != null){
            dismiss()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag(TAG, "onDestroy")
        dismissAllowingStateLoss()
        onDestroyView()
        // Clearing the reference makes the next showAddFilePanel build a fresh
        // AddFilePanelFragment.
        panelFragment = null
    }

    fun setAddFileClickListener(addFileClickListener: AddFileClickListener) {
        this.addFileClickListener = addFileClickListener
    }

    fun showNoFileView() {
        panelFragment?.showNoFileView()
    }

    fun updateData(data: List<*>, selectionArray: List<*>) {
        // Hides the loading view, hands the new list and selection to the panel's adapter, then
        // redraws every row.
        panelFragment?.showLoadingView(false)
        panelFragment?.adapter?.setData(data, selectionArray)
        panelFragment?.adapter?.notifyDataSetChanged()
    }

    fun showAddFilePanel(
        title: String,
        manager: FragmentManager,
        lifecycle: Lifecycle
    ) {
        FileManagerLog.debugWithTag(TAG, "showAddFilPanelFragment title: $title")
        if (panelFragment == null) {
            panelFragment = AddFilePanelFragment()
        }
        panelFragment?.lifeCycle = lifecycle
        panelFragment?.title = title
        panelFragment?.setAddFileDialogInterface(this)
        panelFragment?.addFileClickListener = addFileClickListener

        setMainPanelFragment(panelFragment)
        // The panel is still configured, but show is skipped once the manager has saved its state,
        // so no transaction is committed after onSaveInstanceState.
        if (!manager.isStateSaved) {
            this.show(
                manager,
                ADD_FILE__DIALOG_FRAGMENT_TAG
            )
        }
    }

    companion object {
        private const val TAG = "AddFileDialogFragment"
        private const val ADD_FILE__DIALOG_FRAGMENT_TAG = "ADD_FILE__DIALOG_FRAGMENT_TAG"
    }

}
