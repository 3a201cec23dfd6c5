/*
 * Logs an empty debug line under the fragment's tag, then hands each UI model, together with the
 * stored view model, to the fragment.
 */
package com.oplus.filemanager.category.remotedevice

import com.velvatra.common.utils.FileManagerLog

class ViewModelStateCallback(
    private val fragment: CategoryRemoteFileFragment,
    private val model: CategoryRemoteFileViewModel,
) : (CategoryRemoteFileViewModel.UiModel) -> Unit {

    override fun invoke(event: CategoryRemoteFileViewModel.UiModel) {
        FileManagerLog.debugWithTag(TAG, "")
        fragment.onFileUiModelChanged(event, model)
    }

    private companion object {
        const val TAG = "CategoryRemoteFileFragment"
    }
}
