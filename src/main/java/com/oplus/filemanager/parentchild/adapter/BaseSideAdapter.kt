package com.oplus.filemanager.parentchild.adapter

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter base of the side lists: holds the rows shown and tells the list what changed between an
 * old and a new row list.
 */
abstract class BaseSideAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var dataList: List<T> = ArrayList()

    fun getDataList(): List<T> = dataList

    /** Shows a copy of [list], so later changes to the caller's list don't reach the adapter unseen. */
    fun setDataList(list: List<T>) {
        dataList = ArrayList(list)
    }

    /** Shows [newList] and reports the rows removed, inserted, moved and changed since [oldList]. */
    fun notifyListChanged(newList: List<T>, oldList: List<T>) {
        val old = ArrayList(oldList)
        setDataList(newList)
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = dataList.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int) =
                old[oldPos] === dataList[newPos] || old[oldPos] == dataList[newPos]
            override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos] == dataList[newPos]
        }).dispatchUpdatesTo(this)
    }
}
