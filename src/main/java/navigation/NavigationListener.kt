package navigation

/** Told when the bottom tool bar has finished sliding in or out. */
interface NavigationListener {
    fun onShowAnimationEnd() {}

    fun onHideAnimationEnd() {}
}
