/*
 * Observer adapter that passes each scroll position, together with the view model, to the
 * fragment's own handler; a null position throws at the !! unwrap.
 */
package com.oplus.filebrowser

internal class ScrollPositionObserver(
    private val fragment: FileBrowserFragment,
    private val viewModel: FileBrowserViewModel
) : Function1<Int?, Unit> {
    override operator fun invoke(position: Int?) {
        this.onScrollPositionChanged(position)
    }

    fun onScrollPositionChanged(position: Int?) {
        fragment.onScrollPositionChanged(viewModel, position!!)
    }
}
