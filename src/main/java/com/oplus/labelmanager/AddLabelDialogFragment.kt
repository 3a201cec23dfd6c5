/*
 * A bottom-sheet dialog that hosts one AddLabelPanelFragment, created on the first showPanel and
 * kept for later calls, and passes mFileList to it before showing.
 */
package com.oplus.labelmanager

import androidx.fragment.app.FragmentManager
import android.content.DialogInterface
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import app.filelist.FileItem

class AddLabelDialogFragment : COUIBottomSheetDialogFragment() {
    var panelFragment: AddLabelPanelFragment? = null
    var mFileList: List<FileItem> = ArrayList()
    fun showPanel(fragmentManager: FragmentManager, tag: String) {
        val panel = panelFragment ?: AddLabelPanelFragment().also {
            panelFragment = it
        }
        // mFileList must be set before showPanel, since it is handed to the panel here.
        panel.setMFileList(mFileList)
        // Shown only when not yet added; an added dialog just gets replacePanelFragment(panel).
        if (!isAdded) {
            setMainPanelFragment(panel)
            show(fragmentManager, tag)
        } else {
            replacePanelFragment(panel)
        }
    }
}
