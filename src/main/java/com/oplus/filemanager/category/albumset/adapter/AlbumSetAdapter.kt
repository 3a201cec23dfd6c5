/*
 * Drives a RecyclerView of album entries that can mix ad cells with album cells in one of three
 * layouts. getItemViewType picks a type code from each FileInfo's flag and the current viewType,
 * and onCreateViewHolder turns that code into a matching holder. onBindViewHolder then fills ad
 * holders from the hosting AlbumSetActivity's ad object and album holders through their own load
 * methods. Those load methods get the adapter's size cache and a lifecycle-bound ThreadManager.
 * setViewType only changes codes returned afterwards, so a caller needs to refresh the list, for
 * example through setData, before already-bound rows switch layout.
 */
package com.oplus.filemanager.category.albumset.adapter

import advert.AdSwitch
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.filelist.BaseSelectionViewHolder
import app.callback.ItemClickListener
import com.velvatra.common.R
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileInfo
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.WindowUtils
import com.oplus.filemanager.category.albumset.ui.AlbumSetActivity
import albumset.holder.AdViewHolder
import albumset.holder.AlbumItemViewHolder
import albumset.holder.AlbumSetItemViewHolder
import albumset.holder.AlbumSetListViewHolder
import albumset.holder.AlbumSetViewHolder

/**
 * The lifecycle both backs the ThreadManager and receives this adapter as an observer, so it
 * should be the owner that outlives the list.
 */
class AlbumSetAdapter(
    content: Context,
    lifecycle: Lifecycle,
) : BaseSelectionRecycleAdapter(content), LifecycleObserver {
    private var itemClickListener: ItemClickListener? = null
    /**
     * Public and not read anywhere in this class.
     */
    var albumId: Long = 0L
    /**
     * Layout code for non-ad rows: 1 and 2 are handled in onCreateViewHolder, and any other value
     * falls back to the same holder as 2.
     */
    private var viewType: Int = 1
    /**
     * Shared across every bind of AlbumSetListViewHolder rows, so a value stored for one row stays
     * available to later binds. Nothing here clears it.
     */
    private val sizeCache: HashMap<String, String> = HashMap()
    private val threadManager = ThreadManager(lifecycle)

    init {
        // Registration is what lets onDestroy below run at ON_DESTROY.
        lifecycle.addObserver(this)
    }

    fun setData(data: List<FileInfo>) {
        // Replaces the list, then redraws every row, with no item-level diffing.
        setDataList(data)
        notifyDataSetChanged()
    }

    fun getHeaderSize(headerSizeCount: Int): Int? = null

    /**
     * Ids follow position, so moving an item changes its id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int {
        // A row flagged 105 keeps that code, and every other row, including an index outside the
        // list, takes viewType. For example, a non-ad row at viewType 1 becomes 1.
        val type =
            if (getDataList().size > position && position >= 0) {
                val list = getDataList()[position] as FileInfo
                when (list.flag) {
                    AD_VIEW_TYPE -> {
                        list.flag
                    }
                    else -> viewType
                }
            } else {
                viewType
            }
        return when {
            // Only code 1 is swapped for the list layout on small screens. Continuing the example,
            // that row becomes -1 there, while 2 and 105 pass through unchanged.
            type == 1 && WindowUtils.isSmallScreen(mContext) -> LIST_VIEW_TYPE
            else -> type
        }
    }

    override fun getItemKey(
        fileInfo: Any,
        position: Int,
    ): Int? = null

    fun setSelectionMode(selectMode: Boolean) {
        // Choice mode is turned on or off only in layout 1; in any other layout the call does
        // nothing.
        if (viewType == 1) {
            setChoiceModeWithNotify(selectMode)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        if (position < 0 || position >= getDataList().size) return

        // With ads switched on, an ad row never reaches the album binding below. It stays blank if
        // the activity has no ad object.
        if (AdSwitch.isEnabled() && (getDataList()[position] as FileInfo).flag == AD_VIEW_TYPE && holder is AdViewHolder) {
            val albumSetAd = (mContext as? AlbumSetActivity)?.getAdAd()
            if (albumSetAd != null) {
                setItemPadding(holder)
                holder.setAdLayout(albumSetAd.loadAd("AlbumSetAdapter") as? RelativeLayout)
            }
            return
        }

        val fileInfo = getDataList().get(position) as FileInfo
        holder.itemView.setOnClickListener {
            // layoutPosition is read at click time, so the index stays current after rows shift
            // without a rebind.
            itemClickListener?.onItemClick(holder.itemView, holder.layoutPosition)
        }
        holder.itemView.setOnLongClickListener {
            itemClickListener?.onItemLongClick(holder.itemView, holder.layoutPosition)
            true
        }

        if (holder is AlbumItemViewHolder) {
            // The holder gets the last index and its own index, for example 9 and 3 in a ten-item
            // list, and decides the divider from them.
            holder.updateDividerVisibility(getDataList().size - 1, position)
        }

        if (holder is AlbumSetViewHolder) {
            holder.loadDetail(mContext, fileInfo, threadManager)
        } else if (holder is AlbumSetListViewHolder) {
            holder.bindAlbum(
                mContext,
                getItemKey(fileInfo, position),
                fileInfo,
                sizeCache,
                threadManager,
                this,
            )
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder =
        when (viewType) {
            LIST_VIEW_TYPE -> {
                AlbumSetListViewHolder.create(parent)
            }
            AD_VIEW_TYPE -> {
                AdViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(
                            R.layout.item_main_album_set,
                            parent,
                            false,
                        ),
                )
            }
            // Codes 1 and 2 match the values viewType can take, and anything unrecognised falls
            // into the 2 layout.
            1 -> {
                AlbumItemViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(
                            AlbumItemViewHolder.getLayoutRes(),
                            parent,
                            false,
                        ),
                )
            }
            2 -> {
                AlbumSetItemViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(
                            AlbumSetItemViewHolder.getLayoutRes(),
                            parent,
                            false,
                        ),
                )
            }
            else -> {
                AlbumSetItemViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(
                            AlbumSetItemViewHolder.getLayoutRes(),
                            parent,
                            false,
                        ),
                )
            }
        }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        LogUtils.d(TAG, "onDestroy()")
    }

    fun setViewType(viewType: Int) {
        this.viewType = viewType
    }

    fun setOnItemClickListener(onRecyclerItemClickListener: ItemClickListener) {
        itemClickListener = onRecyclerItemClickListener
    }

    /**
     * Pads the ad container according to the grid's span count.
     */
    private fun setItemPadding(viewHolder: AdViewHolder) {
        // A single-span grid gets the 16dp padding, any other layout the 10dp padding
        val grid = this.recyclerView?.layoutManager
        // A layout manager that is not a grid makes this null, so its spanCount compares as null
        // and the 10dp branch is used.
        val gridLayoutManager = grid as? GridLayoutManager
        val padding =
            if (gridLayoutManager?.spanCount == 1) {
                // Without an ad container the padding becomes 0.
                viewHolder.adContainer?.resources?.getDimensionPixelSize(R.dimen.dimen_16dp) ?: 0
            } else {
                viewHolder.adContainer?.resources?.getDimensionPixelSize(R.dimen.dimen_10dp) ?: 0
            }
        viewHolder.adContainer?.setPadding(padding, padding, padding, padding)
    }

    companion object {
        private const val TAG = "AlbumSetAdapter"
        private const val AD_VIEW_TYPE = 105
        private const val LIST_VIEW_TYPE = -1
    }
}
