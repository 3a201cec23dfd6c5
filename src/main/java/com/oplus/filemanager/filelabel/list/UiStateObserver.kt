/*
 * Applies each FileListState emission to the label file list fragment. It first updates the item
 * count, then branches on the list model: value 2 takes the selection-toolbar path, and any other
 * value takes the normal layout path. Both paths push the file list and selection into the adapter
 * only inside checkComputingAndExecute, with instant folder animations enabled, and only when the
 * list is an ArrayList. The normal path also handles the empty view, the toolbar items and the
 * preview of a clicked file. The selection path refreshes the select toolbar and previews the
 * selected files.
 */
package com.oplus.filemanager.filelabel.list

import android.view.View
import app.filelist.FileItem2
import app.filelist.FileListState
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.utils.LogUtils

class UiStateObserver(
    private val fragment: LabelFileListFragment,
    private val viewModel: LabelListViewModel,
) : (FileListState) -> Unit {

    override fun invoke(uiState: FileListState) {
        LogUtils.debugWithTag("LabelListFragment", "UiModel mUiState =" + uiState.fileList.size + "," + uiState.selected.size + "," + uiState.keyWord)
        // The shown count comes from the view model's getRealFileSize, not from
        // uiState.fileList.size.
        fragment.mSortEntryView?.setCountText(viewModel.getRealFileSize())
        if (uiState.state.getListModel().value == 2) {
            applySelectionToolbar(uiState)
        } else {
            applyDefaultLayout(uiState)
        }
    }

    private fun applyDefaultLayout(uiState: FileListState) {
        // Re-runs the preview for whatever the fragment view model currently holds as the selected
        // file; both the value and the live data may be null.
        val events = fragment.fragmentViewModel?.previewSelectedFile?.value
        fragment.previewClickedFile(events, fragment.fragmentViewModel?.previewSelectedFile)
        // An empty list shows the empty view but still goes on to refresh the toolbar and hand the
        // empty list to the adapter.
        if (uiState.fileList.isEmpty()) {
            fragment.showEmptyView()
        } else {
            fragment.mFileEmptyController.hideEmptyView()
            fragment.recyclerView?.visibility = View.VISIBLE
        }

        var toolbar = fragment.toolbar
        if (toolbar != null) {
            fragment.updateScanModeItemIcon(toolbar)
            fragment.updateEditItemVisible(toolbar)
            fragment.updateEditItem(toolbar, fragment.mIsChildDisplay)
        }

        // A fileList that is not an ArrayList is skipped and the adapter keeps its old data; this
        // check is what makes the unchecked cast below hold.
        if (uiState.fileList is ArrayList<*>) {
            val recyclerAdapter = fragment.mAdapter
            if (recyclerAdapter != null) {
                // The adapter is read again inside the block rather than reusing recyclerAdapter,
                // so the block acts on whatever adapter the fragment holds when it runs.
                recyclerAdapter.checkComputingAndExecute {
                    val adapter2 = fragment.mAdapter
                    if (adapter2 != null) {
                        // Only this path sets the search keyword; the selection path leaves the
                        // previous one in place.
                        adapter2.setKey(uiState.keyWord)
                        fragment.mFolderTransformAnimator.setInstantAnimations(true)
                        adapter2.setData(
                            uiState.fileList as ArrayList<FileItem2>,
                            uiState.selected
                        )
                    }
                }
            }
        }
    }

    private fun applySelectionToolbar(uiState: FileListState) {
        var toolbar: COUIToolbar? = fragment.toolbar
        if (toolbar != null) {
            fragment.refreshSelectToolbar(toolbar)
        }
        if (uiState.fileList is ArrayList<*>) {
            // Unlike the default path, instant animations are turned on here before the adapter
            // check, so this happens even when there is no adapter.
            fragment.mFolderTransformAnimator.setInstantAnimations(true)
            val recyclerAdapter = fragment.mAdapter
            if (recyclerAdapter != null) {
                recyclerAdapter.checkComputingAndExecute {
                    val adapter2 = fragment.mAdapter
                    if (adapter2 != null) {
                        adapter2.setData(
                            uiState.fileList as ArrayList<FileItem2>,
                            uiState.selected
                        )
                    }
                    // Runs after setData and whether or not the adapter was present, previewing
                    // the currently selected files.
                    fragment.previewEditedFiles(fragment.fragmentViewModel?.getSelectedFiles())
                }
            }
        }
    }
}
