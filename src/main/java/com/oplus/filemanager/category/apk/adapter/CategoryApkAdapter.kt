/*
 * Adapts a list of ApkFileInfo items to a RecyclerView with selection support, choosing for each
 * row a normal list, split-screen large list, grid, ad or trailing "find more" footer layout.
 * getItemViewType takes the item's own viewType or the default set through setDefaultViewType,
 * onCreateViewHolder turns that type into a holder, and onBindViewHolder binds the holder with
 * selection state, a shared size cache and a ThreadManager tied to the given lifecycle. Callers
 * replace the data and the checked keys together through updateDataAndSelection. The adapter
 * registers itself as a lifecycle observer when it is built and clears its main-thread handler on
 * destroy.
 */
package com.oplus.filemanager.category.apk.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.BaseFileBrowserViewHolder
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileGridViewHolder
import com.velvatra.common.viewholder.NormalListViewHolder
import com.oplus.filemanager.category.apk.R

import app.filelist.FileItem2
import api.AppStoreApi

import filemanager.card.AdViewHolder
import advert.AdSwitch
import filemanager.card.AlbumSetAd

import fileinfo.ApkFileInfo

import com.velvatra.common.utils.Injector

/**
 * moreEnabled is handed to the footer's click handler, hasFooter adds the footer row, and when
 * adHelper is null, ad rows are left unbound.
 */
