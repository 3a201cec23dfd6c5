/*
 * Reacts to a new-folder position by halting any scroll and jumping the grid to that row, then
 * launches a Default coroutine that highlights the row after a delay.
 */
package com.oplus.filebrowser

import androidx.lifecycle.lifecycleScope
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.FileManagerLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CreateFolderObserver(
    private val viewModel: FileBrowserViewModel,
    private val fragment: FileBrowserFragment
) : Function1<Int?, Unit> {
    override operator fun invoke(position: Int?) {
        this.onCreateFolderPositionChanged(position)
    }

    fun onCreateFolderPositionChanged(position: Int?) {
        // Positions are ignored until the display mode has finished its initial setup.
        if (!viewModel.displayModeState.initState) return
        // -1 is the value createFolderScrollCoroutine writes back to scrollPosition once a
        // position has been handled.
        if (position != null && position == -1) return

        val tmpRecyclerView = fragment.fragmentRecyclerView
        if (tmpRecyclerView == null || tmpRecyclerView.scrollState != 0) {
            val recyclerView = fragment.fragmentRecyclerView
            recyclerView?.stopScroll()
        }

        FileManagerLog.debugWithTag(
            "FileBrowserFragment", "startCreateFolderObserve position:" + position
                    + ", current scroll state:" + fragment.fragmentRecyclerView?.scrollState
        )

        val offset = DensityUtils.dpToPx(fragment.requireContext(), 0)
        // The jump comes first so the row is laid out before the delayed highlight; the offset is
        // a 0 dp conversion, negated.
        fragment.gridLayoutManager?.scrollToPositionWithOffset(position!!, -offset)

        fragment.lifecycleScope.launch(Dispatchers.Default) {
            createFolderDelayCoroutine(position!!, fragment, viewModel)
        }
    }
}
