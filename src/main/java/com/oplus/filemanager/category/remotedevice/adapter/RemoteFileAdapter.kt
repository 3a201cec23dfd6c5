package com.oplus.filemanager.category.remotedevice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.browser.holder.BaseRemoteFileViewHolder
import app.browser.holder.FileGridHolder
import app.browser.holder.FileListHolder
import app.browser.holder.RemoteFileViewHolder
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
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.WindowUtils
import cloud.CloudDriveNotifier
import java.util.Locale

class RemoteFileAdapter(content: Context, lifecycle: Lifecycle) :
    FileListAdapter(content), LifecycleObserver {
    private var lastKey: String? = null

    private var threadManager: ThreadManager = ThreadManager(lifecycle)

    private val holderCache = hashMapOf<Int, Any?>()
    private val radiusPx =
        MyApplication.context.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    companion object {
        private const val TAG = "RemoteFileAdapter"
    }

    init {
        lifecycle.addObserver(this)
    }

    /**
     * An item with no key gets -1.
     */
    override fun getItemId(position: Int): Long {
        val itemKey = getItemKey(position)
        return if (itemKey != null) itemKey.toLong() else -1L
    }

    /**
     * While dataList is empty, types come from backupItems so rows that are still shown keep their
     * layout. Out-of-range positions fall back to mode.
     */
    override fun getItemViewType(position: Int): Int {
        val viewType: Int = if (dataList.size == 0 && position >= 0 && position < backupItems.size) {
            backupItems[position].viewType ?: mode
        } else if (position < 0 || position >= dataList.size) {
            mode
        } else {
            dataList[position].viewType ?: mode
        }
        // Under split layout, type 1 becomes -1, which onCreateViewHolder turns into a
        // FileListHolder.
        return if (1 != viewType || !WindowUtils.isSplitLayoutEnabled(hostActivity)) viewType
        else -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (AndroidCompatUtils.isContextDestroyed(hostActivity)) {
            FileManagerLog.debugWithTag(TAG, "onBindViewHolder: Activity is Destroyed!")
            return
        }
        if (position < 0 || position >= dataList.size) return
        if (holder.itemView.alpha == 0f) {
            holder.itemView.alpha = 1f
        }
        val item: FileItem2 = dataList[position]
        if (holder is BaseRemoteFileViewHolder) {
            holder.bindFile(
                hostActivity,
                computeItemHash(item, position),
                item,
                isChoiceMode(),
                getSelectedItems(),
                this
            )
        } else if (holder is FileListHolder) {
            holder.bindData(
                hostActivity,
                computeItemHash(item, position),
                item,
                isChoiceMode(),
                getSelectedItems(),
                holderCache,
                threadManager,
                this
            )
        }

        if (holder is RemoteFileViewHolder) {
            holder.setSelectedState(getCurrentItem()?.path?.equals(item.path) ?: false)
        } else if (holder is FileListHolder) {
            holder.setRootSelected(getCurrentItem()?.path?.equals(item.path) ?: false)
        }
        // Only folders take a drop tag, labelled with their path. Holders are recycled, so other
        // rows must clear any tag left behind.
        if(item.isFolder) {
            holder.itemView.tag = DropTag(1020
                , DropTag.Type.ITEM_VIEW_FOLDER).apply {
                setLabel(item.path)
                setProhibited(true)
            }
        } else {
            holder.itemView.tag = null
        }
        // Rows whose files are in the running drag are dimmed. The alpha is set either way because
        // a recycled view keeps its old value.
        holder.itemView?.let {
            if (DragUtils.fileBeans?.contains(item) == true && DragUtils.isDragStarted()) {
                it.alpha = 0.3f
            } else {
                it.alpha = 1.0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            2 -> FileGridHolder(
                LayoutInflater.from(parent.context).inflate(FileGridHolder.layoutId, parent, false)
            )
            -1 -> FileListHolder.create(parent, radiusPx)
            else -> RemoteFileViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(RemoteFileViewHolder.layoutId, parent, false),
                radiusPx
            ).apply {
                setListener { textViewSnippet, path ->
                    CloudDriveNotifier.notify(InjectorUtils.injectFactory<CloudConfigApi>())
                }
            }
        }
    }

    override fun getItemHash(item: Any, position: Int): Int {
        return computeItemHash(item as FileItem2, position)
    }

    /**
     * Paths are compared without case, using the default locale. An item with no path hashes by
     * position, so its hash changes when it moves.
     */
    fun computeItemHash(item: FileItem2, position: Int): Int {
        val path = item.path
        return if (path.isNullOrEmpty())
            position.hashCode()
        else
            path.lowercase(Locale.getDefault()).hashCode()
    }

    override fun onSelectAllChanged(isSelectAll: Boolean) {
        if (mode == 1) {
            setAllSelected(isSelectAll)
        }
    }

    /**
     * The holder cache is emptied when the lifecycle is destroyed, so it does not outlive the
     * screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        super.clearPendingUpdate()
        holderCache.clear()
    }

    fun setLastKey(key: String) {
        this.lastKey = key
    }
}
