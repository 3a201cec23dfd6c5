package app.edgeinsets

/**
 * Told the bottom padding a root view took from the insets, and the navigation bar's height when
 * the bar is hidden (else 0).
 */
fun interface BottomPaddingUpdater {
    fun onPaddingBottomChanged(paddingBottom: Int, navPaddingBottom: Int)
}
