package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import app.sidebar2.SideCategoryBean
import com.oplus.filemanager.main.ui.uistate.StorageUiState

/**
 * The browse panel of the side navigation (side_menu_browser_panel): the storage rows, the one of
 * the selected storage type focused.
 */
class LogMessageBuilder(
    activity: ComponentActivity,
    itemView: View,
    context: Context,
    onBindItem: (View?, SideCategoryBean, StorageUiState?) -> Unit
) : SideStorageHolder(itemView, context, activity, onBindItem) {

    fun bind(items: List<Any>, selectedId: Long, isEditMode: Boolean, singlePane: Boolean) {
        bindList(itemView, items)
        itemView.isEnabled = !isEditMode
        setSelection(itemView, selectedId, singlePane)
    }

    /** Focuses the row of storage type [selectedId]; in a single pane no row stays focused. */
    fun setSelection(view: View, selectedId: Long, singlePane: Boolean) {
        rows.forEach { (type, row) -> row.applyFocusHighlight(!singlePane && type.toLong() == selectedId, false) }
    }
}
