package app.screen.fold

/**
 * The window's size changed; [screenSize] is the size the monitor observed.
 */
data class ScreenSizeEvent(val screenSize: Any) : ConfigEvent
