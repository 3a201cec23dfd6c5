package app.screen.fold

/**
 * The layout direction changed (left-to-right or right-to-left); [layoutDirection] is the new one.
 */
data class LayoutDirectionEvent(val layoutDirection: Int) : ConfigEvent
