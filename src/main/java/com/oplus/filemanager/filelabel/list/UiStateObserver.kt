package com.oplus.filemanager.filelabel.list

import android.view.View
import app.filelist.FileItem2
import app.filelist.FileListState
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.utils.LogUtils

/**
 * Pushes each list state to the fragment: the count text always, then either the selection toolbar
 * or the default layout.
 */
class UiStateObserver(
    private val fragment: LabelFileListFragment,
    private val viewModel: LabelListViewModel,
) : (FileListState) -> Unit {

    override fun invoke(uiState: FileListState) {
        LogUtils.debugWithTag("LabelListFragment", "UiModel mUiState =" + uiState.fileList.size + "," + uiState.selected.size + "," + uiState.keyWord)
        fragment.sortEntryView?.setCountText(viewModel.getFileCount())
        // A listModel value of 2 takes the selection path; every other value gets the default
        // layout.
        if (uiState.state.listModel.value == 2) {
            applySelectionToolbar(uiState)
        } else {
            applyDefaultLayout(uiState)
        }
    }

    private fun applyDefaultLayout(uiState: FileListState) {
        val events = fragment.parentViewModel?.events?.value
        fragment.applyPreviewClick(events, fragment.parentViewModel?.events)
        if (uiState.fileList.isEmpty()) {
            fragment.applyShowEmptyView()
        } else {
            fragment.fileEmptyController.hideFileEmptyView()
            fragment.recyclerView?.visibility = View.VISIBLE
        }

        var toolbar = fragment.toolbarStatic
        if (toolbar != null) {
            fragment.updateScanModeItemDefault(toolbar)
            fragment.applyEditItemVisible(toolbar)
            fragment.applyEditItem(toolbar, fragment.isChildDisplay)
        }

        // Only an ArrayList reaches the adapter, and the unchecked cast below relies on this
        // check. Other list types leave the adapter unchanged.
        if (uiState.fileList is ArrayList<*>) {
            val recyclerAdapter = fragment.adapter
            if (recyclerAdapter != null) {
                recyclerAdapter.postUpdate {
                    // The adapter is read again inside postUpdate because the fragment may have
                    // dropped it before the update runs.
                    val adapter2 = fragment.adapter
                    if (adapter2 != null) {
                        adapter2.setKey(uiState.keyWord)
                        fragment.folderTransformAnimatorStatic.setConsume(true)
                        adapter2.setDataWithDefaults(
                            uiState.fileList as ArrayList<FileItem2>,
                            uiState.selected
                        )
                    }
                }
            }
        }
    }

    private fun applySelectionToolbar(uiState: FileListState) {
        var toolbar: COUIToolbar? = fragment.toolbarStatic
        if (toolbar != null) {
            fragment.applySelectionToolbar(toolbar)
        }
        if (uiState.fileList is ArrayList<*>) {
            fragment.folderTransformAnimatorStatic.setConsume(true)
            val recyclerAdapter = fragment.adapter
            if (recyclerAdapter != null) {
                recyclerAdapter.postUpdate {
                    val adapter2 = fragment.adapter
                    if (adapter2 != null) {
                        adapter2.setDataWithDefaults(
                            uiState.fileList as ArrayList<FileItem2>,
                            uiState.selected
                        )
                    }
                    // This runs even when the adapter is gone by then.
                    fragment.applyPreviewFiles(fragment.parentViewModel?.selectedFiles)
                }
            }
        }
    }
}
