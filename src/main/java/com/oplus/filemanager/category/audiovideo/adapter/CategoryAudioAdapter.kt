/*
 * Adapter for the audio or video list. It shows VideoInfo items as list rows, grid thumbnails, ad
 * cards or a footer, and keeps checked positions in mCheckStates. getItemViewType turns
 * displayMode, categoryType and each item's itemType into a number; onCreateViewHolder maps that
 * number to a holder class, and onBindViewHolder binds by holder class. updateData replaces items
 * and checked positions, and for video it also feeds SelectionTracker2, which answers the footer
 * queries. The adapter observes the lifecycle, and on destroy it clears the shared name cache and
 * any pending main-thread messages.
 */
package com.oplus.filemanager.category.audiovideo.adapter

import advert.AdSwitch
import filemanager.card.AdViewHolder
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import decoration.FileBrowserSettings
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileGridViewHolder
import com.velvatra.common.viewholder.FooterViewHolder
import com.velvatra.common.viewholder.GridThumbViewHolder
import com.velvatra.common.viewholder.NormalListViewHolder
import com.oplus.filemanager.category.audiovideo.R
import com.oplus.filemanager.category.audiovideo.ui.CategoryAudioActivity
import fileinfo.VideoInfo
import app.guide.PlaceholderAdapter
import app.guide.SelectionTracker2

