/*
 * Base for plain list rows. bindData records the holder's adapter position and selection key, then
 * passes every argument on to the subclass's bindItemDetails, which fills the row views.
 */
package com.velvatra.common.viewholder

import android.content.Context
import android.view.View
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileManagerLog

/**
 * 普通视图的 ViewHolder
 */
abstract class BaseNormalViewHolder(
    convertView: View,
    withDetail: Boolean = true
) : BaseSelectionViewHolder(convertView, withDetail) {

    open fun bindData(
        context: Context,
        selectionKey: Int?,
        file: FileItem2,
        isSelected: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        // Position and key are stored before the subclass binds, so the selection details read in
        // the log below and during bindItemDetails refer to this item.
        setItemPosition(bindingAdapterPosition)
        setSelectionKey(selectionKey)
        FileManagerLog.verboseWithTag("BaseNormalVH", "onBindViewHolder: holder.mSelectionKey = ${getItemDetails()?.selectionKey}")

        bindItemDetails(context, selectionKey, file, isSelected, selectionArray, sizeCache, threadManager, adapter)
    }


    /**
     * Receives the arguments of bindData unchanged, and subclasses fill the row views here.
     */
    abstract fun bindItemDetails(
        context: Context,
        selectionKey: Int?,
        file: FileItem2,
        isSelected: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    )
}
