package navigation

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
}
