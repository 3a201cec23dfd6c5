/*
 * Wraps a SavedStateRegistry for a SavedStateOwner: performAttach hands a Recreator for the owner
 * and the registry to the owner's lifecycle, performRestore passes a saved Bundle to the registry,
 * and performSave writes the registry's state out. The checks refuse attach unless the lifecycle
 * reports INITIALIZED, and refuse restore once it reports STARTED or later; since performRestore
 * attaches on demand, it may be called without performAttach.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

/**
 * The constructor is private, so instances come only from create.
 */
class SavedStateController private constructor(private val owner: SavedStateOwner){
    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()
    /**
     * Set once performAttach gets past its check, so performRestore attaches only when it has not
     * happened yet.
     */
    private var attached = false

    fun performAttach(){
        val lifecycle = owner.getLifecycle()
        // A failed check throws IllegalStateException with this message before anything is
        // registered.
        check(lifecycle.b() === Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.a(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        // Restoring before attaching would leave the registry unbound to the lifecycle, so attach
        // happens first here.
        if (!attached) {
            performAttach()
        }
        val lifecycle = owner.getLifecycle()
        check(!lifecycle.b().isAtLeast(Lifecycle.State.STARTED)) { ("performRestore cannot be called when owner is " + lifecycle.b()) }
        savedStateRegistry.f(savedState)
    }


    /**
     * Fills the caller's bundle in place rather than returning a new one.
     */
    fun performSave(outBundle: Bundle) {
        savedStateRegistry.g(outBundle)
    }

    companion object {
        /**
         * Creates SavedStateController and associate it with an owner.
         *
         * @param owner an owner of saved state
         * @return an instance of SavedStateController.
         */
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }

}
