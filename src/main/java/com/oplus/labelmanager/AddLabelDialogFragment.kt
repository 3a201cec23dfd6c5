package com.oplus.labelmanager

import androidx.fragment.app.FragmentManager
import com.coui.appcompat.panel.f_2
import filebean.FileItem

class AddLabelDialogFragment : f_2() {
    var panelFragment: AddLabelPanelFragment? = null
    var mFileList: List<FileItem> = ArrayList()
    fun showPanel(fragmentManager: FragmentManager, tag: String) {
        // The panel fragment is made once and reused, taking the latest file list on each call.
        val panel = panelFragment ?: AddLabelPanelFragment().also {
            panelFragment = it
        }
        panel.setMFileList(mFileList)
        // Shown only when not yet added; an added dialog just gets i1(panel).
        if (!isAdded) {
            m1(panel)
            show(fragmentManager, tag)
        } else {
            i1(panel)
        }
    }
}
