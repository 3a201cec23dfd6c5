/*
 * A RecyclerView adapter for the document category that shows ApkFileInfo items as ads, group
 * titles, grid cells or list rows. getItemViewType picks each row's type from the item's own
 * viewType or from the current viewMode, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it with selection state, the shared item cache and the thread manager.
 * Callers set the view mode and keyword, then call updateData to swap in a new list and redraw
 * everything. The adapter observes the given lifecycle, so on destroy it clears its cache and any
 * pending main-thread work.
 */
package com.oplus.filemanager.category.document.adapter

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileGridViewHolder
import com.velvatra.common.viewholder.GroupTitleViewHolder
import com.velvatra.common.viewholder.NormalListViewHolder
import com.oplus.filemanager.category.document.ui.DocParentFragment
import advert.AdSwitch
import filemanager.card.AdViewHolder
import java.lang.ref.WeakReference
import sort.SortPrefs
import sort.SortRecordModeFactory
import fileinfo.ApkFileInfo
import decoration.FileBrowserSettingsFactory

class DocListAdapter(
    content: Context,
    fragment: WeakReference<Fragment>,
    lifecycle: Lifecycle
) : BaseSelectionRecycleAdapter(content), LifecycleObserver {

    companion object

    /**
     * Shared by every list and grid holder through bindData, so cached entries outlive single rows
     * until onDestroy clears them.
     */
    private val itemCache = HashMap<String, String>()
    /**
     * Read once at construction: if the weak reference is already cleared, this stays null and ad
     * rows are never bound.
     */
    private var parentFragment: Fragment? = fragment.get()
    private var keyword: String? = null
    // 1: list mode, 2: grid mode
    private var viewMode: Int = 2
    /**
     * Only set when grid mode is chosen with an Activity context; otherwise it keeps its last
     * value, starting at 0.
     */
    private var columnCount = 0
    private var isTablet: Boolean = AppState.isRtl()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var hasFullAccess: Boolean = false
    /**
     * Tied to the same lifecycle as the adapter and handed to each list and grid holder while
     * binding.
     */
    private var threadManager = ThreadManager(lifecycle)

    init {
        // Without this registration the ON_DESTROY handler below would never run.
        lifecycle.addObserver(this)
    }

    /**
     * Only list mode (1) marks the choice animator; grid mode ignores the flag.
     */
    override fun initListChoiceModeAnimFlag(mode: Boolean) {
        if (viewMode == 1) {
            markChoiceAnimator(mode)
        }
    }

    fun setHasFullAccess(hasFullAccess: Boolean?) {
        // True when the argument is true, or when the recorded sort mode for category key 3 equals
        // 10; a null or false argument falls back to that sort check.
        this.hasFullAccess = (hasFullAccess == true) ||
                (SortPrefs.getRecordSortMode(MyApplication.getContext(), SortRecordModeFactory.getCategoryKey(3)) == 10)
    }

    fun getHasFullAccess(): Boolean = hasFullAccess

    override fun getItemId(position: Int): Long {
        // No key for the position yields -1.
        return getKeyFor(position)?.toLong() ?: -1L
    }

    override fun getItemViewType(position: Int): Int {
        val myViewMode = viewMode
        var viewType = myViewMode
        // Positions outside the list keep the current view mode as their type.
        if (position >= 0 && position < getFiles().size) {
            // 105: ad item, 106: group title item
            viewType = when ((getFiles()[position] as ApkFileInfo).viewType) {
                105 -> {
                    105
                }

                106 -> {
                    106
                }

                else -> {
                    myViewMode
                }
            }
        }

        // List mode uses the large list layout when the split layout is enabled
        if (viewType == 1) {
            // Example: viewMode 1 with split layout on gives -1, which onCreateViewHolder turns
            // into FileBrowserLargeListVH; types 105, 106 and 2 are never remapped.
            if (WindowUtils.isSplitLayoutEnabled(getContext())) {
                viewType = -1
            }
        }
        return viewType
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        // Assumes every item is an ApkFileInfo; any other type fails the cast.
        return (item as ApkFileInfo).id
    }

    fun updateData(
        list: ArrayList<ApkFileInfo>,
        selections: ArrayList<Int>,
        fullAccess: Boolean?
    ) {
        isTablet = AppState.isRtl()
        // The list goes in before the selections so the selected keys are matched against the new
        // data, and the access flag is set before the full refresh so rebound rows use it.
        setDataList(list)
        updateSelectedKeys(selections)
        setHasFullAccess(fullAccess)
        notifyDataSetChanged()
    }

    fun setKeyWord(keyWord: String?) {
        this.keyword = keyWord
    }

    fun setViewMode(viewMode: Int) {
        this.viewMode = viewMode
        // The column count is re-read only on switching to grid mode.
        if (viewMode == 2 && getContext() is Activity) {
            columnCount = FileBrowserSettingsFactory.getColumnCount(getContext() as Activity)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < 0 || position >= getFiles().size) {
            return
        }

        // An ad row needs the ad switch on, item type 105 and an AdViewHolder; when the fragment
        // is not a DocParentFragment nothing is bound, but the method still returns early.
        if (AdSwitch.isEnabled()
            && (getFiles()[position] as ApkFileInfo).viewType == 105 && holder is AdViewHolder) {
            val adSwitch = (parentFragment as? DocParentFragment)?.docAdHelper
            adSwitch?.let { holder.bindAd(it.loadAd(keyword ?: "")) }
            return
        }

        val item = getFiles()[position] as ApkFileInfo

        if (holder is NormalListViewHolder) {
            holder.setUseAltSize(getHasFullAccess())
            // A copy of the check states is passed, so the holder sees the selection as it stood
            // at bind time.
            holder.bindData(getContext(), getKeyFor(position), item, isChoiceMode(), mCheckStates.toList(), itemCache, threadManager, this)
            // Passing the last index lets the holder hide the divider on the final row.
            holder.updateDividerVisibility(getFiles().size - 1, position)
            val rootSelectedPath = getCurrentFile()?.path
            // Marked only when the current file has a path and it equals this item's path.
            holder.setRootSelected(rootSelectedPath != null && rootSelectedPath == item.path)
        } else if (holder is FileBrowserLargeListVH) {
            holder.useDiskSize = getHasFullAccess()
            holder.bindData(getContext(), getKeyFor(position), item, isChoiceMode(), mCheckStates.toList(), itemCache, threadManager, this)
            holder.updateDividerVisibility(getFiles().size - 1, position)
            val rootSelectedPath = getCurrentFile()?.path
            holder.setRootSelected(rootSelectedPath != null && rootSelectedPath == item.path)
        } else if (holder is FileGridViewHolder) {
            holder.bindData(getContext(), getKeyFor(position), item, isChoiceMode(), mCheckStates.toList(), itemCache, threadManager, this)
        } else if (holder is GroupTitleViewHolder) {
            holder.bindGroupTitle(item)
        }

        // Holders are reused, so alpha is always reset to 1 unless a drag is running and this item
        // is among the dragged files, which are dimmed to 0.3.
        DragUtils.getFileBeans().let {
            if (it != null && it.contains(item) && DragUtils.isDragStarted()) {
                holder.itemView.alpha = 0.3f
            } else {
                holder.itemView.alpha = 1f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 105 is an ad, -1 a large list row, 2 a grid cell and 106 a group title; any other type,
        // including plain list mode 1, gets a NormalListViewHolder.
        return when (viewType) {
            105 -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutResIds.item_main_ad, parent, false)
                AdViewHolder(view)
            }

            -1 -> {
                FileBrowserLargeListVH.create(parent)
            }

            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(FileGridViewHolder.getLayoutId(), parent, false)
                FileGridViewHolder(view)
            }

            106 -> {
                val view = LayoutInflater.from(parent.context).inflate(GroupTitleViewHolder.getLayoutResId(), parent, false)
                GroupTitleViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(NormalListViewHolder.getItemLayout(), parent, false)
                NormalListViewHolder(view)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        itemCache.clear()
        // A null token removes every pending callback and message on the main handler.
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Only NormalListViewHolder gets an explicit recycle call; other holder types rely on the
        // base behaviour.
        if (holder is NormalListViewHolder) {
            holder.recycle()
        }
    }
}
