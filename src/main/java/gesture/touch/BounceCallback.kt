package gesture.touch

/**
 * Told by a bounce layout when its footer has been pulled far enough to load more.
 */
fun interface BounceCallback {
    fun startLoadingMore()
}
