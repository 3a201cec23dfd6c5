/*
 * Lays out category items in a grid with the given column count, and stops any exception thrown
 * during child layout from escaping.
 */
package com.oplus.filemanager.main.ui.category

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.utils.FileManagerLog

/**
 * Grid布局管理
 */
class CategoryGridLayoutManager(spanCount: Int, context: Context?) :
    GridLayoutManager(context, spanCount) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (exception: Exception) {
            FileManagerLog.warnWithTag(
                "MainCategoryFragment", "onLayoutChildren exception: ${exception.message}"
            )
        }
    }
}
