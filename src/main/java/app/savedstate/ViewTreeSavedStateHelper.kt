package app.savedstate

import android.view.View

object ViewTreeSavedStateHelper {


    /**
     * Set the [SavedStateOwner] associated with this [View] tree.
     *
     * @param owner SavedStateOwner to associate with this view or <code>null</code> to clear the property
     */
    @JvmStatic
    fun View.setViewTreeOwner(owner: SavedStateOwner?) {
        // Passing null overwrites the tag, which clears the owner for this view.
        this.setTag(R.id.view_tree_saved_state_registry_owner, owner)
    }
}
