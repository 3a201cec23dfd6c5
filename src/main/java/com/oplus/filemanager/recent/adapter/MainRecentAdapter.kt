/*
 * Feeds a recycler list of recent files where date-group headers (900), file rows and a closing
 * tip row (906) share one flat `items` list, and lets a header tap expand or collapse its group in
 * place. Expanding copies a group's files from `getDataItems()` into `items` right after the
 * header, and collapsing removes the rows up to the next header. Each change sets `isExpanding`,
 * posts the insert or remove notification, then after about 400 ms on the fragment's handler posts
 * a full range refresh, clears the flag and sends message 12 through `scheduleRefresh`. File rows
 * are bound with a column index that is tracked across binds in `lastRow`/`lastRowPosition`, which
 * header and tip binds reset. Destroying the lifecycle clears the holder cache and every pending
 * handler message.
 */
package com.oplus.filemanager.recent.adapter

import model.DateText
import app.filelist.FileItem
import model.RecentEntry
import model.RecentFileGroup
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.rotateview.COUIRotateView
import com.velvatra.common.MyApplication
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.oplus.filemanager.recent.ui.MainRecentFragment
import com.oplus.filemanager.recent.ui.RecentAdapter
import com.oplus.filemanager.recent.ui.SelectionModeHost
import com.oplus.filemanager.recent.utils.GridSpanHelper
import decoration.FileBrowserSettings
import filemanager.browser.holder.BaseFileBrowserHolder
import filemanager.browser.holder.LargeListItemViewHolder
import filemanager.browser.holder.RecentFileListViewHolder
import filemanager.browser.holder.RecentNormalGridViewHolder
import java.util.Locale
import resources2.IdResources
import resources2.LayoutResources

