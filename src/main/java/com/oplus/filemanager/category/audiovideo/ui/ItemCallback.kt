/*
 * Applies each FileListState to the fragment through applyUiStateOf, along with the view model. A
 * null state throws at the !! unwrap, so null states are never delivered quietly.
 */
package com.oplus.filemanager.category.audiovideo.ui

import app.filelist.FileListState

class ItemCallback(
    private val fragment: CategoryAudioFragment,
    private val viewModel: CategoryAudioViewModel
) : (FileListState?) -> Unit {

    fun onItemChanged(uiState: FileListState?) {
        CategoryAudioFragment.applyUiStateOf(fragment, uiState!!, viewModel)
    }

    override fun invoke(uiState: FileListState?) {
        onItemChanged(uiState)
    }
}
