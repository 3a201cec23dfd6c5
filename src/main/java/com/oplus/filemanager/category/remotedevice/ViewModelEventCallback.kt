/*
 * Forwards each position event to the fragment, then clears the view model's position value so a
 * handled event is not kept as the current one.
 */
package com.oplus.filemanager.category.remotedevice

class ViewModelEventCallback(
    private val fragment: CategoryRemoteFileFragment,
    private val model: CategoryRemoteFileViewModel,
) : (CategoryRemoteFileViewModel.PositionModel) -> Unit {

    override fun invoke(event: CategoryRemoteFileViewModel.PositionModel) {
        fragment.onPositionModelChanged(model, event)
        model.positionModel.value = null
    }
}
