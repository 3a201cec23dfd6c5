/*
 * Rebuilds the storage panel from a list of storage states on every bindList call. The old rows
 * are removed, and one new SideNavigationStorageContainer is added per qualifying state, in list
 * order. Each row gets its title, content description and space display. It is recorded in rows
 * with its type so subclasses can change its focus, and it is passed with a new SideCategoryBean
 * to the bind callback.
 */
package com.oplus.filemanager.parentchild.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.sidebar2.SideCategoryBean
import com.coui.appcompat.progressbar.COUIHorizontalProgressBar
import com.oplus.filemanager.R
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.parentchild.ExternalStorageHelper
import com.oplus.filemanager.parentchild.view.SideNavigationStorageContainer

/**
 * The storage panel of the side navigation (side_storage_panel): one row per storage that is there
 * (phone, mounted SD card and OTG, DFM), each with its used space, handed to [onBindItem] with its
 * state.
 */
open class SideStorageHolder(
    itemView: View,
    private val context: Context,
    private val activity: ComponentActivity,
    private val onBindItem: (View?, SideCategoryBean, StorageUiState?) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private var storageItems: List<Any>? = null
    private val storageHelper = ExternalStorageHelper()
    /** The rows shown, with their storage types. */
    protected val rows = ArrayList<Pair<Int, SideNavigationStorageContainer>>()

    fun getStorageItems(): List<Any>? = storageItems

    fun bind(items: List<Any>, isEditMode: Boolean, animationHelper: AnimationHelper) {
        bindList(itemView, items)
        itemView.isEnabled = !isEditMode
    }

    fun bindList(view: View, items: List<Any>?) {
        // A copy of the list is kept, so later changes to the caller's list don't show in
        // getStorageItems; null stays null.
        storageItems = items?.toList()
        val panel = view as? ViewGroup ?: return
        panel.removeAllViews()
        rows.clear()
        // The phone state always gets a row. SD card, OTG and StorageInfo states get one only when
        // their state is 2, and any other item is skipped. For example, an SdCardState with state
        // 2 becomes type 1009 titled storage_external, while one with another state adds no row.
        items?.forEach { state ->
            val (type, title) = when (state) {
                is StorageUiState.PhoneSpaceState -> 1006 to context.getString(R.string.string_all_files)
                is StorageUiState.SdCardState -> if (state.state == 2) 1009 to context.getString(R.string.storage_external) else return@forEach
                is StorageUiState.OtgState -> if (state.state == 2) 1007 to context.getString(R.string.storage_otg) else return@forEach
                is StorageUiState.StorageInfo -> if (state.state == 2) 2054 to state.deviceName else return@forEach
                else -> return@forEach
            }
            val row = SideNavigationStorageContainer(context, null).also { it.setupBackground() }
            row.findViewById<TextView>(R.id.title_item).text = title
            val space = when (state) {
                is StorageUiState.PhoneSpaceState -> state.freeSpace to state.totalSpace
                is StorageUiState.SdCardState -> state.freeSpace to state.totalSpace
                is StorageUiState.OtgState -> state.space?.let { it.second to it.first }
                is StorageUiState.StorageInfo -> state.freeSpace to state.totalSpace
                else -> null
            }
            // A state without space figures, such as an OtgState whose space is null, leaves the
            // row's description and progress bar unset.
            space?.let {
                storageHelper.showSpaceSize(row.findViewById(R.id.desc_item), row.findViewById<COUIHorizontalProgressBar>(R.id.space_progress), it.first, it.second)
            }
            row.findViewById<ImageView>(R.id.icon_item).contentDescription = title
            panel.addView(row)
            rows.add(type to row)
            // The cast cannot fail, because any item that is not one of the four StorageUiState
            // types already returned from this loop step.
            onBindItem(row, SideCategoryBean(type, 2, title), state as StorageUiState)
        }
    }
}
