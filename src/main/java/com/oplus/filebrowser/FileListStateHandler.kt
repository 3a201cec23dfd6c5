/*
 * Observer that hands each file list state, with the view model, to the fragment's handleItem.
 */
package com.oplus.filebrowser

import com.oplus.filebrowser.FileBrowserViewModel.FileListState

internal class FileListStateHandler(
    private val fragment: FileBrowserFragment,
    private val viewModel: FileBrowserViewModel
) : (FileListState) -> Unit {
    override fun invoke(it: FileListState) {
        fragment.handleItem(it, viewModel)
    }
}
