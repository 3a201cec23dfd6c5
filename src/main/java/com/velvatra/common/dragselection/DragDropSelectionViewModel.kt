/*
 * A selection view model for the drag-and-drop list. It always reports the list layout to the
 * selection tracker, only logs on delayed load, and always reports a real file size of zero.
 */
package com.velvatra.common.dragselection

import com.velvatra.common.utils.FileManagerLog
import com.oplus.dropdrag.SelectionTracker
import app.filelist.SelectionViewModel

class DragDropSelectionViewModel : SelectionViewModel() {
    companion object {
        private const val TAG = "DragDropSelectionViewModel"
    }

    /**
     * 获取选择布局类型
     */
    override fun getSelectionLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return SelectionTracker.LAYOUT_TYPE.LIST
    }

    override fun onDelayedLoad() {
        FileManagerLog.debugWithTag(TAG, "loadData")
    }

    override fun getRealFileSize(): Int {
        return 0
    }
}
