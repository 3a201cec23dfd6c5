package navigation

import app.callback.ActivityResultCallback

/**
 * What a screen with a bottom navigation bar offers its fragments: showing and hiding the bar
 * while items are selected, and enabling its items for the current selection.
 */
interface NavigationInterface {
    fun showNavigation()

    fun hideNavigation()

    /**
     * isEnable: something is selected; hasDrm: the selection holds a DRM file; hasExternal: it
     * holds a file the actions can't reach (Android/data, an encrypted or compressed file).
     */
    fun setNavigateItemAble(isEnable: Boolean, hasDrm: Boolean, hasExternal: Boolean = false)

    /** Hands the activity a callback for the result of an activity it starts for a file action. */
    fun setActionResultListener(actionActivityResultListener: ActivityResultCallback) {}
}
