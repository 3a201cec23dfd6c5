/*
 * Passes each non-null position model to the fragment, then sets the view model value back to
 * null, which this handler skips.
 */
package com.oplus.filebrowser

import com.oplus.filebrowser.FileBrowserViewModel.PositionModel

internal class PositionModelHandler(
    private val fragment: FileBrowserFragment,
    private val viewModel: FileBrowserViewModel
) : (PositionModel?) -> Unit {
    override fun invoke(it: PositionModel?) {
        if (it == null) return
        fragment.handleResult(viewModel, it)
        viewModel.positionModel.value = null
    }
}
