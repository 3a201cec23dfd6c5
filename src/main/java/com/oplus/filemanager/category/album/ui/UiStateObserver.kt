/*
 * Applies each new file-list state to the album fragment after logging its sizes, keyword and
 * state model. Outside selection mode, it re-applies any preview file, shows or hides the empty
 * view, refreshes the toolbar menus and pushes the list to the fragment or adapter. In selection
 * mode, it refreshes the toolbar selection, pushes the list and runs the selection handling again.
 */
package com.oplus.filemanager.category.album.ui

import app.filelist.FileListState
import com.velvatra.common.utils.FileManagerLog
import media.MediaItem

private class UiStateObserver(
    private val fragment: AlbumFragment,
    private val viewModel: AlbumFragmentViewModel
) : (FileListState) -> Unit {
    override fun invoke(state: FileListState) {
        FileManagerLog.debugWithTag(
            "AlbumFragment",
            "AlbumFragment mUiState =${state.fileList.size},${state.selectedList.size},${state.keyWord},${state.stateModel}"
        )
        // 2 is the selection mode
        if (state.stateModel.getListModel().value != 2) {
            val itemState = fragment.getFragmentViewModel()?.previewFile?.value
            itemState?.let { fragment.handleItemClick(it, fragment.getFragmentViewModel()?.previewFile) }
            if (state.fileList.isEmpty()) {
                fragment.showEmptyView()
            } else {
                fragment.hasShowEmpty = false
                fragment.getMFileEmptyController().hideEmptyView()
            }
            fragment.toolbar?.let {
                fragment.updateScanModeMenu(it)
                fragment.updateEditMenuVisibility(it)
            }
            val fileList = state.fileList
            // Data is pushed only when the list is an ArrayList, so other list types leave the
            // shown data unchanged. Scan mode 1 goes through setListData with the whole state. Any
            // other value, including null, sends the list straight to the adapter.
            if (fileList is ArrayList<*>) {
                val scanMode = viewModel.scanModeLiveData.value
                if (scanMode == 1) {
                    fragment.setListData(state)
                } else {
                    fragment.adapter?.setData(fileList as ArrayList<MediaItem>, state.selectedList)
                }
            }
        } else {
            fragment.toolbar?.let {
                fragment.updateToolbarSelection(it)
            }

            val fileList = state.fileList
            if (fileList is ArrayList<*>) {
                fragment.adapter?.setData(fileList as ArrayList<MediaItem>, state.selectedList)
                fragment.handleSelectionChange(fragment.getFragmentViewModel()?.getSelectedFiles() ?: emptyList())
            }
        }
    }
}
