package com.oplus.filemanager.addfilepanel.ui

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import app.filelist.FileItem
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment

/**
 * Bottom sheet that hosts AddFilePanelFragment; the files picked there go to the select callback.
 * A tap on the panel's selection bar lays SelectedFilePanelFragment over it; closing that panel
 * shows the picker again with the selection as the list of selected files left it.
 */
class AddFilePanel : COUIBottomSheetDialogFragment(), AddFileDialogInterface, SelectFileDialogInterface {

    var mCurrentPath: String = ""
    private var selectCallback: (List<FileItem>) -> Unit = {}
    private var panelFragment: AddFilePanelFragment? = null
    private var selectedPanel: SelectedFilePanelFragment? = null
    private var panelLifecycle: Lifecycle? = null

    fun setSelectCallback(block: (List<FileItem>) -> Unit) {
        selectCallback = block
    }

    /** limitCount caps how many files may be picked (0: no cap); isExternalReference marks a pick for another app. */
    fun show(
        title: String,
        manager: FragmentManager,
        lifecycle: Lifecycle,
        limitCount: Int = 0,
        isExternalReference: Boolean = false
    ) {
        val panelFragment = AddFilePanelFragment()
        panelFragment.lifeCycle = lifecycle
        panelFragment.title = title
        panelFragment.mCurrentPath = mCurrentPath
        panelFragment.limitCount = limitCount
        panelFragment.isExternalReference = isExternalReference
        panelFragment.addFileClickCallback = { selectCallback(it) }
        panelFragment.setAddFileDialogInterface(this)
        this.panelFragment = panelFragment
        panelLifecycle = lifecycle
        setMainPanelFragment(panelFragment)
        // show() commits a transaction, which would throw once the manager's state is saved.
        if (!manager.isStateSaved) {
            show(manager, TAG)
        }
    }

    override fun dismissDialog() {
        dismiss()
    }

    /** The selected files are the view model's filtered list, which the selected-files panel reads itself. */
    override fun showSelectedFiles(files: List<FileItem>) {
        val main = panelFragment ?: return
        val lifecycle = panelLifecycle ?: return
        if (!main.isAdded || selectedPanel != null) return
        val selected = SelectedFilePanelFragment()
        selected.lifeCycle = lifecycle
        selected.mCurrentPath = mCurrentPath
        selected.addFileClickCallback = { selectCallback(it) }
        selected.setAddFileDialogInterface(this)
        selectedPanel = selected
        // The picker is hidden, not removed: it keeps its pages and the view model its files.
        childFragmentManager.beginTransaction().hide(main).add(main.id, selected).commitNow()
    }

    override fun dismissPanel() {
        val selected = selectedPanel ?: return
        selectedPanel = null
        dialog?.setOnKeyListener(null)
        val main = panelFragment
        val transaction = childFragmentManager.beginTransaction().remove(selected)
        main?.let { transaction.show(it) }
        transaction.commitNow()
        main?.notifyUpdate()
    }

    companion object {
        private const val TAG = "AddFilePanel"
    }
}
