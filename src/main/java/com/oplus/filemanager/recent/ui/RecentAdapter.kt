/*
 * Base list adapter for the recent-files screen, holding a flat item list of date headers and
 * files plus a separate data list. Item ids come from the file path, the header text or the
 * position, and one footer row is appended whenever items exist. Helpers return a group's children
 * only when its header is expanded and find where the next header starts. updateData swaps both
 * lists and the selection keys before a full refresh.
 */
package com.oplus.filemanager.recent.ui

import android.content.Context
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import model.DateText
import app.filelist.FileItem
import model.RecentEntry
import model.RecentFileGroup

abstract class RecentAdapter(context: Context) : BaseSelectionRecycleAdapter(context) {

    companion object {
        var defaultSpanCount = 6
    }

    private var recentDataList: List<RecentEntry> = ArrayList()

    var selectMode = 2

    // One extra item for the footer
    override fun getItemCount(): Int {
        if (getItemList().isEmpty()) {
            return 0
        }
        return getItemList().size + 1
    }

    override fun getItemId(position: Int): Long {
        if (position < getItemList().size) {
            val recentEntry = getItemList()[position]
            if (recentEntry is FileItem) {
                return recentEntry.filePath.hashCode().toLong()
            }
            // Headers are keyed by title and subtitle joined with an underscore, so two headers
            // with the same texts share an id.
            return if (recentEntry is DateText) (recentEntry.title + "_" + recentEntry.subtitle).hashCode().toLong() else position.toLong()
        }
        // The extra footer position, when its view type is 906, gets a fixed id so it stays stable
        // across refreshes.
        if (getItemViewType(position) == 906) {
            return -881247378L
        }
        return position.toLong()
    }

    /** Runs an adapter change on the UI thread, after any layout pass in progress. */
    fun post(method: () -> Unit) = checkComputingAndExecute(method)

    override fun getDataList(): List<RecentEntry> {
        return recentDataList
    }

    fun getChildItems(item: RecentFileGroup, groupItem: DateText, position: Int): MutableList<FileItem> {
        val arrayList = ArrayList<FileItem>()
        // A collapsed header yields an empty list, and null entries in the group are dropped.
        if (!groupItem.isExpanded) {
            return arrayList
        }
        val size = item.fileList.size
        for (i in 0 until size) {
            val fileItem = item.fileList[i]
            if (fileItem != null) {
                arrayList.add(fileItem)
            }
        }
        return arrayList
    }

    fun getDataItems(): List<RecentEntry> {
        return recentDataList
    }

    /**
     * Returns the index of the next type-900 header after position, or the list size when none
     * follows. For [900, f, f, 900, f], position 0 gives 3 and position 3 gives 5. A position at
     * or past the end gives -99.
     */
    fun findNextGroupIndex(groupItem: DateText?, position: Int): Int {
        if (position >= getItemList().size) {
            return -99
        }
        val size = getItemList().size
        for (i in position + 1 until size) {
            if ((getItemList()[i] as RecentEntry).fileType == 900) {
                return i
            }
            if (i == getItemList().size - 1) {
                return getItemList().size
            }
        }
        return size
    }

    fun updateData(dataList: List<RecentEntry>, recentList: List<Any>, selectKeyList: List<Any>) {
        recentDataList = dataList
        setItemList(recentList)
        // Selection keys are applied before notifyDataSetChanged so the rebind sees the new
        // selection.
        updateSelectedKeys(selectKeyList)
        notifyDataSetChanged()
    }
}
