/*
 * A callable that, when the fragment has an adapter, applies the state's search keyword and
 * switches folder-transform animations to instant. It then sets the file list and selection from
 * the same `FileListState`.
 */
package com.oplus.filemanager.shortcutfolder.ui

import app.filelist.BaseFileBean
import app.filelist.FileListState

class ShowLoadedKeyAction(
    private val fragment: ShortcutFolderFragment,
    private val state: FileListState
) : () -> Unit {

    override fun invoke() {
        val iFileListAdapter = fragment.adapter
        iFileListAdapter?.let {
            iFileListAdapter.setKey(state.keyWord)
            fragment.mFolderTransformAnimator.setInstantAnimations(true)
            iFileListAdapter.setData(state.fileList as ArrayList<BaseFileBean>, state.selected)
        }
    }
}
