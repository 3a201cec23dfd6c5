/*
 * Binds MediaItem entries to grid or list holders. The view type is 104 for the footer and the
 * current scan mode for every other entry, so the holder's layout follows the mode. Selection keys
 * are the items' ids, and the footer gets no key. The checked ids live in a local set that setData
 * replaces and bind reads to set each check box. mSelectMode reads and writes the base class's
 * mChoiceMode, so check box visibility follows the base's choice mode.
 */
package com.oplus.filemanager.category.album.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.filelist.BaseSelectionViewHolder
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.LayoutResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.utils.FileImageLoader
import com.oplus.filemanager.R
import media.MediaItem

/**
 * The pictures of one album, as a grid (scan mode 2) or a list (any other mode). A trailing item
 * of type 104 is the footer that keeps the last row clear of the bottom bar.
 */
class AlbumAdapter(activity: Activity, private val lifecycle: Lifecycle) : BaseSelectionRecycleAdapter(activity) {

    /**
     * Starts as grid (2). Because it is the view type of every non-footer row, a change of mode
     * needs a full redraw before the holders are swapped.
     */
    private var scanMode = 2
    /**
     * The side of a grid cell in pixels. While it is 0, the grid layout keeps its own icon size.
     */
    private var itemWidth = 0
    private val selected = HashSet<Int>()

    /** Whether the list is in selection mode, so each row shows its check box. */
    var mSelectMode: Boolean
        get() = mChoiceMode
        set(value) {
            mChoiceMode = value
        }

    fun setScanViewModel(mode: Int) {
        scanMode = mode
    }

    fun setItemWidth(width: Int) {
        itemWidth = width
    }

    /** Turns the rows' selection (check boxes) on or off. */
    fun setSelectEnabled(enabled: Boolean) {
        setChoiceModeWithNotify(enabled)
    }

    /**
     * The items field takes the caller's list itself. The selected keys are copied into the set,
     * so later changes to selectedKeys are not seen until the next setData call.
     */
    fun setData(list: ArrayList<MediaItem>, selectedKeys: ArrayList<Int>) {
        items = list
        selected.clear()
        selected.addAll(selectedKeys)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Uses the MediaItem's id. An entry that is not a MediaItem, or a position out of range, gives
     * NO_ID.
     */
    override fun getItemId(position: Int): Long = (items.getOrNull(position) as? MediaItem)?.id?.toLong() ?: RecyclerView.NO_ID

    override fun getItemViewType(position: Int): Int {
        // For example, with scan mode 2 a picture gets type 2 and the footer gets 104. With mode 1
        // a picture gets type 1, which onCreateViewHolder sends to its list branch.
        return if ((items.getOrNull(position) as? MediaItem)?.type == 104) 104 else scanMode
    }

    /**
     * The footer yields a null key, so it cannot be selected.
     */
    override fun getItemKey(item: Any, position: Int): Int? = (item as? MediaItem)?.takeIf { it.type != 104 }?.id

    /**
     * Changing the adapter while RecyclerView computes a layout throws, so in that case the change
     * is posted to run after the layout pass.
     */
    override fun checkComputingAndExecute(method: () -> Unit) {
        if (recyclerView?.isComputingLayout == true) {
            recyclerView?.post(method)
        } else {
            method()
        }
    }

    /**
     * Sets the choice mode, then redraws every row so each check box is shown or hidden.
     */
    override fun initListChoiceModeAnimFlag(mode: Boolean) {
        mSelectMode = mode
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // The footer is an empty View with a fixed height taken from the footer dimension.
            104 -> FooterHolder(View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.resources.getDimensionPixelSize(R.dimen.default_footer_loading_height))
            })
            2 -> ImageHolder(inflater.inflate(LayoutResIds.normal_scan_grid_item, parent, false), true)
            else -> ImageHolder(inflater.inflate(LayoutResIds.normal_scan_list_item, parent, false), false)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer's holder is not an ImageHolder, so nothing is bound for it. Entries that are
        // not MediaItems are skipped before that check.
        val item = items.getOrNull(position) as? MediaItem ?: return
        if (holder is ImageHolder) {
            holder.bind(item, position)
        }
    }

    private class FooterHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class ImageHolder(view: View, private val grid: Boolean) : BaseSelectionViewHolder(view) {
        /**
         * The grid and list layouts use different icon ids; the title and check box ids are the
         * same in both.
         */
        private val icon: ImageView? = view.findViewById(if (grid) R.id.file_grid_item_icon else R.id.file_list_item_icon)
        private val title: TextView? = view.findViewById(R.id.file_list_item_title)
        private val checkBox: COUICheckBox? = view.findViewById(R.id.listview_scrollchoice_checkbox)

        init {
            setCheckBox(checkBox)
        }

        fun bind(item: MediaItem, position: Int) {
            setItemPosition(position)
            setSelectionKey(item.id)
            // Grid cells are made square in code, but only once a width is known.
            if (grid && itemWidth > 0) {
                icon?.layoutParams?.let {
                    it.width = itemWidth
                    it.height = itemWidth
                    icon.layoutParams = it
                }
            }
            title?.text = item.displayName
            icon?.let { FileImageLoader.instance.displayThumbnail(item, it, viewMode = if (grid) 1 else 0) }
            // Visibility is set on each bind, so switching selection mode shows only after the
            // rows are rebound, which setChoiceModeWithNotify and initListChoiceModeAnimFlag
            // trigger.
            checkBox?.visibility = if (mSelectMode) View.VISIBLE else View.GONE
            checkBox?.isChecked = selected.contains(item.id)
        }
    }
}
