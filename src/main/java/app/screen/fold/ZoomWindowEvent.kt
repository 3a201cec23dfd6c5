package app.screen.fold

/**
 * A zoom (floating) window was shown ([active] true) or hidden; [noWindowInfo] is true when the
 * system gave no details of the window.
 */
data class ZoomWindowEvent(private val active: Boolean, val noWindowInfo: Boolean) : ConfigEvent {
    fun isActive(): Boolean = active
}
