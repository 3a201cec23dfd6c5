/*
 * Forwards the selection state's wrapper list and selected list, along with the fragment's
 * isChildDisplayOf() result, to the label controller when invoked.
 */
package com.oplus.filemanager.filelabel.ui

import labellist.LabelController

internal class BindLabelSelectionAction(
    private val controller: LabelController,
    private val state: MainLabelViewMode.SelectionState,
    private val fragment: MainFileLabelFragment
) : Function0<Unit> {
  override fun invoke() {
    controller.bindSelection(state.getWrapperList(), state.selectedList, fragment.isChildDisplayOf())
  }
}
