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
            "AlbumFragment mUiState =${state.getFileList().size},${state.getSelected().size},${state.getKeyWord()},${state.getState()}"
        )
        // 2 is the selection mode
        if (state.getState().getStateLive().value != 2) {
            val itemState = fragment.getFragmentViewModel()?.getEvents()?.value
            fragment.dispatchItemClick(itemState, fragment.getFragmentViewModel()?.getEvents())
            // An empty list shows the empty view; otherwise the empty flag is cleared and the
            // empty controller refreshed.
            if (state.getFileList().isEmpty()) {
                fragment.showEmptyViewFromFragment()
            } else {
                fragment.setHasShowEmpty(false)
                fragment.getEmptyController().refresh()
            }
            fragment.getMenuToolbar()?.let {
                fragment.updateScanModeMenu(it)
                fragment.updateEditVisibility(it)
            }
            val fileList = state.getFileList()
            // A file list that is not an ArrayList leaves the adapter untouched.
            if (fileList is ArrayList<*>) {
                val scanMode = viewModel.getScanModeLiveData().value
                // Scan mode 1 goes through applyListState; every other mode sets adapter data
                // directly.
                if (scanMode == 1) {
                    fragment.applyListState(state)
                } else {
                    fragment.getAdapter()?.setData(fileList as ArrayList<MediaItem>, state.getSelected())
                }
            }
        } else {
            // In selection mode the empty view and menus stay as they are; only count, data and
            // selection are refreshed.
            fragment.getMenuToolbar()?.let {
                fragment.updateToolbarCount(it)
            }

            val fileList = state.getFileList()
            if (fileList is ArrayList<*>) {
                fragment.getAdapter()?.setData(fileList as ArrayList<MediaItem>, state.getSelected())
                // Selection is dispatched only when adapter data was set from an ArrayList.
                fragment.dispatchSelectionChange(fragment.getFragmentViewModel()?.getSelectedFiles())
            }
        }
    }
}
