/*
 * Adapts the app's SelectionViewModel to the drag-drop library's SelectionDelegate. Keys arrive as
 * untyped objects and are converted to Int positions before reaching the view model. When the view
 * model is null, queries fall back to an empty list, false or the list layout.
 */
package com.velvatra.common.dragselection

import com.oplus.dropdrag.SelectionDelegate
import com.oplus.dropdrag.SelectionTracker
import app.filelist.SelectionViewModel

class SelectionDelegateAdapter(private val viewModel: SelectionViewModel?) : SelectionDelegate() {

    override fun getSelectionList(): List<*> {
        return viewModel?.getSelectedKeys() ?: ArrayList<Any>()
    }

    override fun isInSelectMode(): Boolean {
        return viewModel?.isSelectionMode() ?: false
    }

    override fun enterSelectionMode(key: Any?): Boolean {
        // The key must be a Number. A null or non-numeric key makes the cast throw.
        return enterSelectionModeAt((key as Number).toInt())
    }

    override fun isItemSelected(key: Any?): Boolean {
        return isSelectedItem((key as Number).toInt())
    }

    override fun getLayoutType(): SelectionTracker.LAYOUT_TYPE {
        return viewModel?.getSelectionLayoutType() ?: SelectionTracker.LAYOUT_TYPE.LIST
    }

    override fun selectItems(keys: java.util.ArrayList<*>): Boolean {
        // True only when a view model exists and selectItems2 returns true. Every key must be a
        // Number.
        return viewModel?.selectItems2(keys.map { (it as Number).toInt() }) == true
    }

    override fun deselectItems(key: java.util.ArrayList<*>): Boolean {
        return viewModel?.deselectItems2(key.map { (it as Number).toInt() }) == true
    }

    override fun canDragDrop(): Boolean {
        // Dragging is allowed only when disconnectPcIfNeeded returns true. A null view model
        // disallows it.
        return viewModel?.disconnectPcIfNeeded() == true
    }

    /**
     * 进入选择模式
     * @param position item位置
     */
    fun enterSelectionModeAt(position: Int): Boolean {
        // With no view model, the position is ignored and false is returned.
        if (viewModel != null) {
            return viewModel.enterSelectionMode2(position)
        }
        return false
    }

    /**
     * 判断选中的Item
     * @param position item位置
     */
    fun isSelectedItem(position: Int): Boolean {
        return viewModel?.isSelected(position) ?: false
    }
}
