package com.oplus.filebrowser

import com.velvatra.common.utils.HighlightUtil

suspend fun createFolderScrollCoroutine(
        position: Int, fragment: FileBrowserFragment, 
        viewModel: FileBrowserViewModel
) {
    // Set before the rebind so the bound view can pick up the pending position.
    HighlightUtil.setPendingPosition(position)
    // A non-null payload asks the adapter for a partial rebind of this one item.
    fragment.adapter?.notifyItemChanged(position, 0)
    // Reset so the same position is not handled again
    viewModel.scrollPosition.value = -1
}
