/*
 * A callable that gives the adapter, when one exists, the loaded file list and selection from a
 * `FileListState`. It then passes the view model's currently selected files to the fragment's
 * preview handling.
 */
package com.oplus.filemanager.shortcutfolder.ui

import app.filelist.BaseFileBean
import app.filelist.FileListState

class ShowLoadedFilesAction(
    private val fragment: ShortcutFolderFragment,
    private val state: FileListState
) : () -> Unit {

    override fun invoke() {
        val iFileListAdapter = fragment.adapter
        iFileListAdapter?.let {
            iFileListAdapter.setData(state.fileList as ArrayList<BaseFileBean>, state.selected)
        }
        fragment.handlePreviewResult(fragment.fragmentViewModel?.getSelectedFiles())
    }
}