class MainRecentAdapter(
    context: Activity,
    handler: MainRecentFragment.RecentHandler,
    refreshLayoutInterface: SelectionModeHost,
    lifecycle: Lifecycle,
) : RecentAdapter(context), LifecycleObserver {

    /**
     * The same Activity as the `context` handed to the base class, kept for window, split-layout
     * and span-count queries.
     */
    private val activity: Activity = context
    /**
     * Host that reports selection mode; header taps are ignored while it is in selection mode.
     */
    private var refreshLayout: SelectionModeHost? = refreshLayoutInterface
    private var itemClickListener: BaseFileBrowserHolder.ItemActionListener? = null
    /**
     * String cache handed to every file holder bind and cleared on destroy.
     */
    private val holderCache = HashMap<String, String>()
    private val handler = handler
    /**
     * Added to the 400 ms wait before an expanded group gets its full refresh; `expandGroup` sets
     * it to 0 before reading it.
     */
    var expandDelay = 0
    /**
     * Column of the last bound file row, or -1 after a header or tip is bound, so the next file
     * row asks the layout manager for its column.
     */
    private var lastRow = -1
    /**
     * Adapter position of the last bound file row, paired with `lastRow` to spot binds next to it.
     */
    var lastRowPosition = -1
    /**
     * Runs holder work tied to the given lifecycle.
     */
    private val threadManager = ThreadManager(lifecycle)
    /**
     * True from the start of an expand or collapse until its delayed refresh runs (or an error
     * refresh clears it); `toggleGroup` refuses to start another change while it is set.
     */
    var isExpanding: Boolean = false

    /** The file open in the preview pane; its row is drawn selected. */
    var focusedItem: FileItem? = null

    /**
     * Registers for the ON_DESTROY callback below.
     */
    init {
        lifecycle.addObserver(this)
    }

    companion object {
        private const val TAG = "MainRecentAdapter"

        /**
         * Sets the header title's start margin and the arrow's end margin from FileImageVHUtils;
         * both views must have RelativeLayout params or the casts throw.
         */
        fun applyMargins(textView: TextView, expendView: View) {
            val resources = MyApplication.getAppContext().resources
            val tvLayoutParams =
                textView.layoutParams as RelativeLayout.LayoutParams
            tvLayoutParams.marginStart =
                FileImageVHUtils.getCurrentMargin()
            textView.layoutParams = tvLayoutParams

            val expandLayoutParams =
                expendView.layoutParams as RelativeLayout.LayoutParams
            expandLayoutParams.marginEnd =
                FileImageVHUtils.getDefaultMargin()
            expendView.layoutParams = expandLayoutParams
        }
    }

    /**
     * Base for the header and tip holders; its override returns false for every subclass.
     */
    abstract class BaseRecentViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView),
        COUIRecyclerView.c_2 {

        override fun f(): Boolean = false
    }

    class BottomTipViewHolder(itemView: View) : BaseRecentViewHolder(itemView)

    /**
     * Holds the header's container, title and rotating arrow; each is null if the inflated layout
     * lacks that id.
     */
    class GroupViewHolder(itemView: View) : BaseRecentViewHolder(itemView) {
        private var parentContainer: RelativeLayout? = null
        private var parentLeftText: TextView? = null
        private var parentExpand: COUIRotateView? = null

        init {
            bindViews(itemView)
        }

        private fun bindViews(view: View) {
            parentContainer = view.findViewById(IdResources.parent_container)
            parentLeftText = view.findViewById(IdResources.parent_left_text)
            parentExpand = view.findViewById(IdResources.parent_expend)
        }

        fun getParentContainer(): RelativeLayout? = parentContainer

        fun getParentLeftText(): TextView? = parentLeftText

        fun getParentExpand(): COUIRotateView? = parentExpand
    }

    // 视图类型：900 分组标题，906 底部提示，1 列表，2 网格，-1 大列表
    override fun getItemViewType(position: Int): Int {
        // Positions outside `items` map to a header below 0 and to the bottom tip at or past the
        // end, so the tip row sits one past the last entry.
        if (position < 0) return 900
        if (position >= items.size) return 906
        val type = (items[position] as RecentEntry).fileType
        // Type 902 takes the current `selectMode`, and a list type (1) turns into the large-list
        // type (-1) in split layout, so one entry can render three ways.
        return when (val finalType = if (type == 902) selectMode else type) {
            1 -> if (WindowUtils.isSplitLayoutEnabled(activity)) -1 else finalType
            else -> finalType
        }
    }

    /**
     * Builds the holder for each type from `getItemViewType`; any other type gets a list holder
     * with no click listener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            -1 ->
                LargeListItemViewHolder.create(parent, listener = itemClickListener)

            1 -> {
                RecentFileListViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(RecentFileListViewHolder.getLayoutRes(), parent, false),
                    itemClickListener
                )
            }

            2 -> RecentNormalGridViewHolder(
                activity,
                LayoutInflater.from(parent.context)
                    .inflate(RecentNormalGridViewHolder.getLayoutId(), parent, false),
                itemClickListener
            )

            906 -> {
                BottomTipViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(LayoutResources.recent_list_bottom_tip, parent, false)
                )
            }

            900 ->
                GroupViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(LayoutResources.recent_parent_item, parent, false)
                )

            else ->
                RecentFileListViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(RecentFileListViewHolder.getLayoutRes(), parent, false)
                )
        }

    /**
     * Selection mode changes need no work here; selection is refreshed through `updateSelection`.
     */
    override fun onSelectModeChanged(isMode: Boolean) = Unit

    /**
     * Must be set before holders are created, because each file holder gets the listener at
     * creation.
     */
    fun setItemClickListener(listener: BaseFileBrowserHolder.ItemActionListener) {
        itemClickListener = listener
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int
    ) {
        // Skips binding once the activity is gone or the position is out of range.
        if (AndroidCompatUtils.isContextDestroyed(mContext) || position < 0 || position >= itemCount)
            return

        when (getItemViewType(position)) {
            900 -> {
                val parentHolder = holder as GroupViewHolder
                val bean = items[position] as DateText
                // Tag -1 marks non-file rows; file rows get tag 1 in `bindFileHolder`.
                parentHolder.itemView.tag =
                    -1
                bindGroupHolder(parentHolder, bean, position)
                // A header breaks the grid, so the next file row must look up its column again.
                lastRow = -1
            }

            906 -> {
                holder.itemView.tag =
                    -1
                lastRow = -1
            }

            else -> bindFileHolder(holder, position)
        }
    }

    /**
     * Binds a header: shows the title, wires the tap to expand or collapse, and sets the arrow to
     * the group's stored state without animating.
     */
    private fun bindGroupHolder(holder: GroupViewHolder, bean: DateText, position: Int) {
        holder.itemView.visibility = View.VISIBLE
        holder.getParentContainer()!!.visibility = View.VISIBLE
        holder.getParentLeftText()!!.text = bean.title
        holder.getParentContainer()!!.setOnClickListener {
            val host = refreshLayout
            // Taps are dropped during selection mode and for too-fast repeats, leaving the group
            // and arrow unchanged.
            if (host?.isSelectionMode == true) {
                LogUtils.warnWithTag(TAG, "onrefreshing, try later")
                return@setOnClickListener
            }
            if (AppState.isFastClick()) {
                LogUtils.warnWithTag(TAG, "click too fast, try later")
                return@setOnClickListener
            }
            // The arrow only animates when the toggle really changed rows, so a refused toggle
            // leaves it as it was.
            if (toggleGroup(bean, position)) {
                // 修改是否展开属性，然后在UI线程更新
                holder.getParentExpand()?.run { if (isExpanded) startCollapseAnimation() else startExpandAnimation() } // 箭头
            }
        }
        if (holder.getParentExpand() != null
            && holder.getParentLeftText() != null) {
            applyMargins(holder.getParentLeftText()!!, holder.getParentExpand()!!)
        }
        holder.getParentExpand()?.setExpanded(bean.isExpanded)
    }

    /**
     * Flips the group's flag first, then changes rows; if that fails, the flag is set back so it
     * still matches what is shown, and false is returned.
     */
    fun toggleGroup(bean: DateText, position: Int): Boolean {
        if (isExpanding) {
            LogUtils.warn("switchExpand Group  onExpanding ,try later!")
            return false
        }
        bean.setExpanded(!bean.isExpanded)

        LogUtils.debugWithTag(TAG, "noticeAdapterChanged groupPosi = $position isExpand = ${bean.isExpanded}")

        return if (bean.isExpanded) {

            LogUtils.debugWithTag(
                TAG, "Expand $position${bean.getDateLabel()}"
            )

            expandGroup(bean, position).also { if (!it) bean.setExpanded(false) }
        } else {

            LogUtils.debugWithTag(
                TAG, "Collapse $position${bean.getDateLabel()}"
            )

            // The collapse end is the next group's position; -99 signals failure, so the group
            // stays expanded.
            val nextPosition = findNextGroupIndex(bean, position)
            if (nextPosition == -99) {
                LogUtils.warnWithTag(TAG, "getNextGroupIndex ERROR_INDEX")
                bean.setExpanded(true)
                return false
            }
            collapseGroup(position, nextPosition)
        }
    }

    /**
     * Inserts a group's files right after its header, e.g. a header at 5 with 3 files puts them at
     * 6..8 and notifies (6, 3). Returns false, leaving `items` unchanged, for a bad `groupIndex`,
     * no files or a bad insert position.
     */
    fun expandGroup(bean: DateText, position: Int): Boolean {
        val groupIndex = bean.groupIndex
        if (groupIndex < 0 || groupIndex >= getDataItems().size) return false

        val fs: MutableList<FileItem> = getChildItems(
            getDataItems()[groupIndex] as RecentFileGroup,
            bean,
            0
        )

        val index = position + 1
        if (fs.isEmpty()) {
            LogUtils.warnWithTag(TAG, "expandGroupData add file data is empty")
            return false
        }

        val fileCount = fs.size

        expandDelay = 0

        LogUtils.debugWithTag(TAG, "expandGroupData add file data size $fileCount ； $index")

        isExpanding = true

        // A bad position posts a full refresh that also clears `isExpanding`, so the flag set just
        // above does not stay on.
        if (!canInsertAt(index)) return false
        (items as MutableList<Any?>).addAll(index, fs)

        // Notifications are posted rather than sent at once, so they run after the current bind or
        // click finishes.
        post {
            notifyItemRangeInserted(index, fileCount)
        }

        // After the animation window, every row is rebound so dividers, corners and columns fit
        // the new layout, and a refresh is queued.
        handler.postDelayed({
            post {
                notifyItemRangeChanged(0, itemCount)
            }
            isExpanding = false
            scheduleRefresh()
        }, 400 + expandDelay.toLong())

        return true
    }

    /**
     * Inserting at `items.size` (the end) is allowed; anything below 0 or past the end triggers
     * the error refresh.
     */
    fun canInsertAt(insertPosition: Int): Boolean {
        if (insertPosition <= items.size && insertPosition >= 0) {
            return true
        }
        refreshAfterError()
        return false
    }

    /**
     * Falls back to a full redraw, clears `isExpanding` and sends message 1 to the fragment
     * handler.
     */
    private fun refreshAfterError() {
        post {
            LogUtils.warnWithTag(TAG, "insertOrRemovePositionErrorRefresh")
            notifyDataSetChanged()
            this.isExpanding = false
            handler.sendEmptyMessage(1)
        }
    }

    /**
     * Removal needs an existing index, so `items.size` itself is rejected here, unlike in
     * `canInsertAt`.
     */
    fun canRemoveAt(insertPosition: Int): Boolean {
        if (insertPosition < items.size && insertPosition >= 0) {
            return true
        }
        refreshAfterError()
        return false
    }

    /**
     * Removes rows between the header and the next group, e.g. header 3 and next 7 remove the
     * entry at 4 three times, since each removal shifts the rest up, then notifies (4, 3).
     */
    private fun collapseGroup(groupPos: Int, next: Int): Boolean {
        var pos = groupPos + 1
        isExpanding = true
        var count = 0
        LogUtils.debugWithTag(TAG, "collapseGroupData  $pos to $next")

        for (i in pos until next) {
            // If a removal index goes bad partway, the rows already removed stay removed and the
            // error refresh redraws everything.
            if (!canRemoveAt(pos)) return false
            (items as MutableList<Any?>).removeAt(pos)
            count++
        }

        post {
            notifyItemRangeRemoved(pos, count)
        }

        handler.postDelayed({
            post {
                notifyItemRangeChanged(0, itemCount)
            }
            isExpanding = false
            scheduleRefresh()
        }, 400)

        return true
    }

    /**
     * Drops any pending message 12 first, so at most one refresh is queued; a delay of 0 or less
     * sends it at once.
     */
    fun scheduleRefresh(delay: Long = 0L) {
        handler.removeMessages(12)
        if (delay <= 0) {
            handler.sendEmptyMessage(12)
        } else {
            handler.sendEmptyMessageDelayed(12, delay)
        }
    }

    /**
     * Binds a file row: works out its grid column, corner style and divider or selection look,
     * then greys out rows being dragged.
     */
    private fun bindFileHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = items[position] as FileItem
        if (holder is BaseFileBrowserHolder) {
            holder.itemView.tag = 1
            val spanCount = FileBrowserSettings.factory.getSpanCount(activity)

            // When the last bound file row is right next to this one, the column is stepped from
            // it instead of asking the span lookup.
            val gap = position - lastRowPosition
            if (lastRow < 0 || (gap != 1 && gap != -1)) {
                holder.columnIndex =
                    (recyclerView?.layoutManager as GridLayoutManager).spanSizeLookup?.getSpanIndex(
                        position,
                        FileBrowserSettings.factory.getSpanCount(activity)
                    ) ?: 0
            } else {
                // 第一个item的之前或者之后一个item会跳转到这里
                holder.columnIndex = lastRow + gap

                // Wraps the stepped column into 0 until spanCount, e.g. with 4 spans, 3 + 1
                // becomes 0 and 0 - 1 becomes 3.
                if (holder.columnIndex < 0) {
                    holder.columnIndex = holder.columnIndex + spanCount
                } else if (holder.columnIndex >= spanCount){
                    holder.columnIndex = holder.columnIndex % spanCount
                }
            }

            lastRow = holder.columnIndex
            lastRowPosition = position
            val cornerType = when (holder) {
                is RecentNormalGridViewHolder -> {
                    // The file's place in its day group (groupIndex names the group) decides its
                    // corners.
                    val groupFiles = (getDataItems().getOrNull(data.groupIndex) as? RecentFileGroup)
                        ?.fileList?.filterNotNull().orEmpty()
                    // Corner type comes from the file's index and count in its own date group, the
                    // orientation and the span count.
                    val gridItemType = GridSpanHelper.getGridItemType(
                        groupFiles.indexOf(data),
                        groupFiles.size,
                        WindowUtils.isLandscape(activity),
                        FileBrowserSettings.factory.getSpanCount(activity)
                    )
                    // Passes whether the positions after this cell, up to one row ahead, are all
                    // grid files.
                    holder.setSelectionMode(
                        isNextRowFileGrid(position, holder.columnIndex, spanCount)
                    )
                    gridItemType
                }

                else -> {
                    // List-style rows show a divider based on the row before them and use corner
                    // type 0.
                    holder.updateDividerVisibility(position - 1, position)
                    0
                }
            }

            holder.bindItem(
                mContext,
                computeItemHash(data, position),
                data,
                isChoiceMode(),
                mCheckStates.toMutableList(),
                holderCache,
                threadManager,
                this,
                cornerType
            )
        } else if (holder is FileBrowserLargeListVH) {
            holder.itemView.tag = 1

            holder.bindData(mContext,
                computeItemHash(data, position),
                data,
                isChoiceMode(),
                mCheckStates.toMutableList(),
                holderCache,
                threadManager,
                this)
            // The row is drawn selected only when the focused file has a non-null key equal to
            // this file's key.
            holder.setRootSelected(focusedItem?.key != null && focusedItem?.key == data.key)
        }

        if (holder is RecentFileListViewHolder) {
            holder.updateNextDivider(this, position)
            holder.setSelectedState(focusedItem?.key != null && focusedItem?.key == data.key)
        }

        val itemView = holder.itemView
        // Files in the active drag are drawn at 30% opacity; any other row is set back to full
        // opacity, since holders are reused.
        if (DragUtils.getFileBeans()?.contains(data) == true
            && DragUtils.isDragStarted()) {
            itemView.alpha = 0.3f
        } else {
            itemView.alpha = 1.0f
        }
    }

    /**
     * Checks positions `position + column + 1` through `position + spanCount`, e.g. column 1 with
     * 4 spans checks position+2..position+4; any non-grid or out-of-range position gives false.
     */
    fun isNextRowFileGrid(position: Int, column: Int, spanCount: Int): Boolean {
        var result = true
        for (i in column + 1..spanCount) {
            result = result && isFileGridItem(position + i)
        }
        LogUtils.debugWithTag(
            TAG, "nextRowIsFileGridVH position:$position column:$column -> $result"
        )
        return result
    }

    /**
     * Positions at or past `itemCount` are not grid files.
     */
    internal fun isFileGridItem(position: Int): Boolean {
        if (position >= itemCount) return false
        val viewType = getItemViewType(position)
        LogUtils.debugWithTag(TAG, "isFileGridVH position:$position type:$viewType")
        return viewType == 2
    }

    // destroy
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clearing every handler message also cancels pending expand or collapse finishers and
        // queued refreshes.
        holderCache.clear()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Stores the new selected keys and redraws everything on a posted task, after the current
     * layout pass.
     */
    fun updateSelection(selectKeyList: MutableList<String>) {
        LogUtils.debugWithTag(TAG, "upSelectData")
        post {
            updateSelectedKeys(selectKeyList)
            notifyDataSetChanged()
        }
    }

    /**
     * Maps any row to its date group's DateText through the entry's `groupIndex`; returns null
     * when the row or group index is out of range.
     */
    fun getGroupAt(index: Int): DateText? {
        if (index >= 0 && index < items.size && items.isNotEmpty()) {
            val position = (items[index] as RecentEntry).groupIndex
            if (position in 0 until getDataItems().size) {
                val group = getDataItems()[position] as RecentFileGroup
                return group.getDateText()
            }
        }
        return null
    }

    /**
     * Key used by the base adapter, the same hash as in the bind calls.
     */
    override fun getItemKey(item: Any, position: Int): Int? = computeItemHash(item as RecentEntry, position)

    /**
     * A null or empty key falls back to the position's hash, which is the index itself; otherwise
     * keys are lowercased with the default locale, so keys that differ only in case get the same
     * hash.
     */
    fun computeItemHash(item: RecentEntry, index: Int): Int {
        val key = item.key
        return if (key.isNullOrEmpty()) Integer.hashCode(index)
        else key.lowercase(Locale.getDefault()).hashCode()
    }

}
