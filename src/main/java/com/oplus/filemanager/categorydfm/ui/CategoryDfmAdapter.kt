/*
 * RecyclerView adapter for file items that picks a list, large-list or grid holder, binds FileItem
 * data and check state, and dims items that are being dragged. setLayoutMode sets the mode and
 * setData replaces the items and checked keys. getItemViewType then turns mode and offset into a
 * view type, and onCreateViewHolder maps that type to a holder class. Each bind passes a shared
 * cache and a lifecycle-bound thread manager to the holder. The adapter observes the lifecycle and
 * clears the cache and pending handler messages on destroy.
 */
package com.oplus.filemanager.categorydfm.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileGridViewHolder
import com.velvatra.common.viewholder.NormalListViewHolder
import decoration.FileBrowserSettings
import app.filelist.FileItem
import java.util.ArrayList

/**
 * viewTypeOffset is added only in grid-like modes; for example grid 2 with offset 3 gives type 5,
 * which onCreateViewHolder still maps to a grid holder.
 */
class  CategoryDfmAdapter(
    content: Context,
    private val viewTypeOffset: Int,
    lifecycle: Lifecycle
) : BaseSelectionRecycleAdapter(content), LifecycleObserver {

    companion object {
        const val NORMAL_VIEW_TYPE = 1
        const val GRID_VIEW_TYPE = 2
        /**
         * Returned only when list mode runs with split layout enabled.
         */
        const val LARGE_LIST_VIEW_TYPE = -1

        /**
         * Returned for positions past the end of the file list.
         */
        private const val EMPTY_VIEW_TYPE = 999
        private const val TAG = "CategoryDfmAdapter"
    }

    private var layoutMode = GRID_VIEW_TYPE
    /**
     * columnCount and gridSpacing are refreshed only when setLayoutMode switches to grid and the
     * context is an Activity.
     */
    private var columnCount = 0
    private var gridSpacing = 0
    private var viewKey: String? = null

    /**
     * Shared by all holders through bindData and emptied in onDestroy.
     */
    private val viewCache = HashMap<String, String>()
    private val spacingPx: Int = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_8dp)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var threadManager: ThreadManager

    init {
        // Observing in init means onDestroy below runs automatically when the lifecycle is
        // destroyed.
        threadManager = ThreadManager(lifecycle)
        lifecycle.addObserver(this)
    }

    override fun onSelectModeChanged(configChanged: Boolean) {
        // Only list mode animates its check boxes in and out.
        if (layoutMode == NORMAL_VIEW_TYPE) {
            markChoiceAnimator(configChanged)
        }
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        // The key comes from the item's dbId and feeds getItemId and the checked-state list; a
        // non-FileItem item throws here.
        return (item as FileItem).dbId.toInt()
    }

    fun setData(data: ArrayList<FileItem>, selectionArray: ArrayList<Int>) {
        FileManagerLog.info(TAG, "setData")
        // The list is copied, so later changes to the caller's list do not reach the adapter, and
        // the checked keys are replaced as a whole.
        setItemList(ArrayList(data))
        mCheckStates.clear()
        mCheckStates.addAll(selectionArray)
        // The refresh goes through checkComputingAndExecute rather than calling
        // notifyDataSetChanged directly.
        checkComputingAndExecute { notifyDataSetChanged() }
    }

    fun setViewKey(key: String) {
        viewKey = key
    }

    override fun getItemId(position: Int): Long {
        // Positions with no key report NO_ID.
        getKeyFor(position)?.also {
            return it.toLong()
        }
        return RecyclerView.NO_ID
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < 0 || position >= itemCount) {
            return
        }
        // Binding is skipped when the context is already destroyed.
        if (AndroidCompatUtils.isContextDestroyed(getContext())) {
            FileManagerLog.debugWithTag(
                TAG,
                "onBindViewHolder: Activity is Destroyed!"
            )
            return
        }
        val item = getFiles()[position] as FileItem
        if (holder is NormalListViewHolder) {
            holder.setShowThumb(false)
            holder.updateDividerVisibility(getFiles().size - 1, position)
            // toList hands the holder a snapshot of the checked keys, not the live list.
            holder.bindData(getContext(), getItemKey(item, position), item, isChoiceMode(), mCheckStates.toList(), viewCache, threadManager, this)
            // The row is highlighted when its path equals the current file's path; no current file
            // means not highlighted.
            holder.setRootSelected(getCurrentFile()?.path?.equals(item.path) ?: false)
        } else if (holder is FileBrowserLargeListVH) {
            holder.thumbnailRounded = false
            holder.updateDividerVisibility(getFiles().size - 1, position)
            holder.bindData(getContext(), getItemKey(item, position), item, isChoiceMode(), mCheckStates.toList(), viewCache, threadManager, this)
            holder.setRootSelected(getCurrentFile()?.path?.equals(item.path) ?: false)
        } else if (holder is FileGridViewHolder) {
            // Grid holders get no highlight for the current file.
            holder.showThumb = false
            holder.bindData(getContext(), getItemKey(item, position), item, isChoiceMode(), mCheckStates.toList(), viewCache, threadManager, this)
        }

        val itemView: View? = holder.itemView
        itemView?.also {
            val selectedList = DragUtils.getFileBeans()
            // Alpha 0.3 applies only while a drag is running and this item is among the dragged
            // beans; otherwise it is reset to 1 because holders are recycled.
            if (selectedList != null && selectedList.contains(item) && DragUtils.isDragStarted()) {
                itemView.alpha = 0.3f
            } else {
                itemView.alpha = 1.0f
            }
        }
    }

    /**
     * Unmatched types, including EMPTY_VIEW_TYPE 999, fall through to a normal list holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LARGE_LIST_VIEW_TYPE -> {
                FileBrowserLargeListVH.create(parent, spacingPx)
            }
            // Types 2 to 9 cover grid mode 2 plus offsets from 0 to 7.
            GRID_VIEW_TYPE, 3, 4, 5, 6, 7, 8, 9 -> {
                createFileGridViewHolder(parent)
            }
            NORMAL_VIEW_TYPE -> {
                NormalListViewHolder(
                    LayoutInflater.from(parent.context).inflate(NormalListViewHolder.getItemLayout(), parent, false),
                    spacingPx
                )
            }
            else -> NormalListViewHolder(
                LayoutInflater.from(parent.context).inflate(NormalListViewHolder.getItemLayout(), parent, false),
                spacingPx
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < getFiles().size) {
            // For example list mode gives -1 with split layout on and 1 without it, while grid
            // mode 2 with offset 1 gives 3.
            if (layoutMode == NORMAL_VIEW_TYPE) {
                if (WindowUtils.isSplitLayoutEnabled(getContext())) {
                    LARGE_LIST_VIEW_TYPE
                } else {
                    NORMAL_VIEW_TYPE
                }
            } else {
                layoutMode + viewTypeOffset
            }
        } else {
            EMPTY_VIEW_TYPE
        }
    }

    private fun createFileGridViewHolder(parent: ViewGroup
    ): RecyclerView.ViewHolder {
        return FileGridViewHolder(
            LayoutInflater.from(parent.context).inflate(FileGridViewHolder.getLayoutId(), parent, false)
        )
    }

    fun setLayoutMode(mode: Int) {
        layoutMode = mode
        // Column count and spacing are computed only for grid mode with an Activity context.
        if (mode == GRID_VIEW_TYPE && getContext() is Activity) {
            columnCount = FileBrowserSettings.getColumnCount(getContext() as Activity, GRID_VIEW_TYPE)
            gridSpacing = FileBrowserSettings.getGridSpacing(getContext() as Activity)
        }
    }

    /**
     * Replaces the checked keys without notifying, so the caller must trigger a redraw.
     */
    fun setSelection(selectionArray: ArrayList<Int>) {
        mCheckStates.clear()
        mCheckStates.addAll(selectionArray)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        viewCache.clear()
        // Passing null removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null)
    }
}
