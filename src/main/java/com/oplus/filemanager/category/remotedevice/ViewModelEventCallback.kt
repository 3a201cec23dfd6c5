package com.oplus.filemanager.category.remotedevice

class ViewModelEventCallback(
    private val fragment: CategoryRemoteFileFragment,
    private val model: CategoryRemoteFileViewModel,
) : (CategoryRemoteFileViewModel.ViewModelEvent) -> Unit {

    override fun invoke(event: CategoryRemoteFileViewModel.ViewModelEvent) {
        fragment.onModelDataChanged(model, event)
        // Clears the event once it is handled, so a re-attached observer does not receive it
        // again.
        model.getEvents().value = null
    }
}
