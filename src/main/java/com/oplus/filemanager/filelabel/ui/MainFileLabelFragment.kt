package com.oplus.filemanager.filelabel.ui

import com.velvatra.common.utils.Log

/**
 * Returns the observer that redraws the label list whenever the selection state changes.
 */
fun MainFileLabelFragment.uiStateObserver(): (MainLabelViewMode.SelectionState) -> Unit {
    return observer@{ state ->
        if (!isPullRefreshing()) {
            Log.debug("MainFileLabelFragment", "mIsReloaded false,autoRefresh")
            getBounceLayout()?.autoRefresh()
        } else {
            resetBounceStatic()
        }
        Log.debug("MainFileLabelFragment", "uiState setData mAllLabelsWithFilesList size = " + state.allLabelsWithFiles().size + ", allLabelsSize = " + state.allLabelsSize() + ", SelectedLabels size = " + state.selectedLabels().size)
        val selectionMode = getViewModeOf()?.getStateModel()?.getModeLiveData()?.value
        if (selectionMode == 2) {
            getCollapsingToolbarOf()?.let { applyTitleStatic(buildSelectionTitleStatic(it)) }
        }
        // 0 and 8 are View.VISIBLE and View.GONE, so the tips show only when no label has files.
        if (state.allLabelsWithFiles().isEmpty()) {
            updateLabelTipsVisibility(0)
        } else {
            updateLabelTipsVisibility(8)
        }
        val adapter = getLabelAdapter() ?: return@observer
        adapter.submitAction(LabelController.BindLabelSelectionAction(adapter, state, this))
        if (isChildDisplayOf()) {
            val selectedLabelId = getViewModeOf()?.getSelectedLabelId()
            // A selected id of 0 is sent to the parent with no name, and the rename reset below is
            // skipped.
            if (selectedLabelId != null && selectedLabelId == 0L) {
                notifyParentLabelStatic(null, 0L)
                return@observer
            } else if (isRenameModeOf() || getViewModeOf()?.let { adapter.getCurrentLabelId() == it.getSelectedLabelId() } != true) {
                setRenameModeStatic(false)
                adapter.submitAction(LabelController.ResetLabelCountAction(adapter, this))
                val viewModeOf = getViewModeOf()
                val notifyLabelInfo = state.allLabelsWithFiles().firstOrNull { notifyInfo -> notifyInfo.getLabelEntity()?.getId() == viewModeOf?.getSelectedLabelId() }?.getLabelEntity()
                // The parent is not notified when no listed label matches the selected id.
                if (notifyLabelInfo != null) {
                    notifyParentLabelStatic(notifyLabelInfo.getName(), notifyLabelInfo.getId())
                }
            } else {
                return@observer
            }
        }
    }
}