class CategoryAudioAdapter(content: Context, private val categoryType: Int, lifecycle: Lifecycle)
    : BaseSelectionRecycleAdapter(content), LifecycleObserver, PlaceholderAdapter {

    companion object {
        private const val TAG = "CategoryAudioAdapter"
        /**
         * View type numbers. The grid and footer values are also reached as sums in
         * getItemViewType: grid audio is 2+2=4 (GRID_FILE_ITEM), grid video is 2+4=6
         * (GRID_THUMB_ITEM), and video's search-scan item is 4+104=108 (FOOTER_ITEM).
         */
        private const val FOOTER_ITEM = 108
        private const val GRID_THUMB_ITEM = 6
        private const val GRID_FILE_ITEM = 4
        private const val AD_ITEM = 105
        private const val DEFAULT_ITEM_TYPE = -1
        private const val ANDROIDX_LIST_ITEM = 1
        private const val ITEM_TYPE_SEARCH_SCAN = 104
        private const val CATEGORY_TYPE_VIDEO = 4
        private const val DISPLAY_MODE_LIST = 1
        private const val DISPLAY_MODE_GRID = 2
    }

    /**
     * True only for view type 108, which getItemViewType gives to the search-scan item in the
     * video category.
     */
    fun isFooterType(position: Int): Boolean {
        return getItemViewType(position) == FOOTER_ITEM
    }

    /**
     * Footer position and presence come from the selection tracker, which only receives data for
     * video.
     */
    fun getLastIndex(): Int {
        return selectionTracker.trailingItemIndex()
    }

    override fun isShowFooter(): Boolean {
        return selectionTracker.hasTrailingItem()
    }

    /**
     * Thumbnail size passed to each GridThumbViewHolder before binding; set by setGridSpanCount or
     * recomputed when the grid mode is chosen.
     */
    private var gridSpanCount = 0

    private var displayMode: Int = DISPLAY_MODE_GRID

    private var currentFilePath: String? = null

    /**
     * Passed to every holder's bindData as a shared string cache; cleared on destroy.
     */
    private val itemCache = HashMap<String, String>()
    private val listBgRadius =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    /**
     * In this adapter it is only used to drop pending callbacks on destroy.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Bound to the screen's lifecycle and handed to every holder for background work during
     * binding.
     */
    private val threadManager: ThreadManager = ThreadManager(lifecycle)
    private val selectionTracker = SelectionTracker2(this)

    override var isPlaceholderShown: Boolean = false

    /**
     * Only list mode changes the flag; in grid mode the call is ignored and the previous value
     * stays.
     */
    override fun setPlaceholderVisible(visible: Boolean) {
        if (displayMode == DISPLAY_MODE_LIST) {
            isPlaceholderShown = visible
        }
    }

    /** The list's items: the audio or video rows the view model hands over. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("videoItems")
    private fun getItems(): List<VideoInfo> = items as List<VideoInfo>

    /**
     * Registers the adapter so onDestroy runs when the lifecycle is destroyed.
     */
    init {
        lifecycle.addObserver(this)
    }

    /**
     * Read again on every updateData, so a direction change shows up after the next data update.
     */
    var isRtl = CommonUtils.isRtl()

    /**
     * The position is not used; the key is the item's cached id, which may be null.
     */
    fun getItemKey(item: VideoInfo, keyPosition: Int): Int? {
        return item.getCachedId()
    }

    /**
     * Items are set before the check states and the tracker, so both see the new list when the
     * change is announced.
     */
    fun updateData(data: ArrayList<VideoInfo>, selectionArray: ArrayList<Int>) {
        this.setItemList(data)
        mCheckStates.clear()
        mCheckStates.addAll(selectionArray)
        if (CATEGORY_TYPE_VIDEO == categoryType) {
            selectionTracker.updateData(getItems())
        }
        checkComputingAndExecute { notifyDataSetChanged() }
        isRtl = CommonUtils.isRtl()
    }

    /**
     * In list mode a trailing search-scan item is hidden. For example, 10 items whose last has
     * type 104 give a count of 9. Grid mode counts every item.
     */
    override fun getItemCount(): Int {
        if (!isGridMode()) {
            if (getItems().size > 0 && getItems().last().itemType != null) {
                if (getItems().last().itemType == ITEM_TYPE_SEARCH_SCAN) {
                    return getItems().size - 1
                }
            }
        }
        return getItems().size
    }

    /**
     * Uses the item's cached id as the stable id; an index out of range or a null id gives NO_ID.
     */
    override fun getItemId(position: Int): Long {
        if (position >= 0 && position < getItems().size) {
            getItems()[position]?.let { item ->
                item.getCachedId()?.let {
                    FileManagerLog.debugWithTag(
                        TAG,
                        "getItemId, final id: ${it.toLong()} "
                    )
                    item.getCachedId()?.let { id -> id }?.toLong()?.let { itemId ->
                        return itemId
                    }
                }
            }
        }
        return RecyclerView.NO_ID
    }

    /**
     * Items with no itemType get 1 in list mode, or -1 when split layout is on. In grid mode they
     * get displayMode plus categoryType. The search-scan item gets 104 plus categoryType. Any
     * other itemType, such as 105 for ads, is returned as is.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < getItems().size) {
            if (getItems()[position].itemType == null) {
                if (displayMode == DISPLAY_MODE_LIST) {
                    if (WindowUtils.isSplitLayoutEnabled(mContext)) {
                        DEFAULT_ITEM_TYPE
                    } else{
                        ANDROIDX_LIST_ITEM
                    }
                } else {
                    displayMode + categoryType
                }
            } else if (getItems()[position].itemType == ITEM_TYPE_SEARCH_SCAN) {
                categoryType + ITEM_TYPE_SEARCH_SCAN
            } else {
                getItems()[position].itemType ?: 0
            }
        } else {
            super.getItemViewType(position)
        }
    }

    fun setGridSpanCount(gridSpanCount: Int) {
        this.gridSpanCount = gridSpanCount
    }

    fun setCurrentFilePath(currentFilePath: String){
        this.currentFilePath = currentFilePath
    }

    override fun getFooterString(position: Int): String? {
        // Ad items are excluded from the count. For example, position 25 with 3 ads in the list
        // gives 22 as the quantity and number.
        val numberOfAds = AdSwitch.getAdCount(getItems())
        val string = MyApplication.appContext.resources.getQuantityString(
            StringResIds.scan_vid_grid_num_des,
            (position - numberOfAds),
            position - numberOfAds
        )
        return CommonUtils.formatMessage(string, Gravity.LEFT)
    }

    /**
     * The span count is only recomputed for grid mode and when the context is an Activity;
     * otherwise the old count stays.
     */
    fun setDisplayMode(mode: Int) {
        displayMode = mode
        if (mode == DISPLAY_MODE_GRID) {
            val activity = mContext as? Activity ?: return
            gridSpanCount =
                FileBrowserSettings.getGridColumnCount(activity, DISPLAY_MODE_GRID)
        }
    }

    fun isGridMode(): Boolean {
        return displayMode == DISPLAY_MODE_GRID
    }

    /**
     * Items being dragged are dimmed while a drag is running; every other item is reset to full
     * opacity because holders are reused.
     */
    private fun updateItemAlpha(item: VideoInfo?, holder: RecyclerView.ViewHolder) {
        val itemView = holder.itemView ?: return
        val dragFiles = DragUtils.getFileBeans()
        if (dragFiles != null && item != null && dragFiles.contains(item) && DragUtils.isDragStarted()) {
            itemView.alpha = 0.3f
        } else {
            itemView.alpha = 1.0f
        }
    }

    /**
     * Bridges the base class's untyped key call to the VideoInfo version; the cast expects every
     * item to be a VideoInfo.
     */
    override fun getItemKey(item: Any, pos: Int): Int? {
        return getItemKey(item as VideoInfo, pos)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions outside the item list bind nothing.
        if (position in 0 until getItems().size) {
            if (AdSwitch.isEnabled()) {
                val viewType = getItems()[position].itemType ?: -1
                // Ad items return early, so their alpha is not updated; when the activity has no
                // ad controller, the holder is left as it was.
                if (viewType == AD_ITEM && holder is AdViewHolder) {

                    val activity = mContext as CategoryAudioActivity
                    activity.albumSetAd?.let { adController ->
                        holder.bindAd(adController.loadAd(currentFilePath ?: ""))
                        holder.itemView.visibility = View.VISIBLE
                    }
                    return
                }
            }
            val item = getItems()[position]
            when (holder) {
                is NormalListViewHolder -> {
                    holder.bindData(
                        mContext,
                        getItemKey(item, position),
                        item,
                        isChoiceMode(),
                        mCheckStates.toList(),
                        itemCache,
                        threadManager,
                        this
                    )

                    if (AdSwitch.isEnabled()) {
                        holder.itemView.visibility = View.VISIBLE
                    }
                    // Video passes one less last index than audio. With 10 items, video uses 8 and
                    // audio uses 9.
                    if (CATEGORY_TYPE_VIDEO == categoryType) {
                        holder.updateDividerVisibility(getItems().size - 2, position)
                    } else {
                        holder.updateDividerVisibility(getItems().size - 1, position)
                    }

                    // The row is marked selected only when its path equals the current file's
                    // path; a null on either side gives false.
                    holder.setRootSelected(getCurrentFile()?.path?.let {
                        item.path?.let { itemPath -> it == itemPath }
                    } ?: false)
                }

                is FileBrowserLargeListVH -> {
                    holder.bindData(
                        mContext,
                        getItemKey(item, position),
                        item,
                        isChoiceMode(),
                        mCheckStates.toList(),
                        itemCache,
                        threadManager,
                        this
                    )

                    if (AdSwitch.isEnabled()) {
                        holder.itemView.visibility = View.VISIBLE
                    }
                    if (CATEGORY_TYPE_VIDEO == categoryType) {
                        holder.updateDividerVisibility(getItems().size - 2, position)
                    } else {
                        holder.updateDividerVisibility(getItems().size - 1, position)
                    }

                    holder.setRootSelected(getCurrentFile()?.path?.let {
                        item.path?.let { itemPath -> it == itemPath }
                    } ?: false)
                }

                is FileGridViewHolder -> {
                    holder.bindData(
                        mContext,
                        getItemKey(item, position),
                        item,
                        isChoiceMode(),
                        mCheckStates.toList(),
                        itemCache,
                        threadManager,
                        this
                    )
                }

                is GridThumbViewHolder -> {
                    // The span count is applied before binding so the thumbnail is sized for the
                    // current grid.
                    holder.setThumbSize(gridSpanCount)
                    holder.bindData(
                        mContext,
                        getItemKey(item, position),
                        item,
                        isChoiceMode(),
                        mCheckStates.toList(),
                        itemCache,
                        threadManager,
                        this
                    )
                }

                is FooterViewHolder -> {
                    holder.bindData(
                        mContext,
                        getItemKey(item, position),
                        item, isChoiceMode(),
                        mCheckStates.toList(),
                        itemCache,
                        threadManager,
                        this
                    )
                }
            }
            updateItemAlpha(item, holder)
        }
    }

    /**
     * Types with no case of their own fall to the else branch, for example 106 for the audio
     * search-scan item in grid mode; that branch builds a grid thumbnail using setThumbState's
     * default second argument instead of 0.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder = when (viewType) {
            ANDROIDX_LIST_ITEM -> {
                NormalListViewHolder(LayoutInflater.from(parent.context).inflate(NormalListViewHolder.getItemLayout(), parent,
                    false), listBgRadius)
            }
            GRID_FILE_ITEM -> FileGridViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(FileGridViewHolder.getLayoutId(), parent, false)
            )
            AD_ITEM -> AdViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutResIds.item_main_ad,
                    parent, false)
            )
            GRID_THUMB_ITEM -> {
                GridThumbViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(GridThumbViewHolder.layoutId, parent, false)
                ).also {
                    it.setThumbState(true, 0)
                }
            }
            FOOTER_ITEM -> {
                FooterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.category_audio_gird_footer_item, parent, false)
                )
            }
            DEFAULT_ITEM_TYPE -> {
                FileBrowserLargeListVH.create(parent = parent)
            }
            else -> {
                GridThumbViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(GridThumbViewHolder.layoutId, parent, false)
                ).also {
                    it.setThumbState(true)
                }
            }
        }
        return viewHolder
    }

    /**
     * Runs once on the lifecycle's destroy event and clears the cache and the handler queue.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        itemCache.clear()
        mainHandler.removeCallbacksAndMessages(null)
    }
}