class CategoryApkAdapter(
    content: Context,
    private var moreEnabled: Boolean,
    private var hasFooter: Boolean,
    lifecycle: Lifecycle,
    private val adHelper: AlbumSetAd?
) : BaseSelectionRecycleAdapter(content), LifecycleObserver {
    private var filterKey: String? = null
    private var keyword: String? = null
    private var defaultViewType = 1
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built from the same lifecycle the adapter observes, and passed to every file holder it
     * binds.
     */
    private val threadManager: ThreadManager = ThreadManager(lifecycle)
    /**
     * Passed to every file holder bind, so its entries last as long as the adapter.
     */
    private val sizeCache: HashMap<String, String> = HashMap()

    init {
        lifecycle.addObserver(this)
    }

    override fun onSelectModeChanged(selectMode: Boolean) {
        // The choice animation runs only when the adapter's default type is the list type 1,
        // whatever the individual items use.
        if (defaultViewType == 1) {
            markChoiceAnimator(selectMode)
        }
    }

    fun mapItemViewType(file: Any, position: Int): Int? {
        // Casts without checking, so a non-ApkFileInfo item throws ClassCastException; position is
        // ignored.
        return (file as ApkFileInfo).viewType
    }

    fun updateDataAndSelection(
        data: ArrayList<ApkFileInfo>,
        selectionArray: ArrayList<Int>
    ) {
        // The data is set before the check states, and the old selection is replaced, not merged,
        // before one full refresh.
        setDataList(data)
        mCheckStates.clear()
        mCheckStates.addAll(selectionArray)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        val itemCount = super.getItemCount()
        if (!hasFooter) {
            return itemCount
        }
        // one extra item for the footer
        return if (itemCount == 0) 0 else itemCount + 1
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        // getItemId relies on this key, so ids stay stable across reorders only if ApkFileInfo.id
        // is unique.
        return (item as ApkFileInfo).id
    }

    override fun getItemId(position: Int): Long {
        // A position with no key, such as the footer, gets id -1.
        return getKeyFor(position)?.toLong() ?: -1L
    }

    override fun getItemViewType(position: Int): Int {
        // 104: footer after the last file
        if (position >= getFiles().size) {
            return 104
        }
        // After the footer check this branch is always taken for non-negative positions; a null
        // item viewType falls back to defaultViewType.
        val fileViewType = if (position >= 0 && position < getFiles().size) {
            (getFiles()[position] as ApkFileInfo).viewType ?: defaultViewType
        } else {
            defaultViewType
        }
        // -1: large list layout in split screen
        val viewType = if (1 == fileViewType && WindowUtils.isSplitLayoutEnabled(getContext())) {
            -1
        } else {
            fileViewType
        }
        return viewType
    }

    fun setFilterKey(filterKey: String) {
        this.filterKey = filterKey
    }

    fun setKeyword(keyword: String?) {
        this.keyword = keyword
    }

    fun setDefaultViewType(defaultViewType: Int) {
        this.defaultViewType = defaultViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rejects positions outside itemCount before any list access.
        if (position < 0 || position >= itemCount) {
            return
        }
        // The footer is handled first because its position lies past the end of getFiles(), and
        // the lookups below would fail there.
        if (holder is FondMoreViewHolder) {
            holder.bindData(moreEnabled)
            return
        }
        if (AdSwitch.isEnabled()) {
            // 105: ad item
            val viewType = (getFiles()[position] as ApkFileInfo).viewType
            if (viewType == 105 && holder is AdViewHolder) {
                // The ad is loaded with the current keyword, or an empty string when none is set.
                adHelper?.let { holder.bindAd(it.loadAd(keyword ?: "")) }
                return
            }
        }
        val bean: FileItem2 = getFiles()[position] as ApkFileInfo
        if (holder is BaseFileBrowserViewHolder) {
            // getKeyFor returns the row's key, which the holder receives as isSelected together
            // with the full checked-key list.
            val isSelected = getKeyFor(position)
            holder.bindData(
                getContext(),
                isSelected,
                bean,
                isChoiceMode(),
                mCheckStates.toList(),
                sizeCache,
                threadManager,
                this
            )
            if (holder is FileBrowserLargeListVH) {
                // The last index is given so the holder can judge whether this row is the final
                // one for its divider.
                holder.updateDividerVisibility(getFiles().size - 1, position)
                val current = getCurrentFile()
                // Highlights the row whose path equals the current file's path; a null current
                // file or path never matches.
                holder.setRootSelected(current != null && current.path != null && current.path == bean.path)
            }
        } else {
            if (holder is NormalListViewHolder) {
                val isSelected = getKeyFor(position)
                holder.updateDividerVisibility(getFiles().size - 1, position)
                holder.bindData(
                    getContext(),
                    isSelected,
                    bean,
                    isChoiceMode(),
                    mCheckStates.toList(),
                    sizeCache,
                    threadManager,
                    this
                )
                val current = getCurrentFile()
                holder.setRootSelected(current != null && current.path != null && current.path == bean.path)
            }
        }
        // Rows in an active drag are dimmed to 0.3, and every other row is reset to 1.0 because a
        // recycled holder may still carry the dimmed alpha.
        val draggedView = holder.itemView
        if (draggedView != null) {
            val dragBeans = DragUtils.getFileBeans()
            if (dragBeans != null && dragBeans.contains(bean) && DragUtils.isDragStarted()) {
                draggedView.alpha = 0.3f
            } else {
                draggedView.alpha = 1.0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type not listed, including the default list type 1, falls through to
        // NormalListViewHolder.
        val holder = when (viewType) {
            -1 -> {
                FileBrowserLargeListVH.create(parent)
            }
            2 -> {
                LayoutInflater.from(parent.context).inflate(
                    FileGridViewHolder.getLayoutId(), parent, false
                ).let { FileGridViewHolder(it) }
            }
            105 -> {
                LayoutInflater.from(parent.context).inflate(
                    com.velvatra.common.R.layout.item_main_ad, parent, false
                ).let { AdViewHolder(it) }
            }
            104 -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.category_apk_footer_view, parent, false
                ).let { FondMoreViewHolder(it) }
            }
            else -> {
                LayoutInflater.from(parent.context).inflate(
                    NormalListViewHolder.getItemLayout(), parent, false
                ).let { NormalListViewHolder(it) }
            }
        }
        return holder
    }


    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // A null token removes every pending callback and message on the handler.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The holder for the trailing footer row, whose link opens the app store.
     */
    class FondMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val findMoreView: TextView =
            view.findViewById(com.oplus.filemanager.category.apk.R.id.head_tv_find_more_apps)

        fun bindData(moreEnabled: Boolean) {
            // The same 20dp padding is applied above and below the footer on every bind.
            val padding = itemView.context.resources.getDimensionPixelSize(
                com.velvatra.common.R.dimen.dimen_20dp
            )
            itemView.setPadding(0, padding, 0, padding)
            // The listener is replaced on every bind and captures moreEnabled at bind time, while
            // AppStoreApi is looked up only when the link is clicked.
            findMoreView.setOnClickListener {
                // If Koin yields no AppStoreApi, the click does nothing.
                Injector.injectFactory<AppStoreApi>()
                    ?.openAppStore(it.context, moreEnabled)
            }
        }
    }
}
