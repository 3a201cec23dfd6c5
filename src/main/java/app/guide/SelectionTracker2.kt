/*
 * Records whether the last list item has type 104, and its index. updateData must run on each data
 * change to keep the getters current.
 */
package app.guide

import app.filelist.FileItem2
import com.velvatra.common.base.BaseSelectionRecycleAdapter

class SelectionTracker2(val adapter: BaseSelectionRecycleAdapter) {
    private var lastIndex = -1
    private var hasTrailingItem = false

    fun updateData(data: List<FileItem2>) {
        if (data.isNotEmpty() && data.last().itemType == 104) {
            lastIndex = data.size - 1
            hasTrailingItem = true
        } else {
            // lastIndex keeps its old value here, so check hasTrailingItem before using
            // trailingItemIndex.
            hasTrailingItem = false
        }
    }

    fun trailingItemIndex(): Int = lastIndex

    fun hasTrailingItem(): Boolean = hasTrailingItem
}
