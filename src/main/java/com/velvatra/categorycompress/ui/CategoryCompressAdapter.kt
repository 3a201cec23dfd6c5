/*
 * Binds ApkFileInfo items, held by the selection base adapter, to one of three holder kinds. The
 * kind depends on the mode set with setViewType and, in list mode, on whether the split layout is
 * on. Each bind gives the holder the shared viewCache, a lifecycle-scoped ThreadManager and a copy
 * of the current check states, and it dims items that belong to a running drag. New data arrives
 * through updateData, which replaces the list and the selection keys and then redraws every row,
 * and the adapter clears its cache when the observed lifecycle is destroyed.
 */
package com.velvatra.categorycompress.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.R
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileGridViewHolder
import com.velvatra.common.viewholder.NormalListViewHolder
import fileinfo.ApkFileInfo

/**
 * CategoryCompressAdapter：压缩文件分类列表 Adapter
 *
 * 支持列表视图（Normal / Large）和网格视图（Grid）切换：
 *   - viewType = 1：平铺列表模式
 *   - viewType = 2：网格缩略图模式
 *
 * 继承 BaseSelectionRecycleAdapter 复用选择器 Adapter 接口。
 */
class CategoryCompressAdapter(content: Context, lifecycle: Lifecycle) :
    BaseSelectionRecycleAdapter(content), LifecycleObserver {

    /**
     * 1 is list mode and 2 is grid; -1 is never stored here but is returned by getItemViewType for
     * the large list.
     */
    private var viewType = 1

    private val mainHandler = Handler(Looper.getMainLooper())
    private val threadManager: ThreadManager = ThreadManager(lifecycle)
    /**
     * Shared by all holder binds and cleared in onDestroy.
     */
    private val viewCache: HashMap<String, String> = HashMap()
    private var thumbnailsEnabled = CommonUtils.isRtl()

    init {
        // Registers onDestroy below as the ON_DESTROY handler.
        lifecycle.addObserver(this)
    }

    override fun onSelectModeChanged(selectMode: Boolean) {
        // The choice animation runs only in list mode; grid mode changes selection without it.
        if (viewType == 1) {
            markChoiceAnimator(selectMode)
        }
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        // Assumes each item is an ApkFileInfo; an item of any other type throws
        // ClassCastException.
        return (item as ApkFileInfo).id
    }

    fun updateData(data: ArrayList<ApkFileInfo>, selectionArray: ArrayList<Int>) {
        setDataList(data)
        // Selection keys are applied after the new list is set, and the full notify then redraws
        // every row.
        updateSelectedKeys(selectionArray)
        notifyDataSetChanged()
        thumbnailsEnabled = CommonUtils.isRtl()
    }

    override fun getItemId(index: Int): Long {
        // The stable id is the item key, or -1 when the index has no key.
        return getKeyFor(index)?.toLong() ?: -1L
    }

    override fun getItemViewType(position: Int): Int {
        // 列表模式下满足条件时使用大列表样式
        if (viewType == 1 && WindowUtils.isSplitLayoutEnabled(getContext())) {
            return -1
        }
        return viewType
    }

    fun setViewType(type: Int) {
        viewType = type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any value other than -1 and 2, including 1, creates the normal list holder.
        return when (viewType) {
            -1 -> FileBrowserLargeListVH.create(parent)
            2 -> {
                val layoutId = FileGridViewHolder.getLayoutId()
                val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                FileGridViewHolder(view)
            }
            else -> {
                val layoutId = R.layout.normal_scan_list_item
                val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                NormalListViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions outside the current list are ignored, so a stale bind cannot index past the
        // data.
        if (position < 0 || position >= getFiles().size) return

        val item = getFiles()[position] as ApkFileInfo

        when {
            holder is NormalListViewHolder -> {
                holder.updateDividerVisibility(getFiles().size - 1, position)
                holder.bindData(
                    getContext(), getItemKey(item, position), item,
                    isChoiceMode(), mCheckStates.toList(), viewCache, threadManager, this
                )
                // The row is highlighted only when the current file's path equals this item's
                // path; a null current path never matches.
                holder.setRootSelected(getCurrentFile()?.path != null && getCurrentFile()?.path == item.path)
            }
            holder is FileGridViewHolder ->
                holder.bindData(
                    getContext(), getItemKey(item, position), item,
                    isChoiceMode(), mCheckStates.toList(), viewCache, threadManager, this
                )
            holder is FileBrowserLargeListVH -> {
                holder.updateDividerVisibility(getFiles().size - 1, position)
                holder.bindData(
                    getContext(), getItemKey(item, position), item,
                    isChoiceMode(), mCheckStates.toList(), viewCache, threadManager, this
                )
                holder.setRootSelected(getCurrentFile()?.path != null && getCurrentFile()?.path == item.path)
            }
        }

        val itemView = holder.itemView ?: return
        // Drag items are drawn at 0.3 alpha only while a drag is running; every other bind resets
        // alpha to 1 because holders are recycled.
        if (DragUtils.getFileBeans()?.contains(item) == true &&
            DragUtils.isDragStarted()
        ) {
            itemView.alpha = 0.3f
        } else {
            itemView.alpha = 1f
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clears the cache and drops any pending main-thread messages when the owning lifecycle
        // ends.
        viewCache.clear()
        mainHandler.removeCallbacksAndMessages(null)
    }
}
