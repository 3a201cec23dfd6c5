/*
 * Adapts a label's file list for a RecyclerView, turning each item into a label header row, a grid
 * cell, a list row or a split-layout large row. The view type comes from the item's own itemType,
 * or from the adapter mode when that is null, and onCreateViewHolder maps each type to a holder.
 * onBindViewHolder then fills the holder and applies per-row state: the preview-pane highlight, a
 * drop target tag on folders, and dimming while the row is being dragged. Rows are keyed by a
 * case-insensitive hash of the path. The adapter observes the given lifecycle and, on destroy,
 * clears pending updates and the text cache it shares with the holders.
 */
package com.oplus.filemanager.filelabel.list

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView

import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2

import cloud.CloudDriveNotifier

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

import org.koin.core.component.inject

import resources2.IdResources
import resources2.LayoutResources

import java.util.Locale

class LabelFileListAdapter(
    content: Context,
    lifecycle: Lifecycle
) : FileListAdapter(content), LifecycleObserver {
    companion object {
        private const val TAG = "LabelListAdapter"
        /**
         * A negative value, so it differs from every other type built here (1, 2, 101 and 103).
         */
        private const val VIEW_TYPE_GALLERY_FUNC_SPLIT = -1
    }

    /**
     * Shared with every bound holder through bindData; it is emptied by clearCache and on destroy.
     */
    private val mapCache: HashMap<String, String> = kotlin.collections.HashMap()
    private var key: String? = null
    private var scanModeChanged = false
    /**
     * Tied to the host lifecycle and handed to each holder when it is bound.
     */
    private var threadManager = ThreadManager(lifecycle)
    /**
     * Read once, in pixels, and passed to every list holder created.
     */
    private val bgRadius = MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    private var gestureDetector: GestureDetector
    /**
     * Set by the gesture callbacks below: each new touch-down resets it to false, and a
     * show-press, tap or long press sets it to true.
     */
    var consume = false

    /** The file open in the preview pane; its row is drawn selected. */
    var selectedItem: FileItem2? = null

    /**
     * The adapter registers itself as an observer here, which is what makes onDestroy run on
     * ON_DESTROY.
     */
    init {
        lifecycle.addObserver(this)
        gestureDetector = GestureDetector(getAppContext(), object : GestureDetector.OnGestureListener {
            override fun onDown(e: MotionEvent): Boolean {
                FileManagerLog.debugWithTag(TAG, "onDown isConsume:$consume")
                consume = false
                return true
            }

            override fun onShowPress(e: MotionEvent) {
                FileManagerLog.debugWithTag(TAG, "onShowPress isConsume:$consume")
                consume = true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                FileManagerLog.debugWithTag(TAG, "onSingleTapUp isConsume:$consume")
                consume = true
                return true
            }

            // Scroll and fling return false, so they leave consume unchanged.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(e: MotionEvent) {
                FileManagerLog.debugWithTag(TAG, "onLongPress isConsume:$consume")
                consume = true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                return false
            }
        })
    }

    override fun refreshItems(justUpdateImage: Boolean) {
        // Only mode 1 refreshes anything; every other mode ignores the call.
        if (mode == 1) {
            refreshListItems(justUpdateImage)
        }
    }

    override fun getItemId(position: Int): Long {
        // Falls back to -1 when no key exists for the position.
        return getKeyFor(position)?.toLong() ?: run {
            -1L
        }
    }

    override fun getItemViewType(position: Int): Int {
        // While items is empty, types are read from backupItems. A position outside the active
        // list falls back to mode.
        val viewType: Int = if (items.isEmpty() && position in 0 until backupItems.size) {
            (backupItems[position] as FileItem2).itemType ?: mode
        } else if (position in 0 until items.size) {
            (items[position] as FileItem2).itemType ?: mode
        } else {
            mode
        }
        // Large list items use the split layout when it is enabled
        return if (1 == viewType && WindowUtils.isSplitLayoutEnabled(mContext)) {
            VIEW_TYPE_GALLERY_FUNC_SPLIT
        } else {
            viewType
        }
    }

    override fun getItemKey(fileBean: Any, position: Int): Int? {
        return getHashCodeForItem(fileBean as FileItem2, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding stops before touching views once the host context is destroyed.
        if (AndroidCompatUtils.isContextDestroyed(mContext)) {
            FileManagerLog.debugWithTag(TAG, "onBindViewHolder: Activity is Destroyed!")
            return
        }
        if (holder.itemView.alpha == 0f) {
            holder.itemView.alpha = 1f
        }
        val item = items[position] as FileItem2
        if (holder is BaseFileBrowserViewHolder) {
            // The holder receives a new copy of the check states, so its list is not the adapter's
            // own list.
            holder.bindData(mContext,
                getHashCodeForItem(item, position),
                items[position] as FileItem2,
                mChoiceMode,
                ArrayList(mCheckStates),
                mapCache,
                threadManager,
                this)
        } else if (holder is LabelViewHolder) {
            val labelHolder = holder
            labelHolder.setSelectionKey(-2)
            // Item types other than 101 and 103 leave the label text as it was.
            when (item.itemType) {
                101 -> {
                    if (item.descRes != null) {
                        // Type 101 formats the string resource with descArg as its argument.
                        labelHolder.getLabelView()?.text = mContext.getString(item.descRes!!, item.descArg)
                    } else {
                        labelHolder.getLabelView()?.text = ""
                    }
                }
                103 -> {
                    if (item.descRes != null) {
                        // Type 103 appends descArg after a space, so a resource reading "Files"
                        // with descArg "12" shows "Files 12".
                        labelHolder.getLabelView()?.text = mContext.getString(item.descRes!!) + " " + item.descArg
                    } else {
                        labelHolder.getLabelView()?.text = ""
                    }
                }
            }
        }

        // The highlight is set on every bind, so a recycled row never keeps an old selection. It
        // is false when there is no selected item or the selected item has a null path.
        if (holder is FileBrowserListViewHolder) {
            val listHolder = holder
            var isSelected = false
            selectedItem?.path?.let {
                isSelected = it.equals(item.path)
            }
            listHolder.setItemSelected(isSelected)
        } else if (holder is FileBrowserLargeListVH) {
            val largeListVH = holder
            var isSelected = false
            selectedItem?.path?.let {
                isSelected = it.equals(item.path)
            }
            largeListVH.setRootSelected(isSelected)
        }
        // Folder items can be used as drop targets
        if (item.isDir) {
            // The tag's label carries the folder path, so the tag identifies which folder is the
            // drop target.
            val tag = DropTag(1012, DropTag.Type.ITEM_VIEW_FOLDER)
            tag.label = item.path
            holder.itemView.tag = tag
        } else if (holder.itemView.tag is DropTag) {
            holder.itemView.tag = null
        }
        val draggingFileList = DragUtils.getFileBeans()
        // Rows in the current drag set are drawn at 0.3 alpha only after the drag has started; all
        // other rows are restored to full opacity.
        if (draggingFileList != null && draggingFileList.contains(item) && DragUtils.isDragStarted()) {
            holder.itemView.alpha = 0.3f
        } else {
            holder.itemView.alpha = 1f
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types 101 and 103 share one label layout; the text is set per type during binding.
        return if (viewType == 103 || viewType == 101) {
            val view = LayoutInflater.from(parent.context).inflate(LayoutResources.filelabel_lable_item, parent, false)
            LabelViewHolder(view)
        } else {
            when (viewType) {
                2 -> {
                    FileGridViewHolder(LayoutInflater.from(parent.context).inflate(FileGridViewHolder.getLayoutId(), parent, false))
                }
                VIEW_TYPE_GALLERY_FUNC_SPLIT -> {
                    FileBrowserLargeListVH.create(parent, bgRadius, true)
                }
                else -> {
                    FileBrowserListViewHolder(
                        LayoutInflater.from(parent.context).inflate(FileBrowserListViewHolder.getLayoutId(), parent, false),
                        bgRadius,
                        true
                    ).apply {
                        // The callback resolves CloudConfigApi through Injector and passes it to
                        // CloudDriveNotifier.update. If injection throws, the error is logged and
                        // null is passed instead.
                        setListener(object : FileBrowserListViewHolder.OnAnotherNameListener {
                            override fun setAnotherName(textViewSnippet: TextViewSnippet?, path: String?) {
                                val cloudConfigApi = runCatching {
                                    Injector.inject<CloudConfigApi>().value
                                }.onFailure {
                                    FileManagerLog.errorWithTag("Injector", "inject has error:${it.message}")
                                }.getOrNull()
                                CloudDriveNotifier.update(cloudConfigApi)
                            }
                        })
                    }
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        clearPendingUpdate()
        mapCache.clear()
    }

    /**
     * Paths are lowercased with the default locale, so "/A/b.txt" and "/a/B.TXT" get the same key.
     * A null or empty path falls back to the position's hash, which for an Int is the position
     * itself.
     */
    fun getHashCodeForItem(item: FileItem2, position: Int): Int? {
        val name = item.path
        return if (!name.isNullOrEmpty()) name.lowercase(Locale.getDefault()).hashCode() else position.hashCode()
    }

    class LabelViewHolder(convertView: View) : BaseSelectionViewHolder(convertView, false) {
        /**
         * Null when the inflated layout has no label_view, so callers reach it through safe calls.
         */
        private var labelView: TextView? = convertView.findViewById(IdResources.label_view)

        fun getLabelView(): TextView? {
            return labelView
        }
    }

    /** Drops the cached row texts, so rows are rebound from the files after a scan mode or layout change. */
    fun clearCache() = mapCache.clear()

    /**
     * Only stores the key; the shown code never reads it back.
     */
    fun setKey(key: String) {
        this.key = key
    }

    /**
     * Sets a flag that stays true once set, since nothing shown resets it.
     */
    fun markScanModeChanged() {
        scanModeChanged = true
        FileManagerLog.debugWithTag(TAG, "updateScanMode  hasChangeScanMode:$scanModeChanged  ")
    }
}
