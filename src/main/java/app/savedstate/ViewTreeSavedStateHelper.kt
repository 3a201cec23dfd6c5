package app.savedstate

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

object ViewTreeSavedStateHelper {


    /**
     * Set the [SavedStateRegistryOwner] associated with this [View] tree.
     *
     * @param owner SavedStateRegistryOwner to associate with this view or <code>null</code> to clear the property
     */
    @JvmStatic
    fun View.setViewTreeOwner(owner: SavedStateRegistryOwner?) {
        // Passing null overwrites the tag, which clears the owner for this view.
        this.setTag(R.id.view_tree_saved_state_registry_owner, owner)
    }
}
