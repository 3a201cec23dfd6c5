/*
 * Shows recycled entries as selectable rows, with a tips footer at the end. The caller pushes the
 * whole list through setData, which replaces the items and the checked keys together and then
 * redraws. Keys come from each entry's sort value, so check state and stable ids follow the entry
 * rather than its position. Each file row binds through FileDetailViewHolder, which shares this
 * adapter's size cache and lifecycle-bound thread manager. refreshOnConfigChange empties that
 * cache before rebinding.
 */
package com.velvatra.recyclebin.ui.adapter

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.thread.ThreadManager
import entity.FileEntity

/**
 * The recycle-bin list: one FileDetailViewHolder row per recycled entry, keyed by its row id.
 */
class RecycleBinAdapter(context: Context, lifecycle: Lifecycle) :
    BaseSelectionRecycleAdapter(context), LifecycleObserver {

    /**
     * Handed to every row's bindData and cleared on a configuration change, so rows rebuild what
     * it holds.
     */
    private val sizeCache = HashMap<String, String>()
    /**
     * Tied to the same lifecycle this adapter observes.
     */
    private val threadManager = ThreadManager(lifecycle)
    private var layoutManager: LinearLayoutManager? = null
    private var extraInfo: Any? = null
    private var realFileSize = 0

    /** The number of rows that can be selected (the real files, footers left out). */
    val selectedCount: Int
        get() = realFileSize

    init {
        lifecycle.addObserver(this)
    }

    fun setExtraInfo(info: Any?) {
        extraInfo = info
    }

    /**
     * selected holds the keys (sort values) of the checked entries, not their positions.
     * realFileSize is what selectedCount reports, so pass the number of real files without the
     * footer: 12 files plus a footer means a list of 13 and a realFileSize of 12.
     */
    fun setData(list: ArrayList<FileEntity>, selected: ArrayList<Int>, realFileSize: Int) {
        this.realFileSize = realFileSize
        items = list
        mCheckStates.clear()
        mCheckStates.addAll(selected)
        notifyDataSetChanged()
    }

    fun setSelectionMode(selectMode: Boolean) {
        setChoiceModeWithNotify(selectMode)
    }

    fun setCheckBoxAnimation(animate: Boolean) {
        markChoiceAnimator(animate)
    }

    fun bindLayoutManager(manager: LinearLayoutManager?) {
        layoutManager = manager
    }

    /** Rows take their widths from the configuration, so they rebind after it changes. */
    fun refreshOnConfigChange() {
        sizeCache.clear()
        notifyDataSetChanged()
    }

    /**
     * An item that is not a FileEntity has a null key, so it can never be checked.
     */
    override fun getItemKey(item: Any, position: Int): Int? = (item as? FileEntity)?.getSortValue()

    /**
     * A null key gives NO_ID instead of an id.
     */
    override fun getItemId(position: Int): Long = getKeyFor(position)?.toLong() ?: RecyclerView.NO_ID

    /** The loader ends the list with a tips footer: an entry without a path that counts the files. */
    fun isFooter(position: Int): Boolean =
        (getItemAt(position) as? FileEntity)?.let { it.path.isNullOrEmpty() && it.count > 0 } == true

    /**
     * Only the last item is tested, so a footer-shaped entry anywhere else is not counted. With 5
     * items whose last has an empty path and a count of 5, this returns 1.
     */
    override fun getFooterItemCount(): Int = if (items.isNotEmpty() && isFooter(items.size - 1)) 1 else 0

    override fun getItemViewType(position: Int): Int = if (isFooter(position)) VIEW_TYPE_FOOTER else 0

    /**
     * The footer is a plain centred TextView set once with the retain-time tips and never bound
     * again; every other view type gets a FileDetailViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_FOOTER) {
            val tips = TextView(parent.context).apply {
                gravity = Gravity.CENTER
                setText(StringRes.recycle_file_retain_time_tips)
            }
            return object : RecyclerView.ViewHolder(tips) {}
        }
        return FileDetailViewHolder.create(parent, viewType, true)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItemAt(position) as? FileEntity ?: return
        // The isFooter test keeps the footer entry from being bound as a file row. A row shows as
        // checked only when its key is non-null and in mCheckStates. toList gives the holder a new
        // list of the checked keys.
        if (holder is FileDetailViewHolder && !isFooter(position)) {
            val key = getItemKey(item, position)
            holder.bindData(
                getContext(), key, item, key != null && mCheckStates.contains(key),
                mCheckStates.toList(), sizeCache, threadManager, this
            )
        }
    }

    companion object {
        const val VIEW_TYPE_FOOTER = 3
    }
}
