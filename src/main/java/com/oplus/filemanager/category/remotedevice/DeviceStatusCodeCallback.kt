/*
 * Passes each received code, together with the stored view model, to the fragment's list-mode
 * update.
 */
package com.oplus.filemanager.category.remotedevice

class DeviceStatusCodeCallback(
    private val fragment: CategoryRemoteFileFragment,
    private val model: CategoryRemoteFileViewModel,
) : (Int) -> Unit {

    override fun invoke(code: Int) {
        fragment.updateListMode(model, code)
    }
}
