/*
 * Turns a numeric sort order into a comparator and applies it to a file list. Orders 0, 7, 9 and
 * 10 are passed to SortHelper, which receives the same value for both order arguments. Order 2
 * groups by extension using FileExtensionUtils.extensionGroups, and any other order yields null.
 * sortFiles logs an IllegalArgumentException instead of rethrowing it.
 */
package com.oplus.filemanager.category.document.utils

import com.velvatra.common.utils.LogUtils
import app.filelist.FileItem
import sort.ExtensionSorter
import sort.SortHelper
import java.util.Collections

object DocumentSortHelper {
    private const val TAG = "DocumentSortHelper"

    fun getComparator(sortOrder: Int, isDes: Boolean): Comparator<FileItem>? {
        LogUtils.d(
            TAG,
            "getComparatorCategory order = $sortOrder isDesc = $isDes"
        )
        return when (sortOrder) {
            0, 9, 7 -> SortHelper.getComparator(sortOrder, sortOrder, isDes)
            2 -> {
                // The category is set on ExtensionSorter each time, before its comparator is
                // requested.
                ExtensionSorter.setCategory(3)
                ExtensionSorter.getComparator(
                    FileExtensionUtils.extensionGroups as Map<String?, java.util.ArrayList<String?>?>?,
                    isDes
                )
            }
            10 -> SortHelper.getComparator(sortOrder, sortOrder, isDes)
            else -> null
        }
    }

    fun sortFiles(files: MutableList<FileItem>, sortOrder: Int, isDes: Boolean) {
        try {
            Collections.sort(files, getComparator(sortOrder, isDes))
        } catch (e: IllegalArgumentException) {
            LogUtils.e(
                TAG,
                e.message
            )
        }
    }
}
