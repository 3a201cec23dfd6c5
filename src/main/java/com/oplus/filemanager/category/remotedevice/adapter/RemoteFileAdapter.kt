/*
 * Adapts the remote device file list to a RecyclerView in list, grid or split-layout rows. The
 * view type comes from each item's own type, falling back to the adapter mode, and
 * onCreateViewHolder maps it to one of three holder classes. Binding fills the holder, marks the
 * row whose path matches currentItem, tags folder rows for drops and dims rows being dragged.
 * Stable keys come from the key map the view model supplies, or from a case-insensitive path hash.
 * The adapter registers itself with the lifecycle so that destruction clears pending updates and
 * the holder cache.
 */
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
import com.velvatra.common.view.TextViewSnippet
import cloud.CloudDriveNotifier
import java.util.Locale

class RemoteFileAdapter(content: Context, lifecycle: Lifecycle) :
    FileListAdapter(content), LifecycleObserver {
    private var lastKey: String? = null

    private var threadManager: ThreadManager = ThreadManager(lifecycle)

    /**
     * Shared across FileListHolder binds and emptied in onDestroy.
     */
    private val holderCache = HashMap<String, String>()

    /** The file open in the preview pane; its row is drawn selected. */
    var currentItem: FileItem2? = null
    /**
     * Read once at construction; list and remote holders get it, grid holders do not.
     */
    private val radiusPx =
        MyApplication.context.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    companion object {
        private const val TAG = "RemoteFileAdapter"
    }

    init {
        lifecycle.addObserver(this)
    }

    override fun getItemId(position: Int): Long {
        val itemKey = getKeyFor(position)
        // A missing key gives -1.
        return if (itemKey != null) itemKey.toLong() else -1L
    }

    override fun getItemViewType(position: Int): Int {
        // While the file list is empty, types come from backupItems if the position is in range;
        // any other out-of-range position uses mode.
        val viewType: Int = if (getFiles().size == 0 && position >= 0 && position < backupItems.size) {
            (backupItems[position] as FileItem2).itemType ?: mode
        } else if (position < 0 || position >= getFiles().size) {
            mode
        } else {
            (getFiles()[position] as FileItem2).itemType ?: mode
        }
        // Type 1 becomes -1 under split layout, which onCreateViewHolder turns into a
        // FileListHolder.
        return if (1 != viewType || !WindowUtils.isSplitLayoutEnabled(mContext)) viewType
        else -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (AndroidCompatUtils.isContextDestroyed(mContext)) {
            FileManagerLog.debugWithTag(TAG, "onBindViewHolder: Activity is Destroyed!")
            return
        }
        // Guards against stale positions after the file list shrinks.
        if (position < 0 || position >= getFiles().size) return
        if (holder.itemView.alpha == 0f) {
            holder.itemView.alpha = 1f
        }
        val item: FileItem2 = getFiles()[position] as FileItem2
        if (holder is BaseRemoteFileViewHolder) {
            // The check states are copied, so the holder gets a snapshot that later selection
            // changes do not alter.
            holder.bindFile(
                mContext,
                computeItemHash(item, position),
                item,
                isChoiceMode(),
                ArrayList(mCheckStates),
                this
            )
        } else if (holder is FileListHolder) {
            holder.bindData(
                mContext,
                computeItemHash(item, position),
                item,
                isChoiceMode(),
                ArrayList(mCheckStates),
                holderCache,
                threadManager,
                this
            )
        }

        if (holder is RemoteFileViewHolder) {
            // The path comparison here is case-sensitive, unlike computeItemHash. A null
            // currentItem marks no row.
            holder.setSelectedState(currentItem?.path?.equals(item.path) ?: false)
        } else if (holder is FileListHolder) {
            holder.setRootSelected(currentItem?.path?.equals(item.path) ?: false)
        }
        // Holders are recycled, so a file row must clear the tag; otherwise it would keep a
        // folder's drop tag from an earlier bind.
        if(item.isDirectory) {
            holder.itemView.tag = DropTag(1020
                , DropTag.Type.ITEM_VIEW_FOLDER).apply {
                label = item.path
                isProhibited = true
            }
        } else {
            holder.itemView.tag = null
        }
        holder.itemView?.let {
            // Dims a row only while a drag is running and the file is among the dragged beans.
            // Otherwise alpha is reset to 1, which also undoes the dimming left on a recycled
            // view.
            if (DragUtils.getFileBeans()?.contains(item) == true && DragUtils.isDragStarted()) {
                it.alpha = 0.3f
            } else {
                it.alpha = 1.0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            2 -> FileGridHolder(
                LayoutInflater.from(parent.context).inflate(FileGridHolder.getLayoutId(), parent, false)
            )
            -1 -> FileListHolder.createViewHolder(parent, radiusPx)
            else -> RemoteFileViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(RemoteFileViewHolder.itemLayoutId, parent, false),
                radiusPx
            ).apply {
                // The bound text view and path are ignored; each bind just notifies
                // CloudDriveNotifier with an injected CloudConfigApi factory.
                setListener(object : RemoteFileViewHolder.OnPathBoundListener {
                    override fun onPathBound(textview: TextViewSnippet?, path: String?) {
                        CloudDriveNotifier.notify(InjectorUtils.injectFactory<CloudConfigApi>())
                    }
                })
            }
        }
    }

    /** The view model's keys of the files listed; a file it holds keeps that key. */
    private var keyMap: Map<Int, FileItem2> = emptyMap()

    fun setKeyMap(keyMap: Map<Int, FileItem2>) {
        this.keyMap = keyMap
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        // Matches by identity, not equality, so only the exact instance the view model holds gets
        // its key. This is a linear scan of the map per call.
        keyMap.entries.firstOrNull { it.value === item }?.let { return it.key }
        return computeItemHash(item as FileItem2, position)
    }

    /** Runs [block] once the list's item animations have ended (at once when none run). */
    fun runAfterAnimation(block: () -> Unit) {
        val animator = recyclerView?.itemAnimator
        // ItemAnimator.isRunning(listener) calls the listener when running animations end, or
        // immediately if none are running.
        if (animator == null) block() else animator.isRunning { block() }
    }

    fun computeItemHash(item: FileItem2, position: Int): Int {
        val path = item.path
        // With no path the key is the position itself, since an Int's hash is its value. Otherwise
        // the default-locale lowercase form is hashed, so "/A/b.txt" and "/a/B.txt" share a key.
        return if (path.isNullOrEmpty())
            position.hashCode()
        else
            path.lowercase(Locale.getDefault()).hashCode()
    }

    override fun onSelectAllChanged(isSelectAll: Boolean) {
        // Ignored in any mode other than 1.
        if (mode == 1) {
            selectAll(isSelectAll)
        }
    }

    /**
     * Called through the observer registered in init.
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
