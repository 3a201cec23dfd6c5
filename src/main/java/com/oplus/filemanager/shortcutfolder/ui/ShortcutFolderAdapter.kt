/*
 * Turns a list of FileItem2 entries into RecyclerView rows, using a grid, list or large-list
 * holder depending on each row's view type. getItemViewType picks the type from the item's
 * itemType or the adapter mode, and onCreateViewHolder builds the matching holder.
 * onBindViewHolder then fills that holder with the item, a copy of the check states, the shared
 * size cache and the thread manager, and sets the selection highlight and drag-and-drop tags. The
 * adapter observes the lifecycle it is given: it registers itself in init and clears pending
 * updates and the size cache on destroy.
 */
package com.oplus.filemanager.shortcutfolder.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.filelist.FileItem2
import cloudconfig.CloudConfigApi
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.FileListAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.BaseFileBrowserViewHolder
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileBrowserListViewHolder
import com.velvatra.common.viewholder.FileGridViewHolder
import cloud.CloudDriveNotifier
import java.util.Locale

class ShortcutFolderAdapter(content: Context, lifecycle: Lifecycle) : FileListAdapter(content),
    LifecycleObserver {

    companion object {
        private const val TAG = "ShortcutFolderAdapter"
    }

    interface ShortcutFolderListener

    private val bgRadius: Int
    /**
     * Shared with every holder through bindData; it lives as long as the adapter and is emptied
     * only in onDestroy.
     */
    private val sizeCache: HashMap<String, String> = HashMap()
    private val threadManager: ThreadManager
    private var key: String? = null

    private var listener: ShortcutFolderListener? = null

    /** The file open in the preview pane; its row is drawn selected. */
    var selectedItem: FileItem2? = null

    init {
        // The thread manager is bound to the same lifecycle the adapter observes.
        this.threadManager = ThreadManager(lifecycle)
        this.bgRadius = MyApplication.getContext().resources.getDimensionPixelSize(
            DimenRes.file_list_bg_radius
        )
        // Registering here is what makes onDestroy run on ON_DESTROY.
        lifecycle.addObserver(this)
    }

    override fun onSelectAllChanged(selected: Boolean) {
        // Select-all only takes effect in mode 1; other modes ignore the request.
        if (mode == 1) {
            selectAll(selected)
        }
    }

    override fun getItemId(position: Int): Long {
        // Falls back to -1 when getKeyFor gives no key for the position.
        return this.getKeyFor(position)?.toLong() ?: -1L
    }

    override fun getItemViewType(position: Int): Int {
        // Positions past the end of items get 104, which onCreateViewHolder serves with the
        // default list holder.
        if (position >= items.size) {
            return 104
        }
        // The item's own itemType wins and the adapter mode is the fallback; for example, itemType
        // null with mode 2 gives type 2, which is a grid holder.
        var type: Int =
            if (items.size != 0 || position < 0 || position >= backupItems.size) {
                if (position in items.indices) {
                    (items[position] as FileItem2).itemType ?: this.mode
                } else {
                    this.mode
                }
            } else {
                (backupItems[position] as FileItem2).itemType ?: this.mode
            }
        // List items switch to the large list layout when the split layout is enabled
        return if (type == 1 && WindowUtils.isSplitLayoutEnabled(mContext)) -1 else type
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        return getItemKey(item as FileItem2, position)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding is skipped entirely once the context is destroyed, so holders keep whatever they
        // showed before.
        if (AndroidCompatUtils.isContextDestroyed(mContext)) {
            FileManagerLog.debugWithTag(
                TAG,
                "onBindViewHolder: Activity is Destroyed!",
            )
            return
        }

        if (position in 0..<items.size) {
            val localSearchFileBean: FileItem2
            // Recycled views may come back fully transparent, so they are made visible before
            // binding.
            if (holder.itemView.alpha == 0.0f) {
                holder.itemView.alpha = 1.0f
            }
            localSearchFileBean = items[position] as FileItem2
            if (holder is BaseFileBrowserViewHolder) {
                // bindData gets a new ArrayList of the check states, so later changes to
                // mCheckStates do not reach this holder's list.
                holder.bindData(
                    mContext,
                    this.getItemKey(localSearchFileBean, position),
                    localSearchFileBean,
                    this.mChoiceMode,
                    ArrayList(mCheckStates),
                    sizeCache,
                    threadManager,
                    this
                )
            }

            if (holder is FileBrowserListViewHolder) {
                // Highlights only the item whose path equals the selected item's path. With no
                // selected item, nothing is highlighted.
                holder.setItemSelected(this.selectedItem?.let { it.path == localSearchFileBean.path } ?: false)
            } else if (holder is FileBrowserLargeListVH) {
                holder.setRootSelected(this.selectedItem?.let { it.path == localSearchFileBean.path } ?: false)
            }

            if (localSearchFileBean.isDirectory) {
                // Only directories become drop targets, and a folder that is itself among the
                // dragged beans is tagged ITEM_VIEW_NOTRESPONSE instead of ITEM_VIEW_FOLDER.
                val tag: DropTag =
                    if (DragUtils.getFileBeans()?.contains(localSearchFileBean) == true) {
                        DropTag(4000001, DropTag.Type.ITEM_VIEW_NOTRESPONSE)
                    } else {
                        DropTag(4000001, DropTag.Type.ITEM_VIEW_FOLDER)
                    }
                tag.label = localSearchFileBean.path
                holder.itemView.tag = tag
            } else {
                // Holders are recycled, so a file row must drop any folder tag left from an
                // earlier bind.
                holder.itemView.tag = null
            }
            // Items being dragged are dimmed
            holder.itemView?.apply {
                // Dimming needs both membership in the drag set and an active drag; every other
                // case resets alpha to 1 so recycled views are not left dim.
                if (DragUtils.getFileBeans()?.contains(localSearchFileBean)
                        ?: false && DragUtils.isDragStarted()
                ) {
                    this.alpha = 0.3f
                } else {
                    alpha = 1.0f
                }
            }
        }


    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Type 2 maps to grid and -1 to large list; every other value, including 1 and 104, gets
        // the list holder.
        return if (2 == viewType) {
            FileGridViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                    FileGridViewHolder.getLayoutId(),
                    parent,
                    false
                )
            )
        } else if (-1 == viewType) {
            FileBrowserLargeListVH.create(parent, this.bgRadius, true)
        } else {
            FileBrowserListViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                    FileBrowserListViewHolder.getLayoutId(),
                    parent,
                    false
                ),
                this.bgRadius, true
            ).apply {
                setListener(object : FileBrowserListViewHolder.OnAnotherNameListener {
                    // Both arguments are ignored; each call only passes the injected
                    // CloudConfigApi to CloudDriveNotifier.
                    override fun setAnotherName(textViewSnippet: TextViewSnippet?, path: String?) {
                        val cloudNoticeManager: CloudConfigApi? = Injector.injectFactory<CloudConfigApi>()
                        CloudDriveNotifier.notifyResult(cloudNoticeManager)
                    }
                })
            }
        }
    }


    /**
     * Keys come from the lowercased path, so paths that differ only in case share a key. A null or
     * empty path uses the position instead, and because Int.hashCode returns the value itself,
     * position 3 gives key 3.
     */
    fun getItemKey(item: FileItem2, position: Int): Int? {
        val filePath = item.path
        return if (filePath.isNullOrEmpty()) {
            position.hashCode()
        } else {
            filePath?.lowercase(Locale.getDefault())?.hashCode()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Clears pending updates before emptying the cache, so nothing queued runs after destroy.
        super.clearPendingUpdate()
        sizeCache.clear()
    }

    fun setKey(key: String) {
        this.key = key
    }

    public fun setListener(listener: ShortcutFolderListener?) {

        this.listener = listener
    }

}
