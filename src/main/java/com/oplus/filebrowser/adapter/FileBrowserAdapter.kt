/*
 * RecyclerView adapter for the file browser's list, grid, large-list, label and ad rows. Each
 * row's type comes from its item's itemType, or from the adapter mode when that is null, and type
 * 1 becomes -1 under split layout. onCreateViewHolder maps types to holders, and onBindViewHolder
 * fills them, marks the current file, tags folders as drop targets and dims dragged items. Keys
 * are hashes of lower-cased paths. The adapter observes the lifecycle so that on destroy it clears
 * pending updates and the string cache it shares with every file holder.
 */
package com.oplus.filebrowser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.base.FileListAdapter
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.viewholder.BaseFileBrowserViewHolder
import com.velvatra.common.viewholder.FileBrowserListViewHolder
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import com.velvatra.common.viewholder.FileGridViewHolder
import com.velvatra.common.view.TextViewSnippet
import com.oplus.filebrowser.FileBrowserActivity
import com.oplus.filebrowser.R
import cloud.CloudDriveNotifier
import cloudconfig.CloudConfigApi
import advert.AdSwitch
import filemanager.card.AdViewHolder
import java.util.Locale

class FileBrowserAdapter(content: Context, lifecycle: Lifecycle) :
    FileListAdapter(content), LifecycleObserver {
    /**
     * Read once and passed to every FileBrowserListViewHolder created in onCreateViewHolder.
     */
    private val radius =
        MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
    /**
     * Handed to each BaseFileBrowserViewHolder on bind and emptied in onDestroy.
     */
    private val cache = HashMap<String, String>()
    /**
     * Tied to the same lifecycle as this adapter and passed to file holders on bind.
     */
    private var threadManager: ThreadManager =
        ThreadManager(lifecycle)
    @JvmField
    var filterKey: String? = null

    init {
        // Registers this adapter so onDestroy runs on ON_DESTROY.
        lifecycle.addObserver(this)
    }

    override fun onSelectAllChanged(isSelect: Boolean) {
        // Select-all applies only in mode 1; in every other mode the change is ignored.
        if (mode == 1) {
            selectAll(isSelect)
        }
    }

    override fun getItemId(position: Int): Long {
        // Only Int keys become ids, so a key of 42 gives 42L, while a null or non-Int key gives
        // -1.
        val tmpKey: Any? = getKeyFor(position)
        return if (tmpKey == null) -1 else (tmpKey as? Int)?.toLong() ?: -1.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // While the file list is empty, types come from backupItems at the same index. A null
        // itemType falls back to mode, and an index out of range gives mode.
        val item: Int = if (getFiles().isEmpty() && position in backupItems.indices) {
            (backupItems[position] as FileItem2).itemType ?: mode
        } else if (position in getFiles().indices) {
            (getFiles()[position] as FileItem2).itemType ?: mode
        } else {
            mode
        }
        // For example, type 1 with split layout enabled gives -1, which onCreateViewHolder turns
        // into a FileBrowserLargeListVH.
        return if (item == 1 && WindowUtils.isSplitLayoutEnabled(getAppContext())) {
            -1
        } else {
            item
        }
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        // The cast throws ClassCastException for anything that is not a FileItem2.
        return computeItemKey(item as FileItem2, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (AndroidCompatUtils.isContextDestroyed(mContext)) {
            FileManagerLog.debugWithTag("FileBrowserAdapter", "onBindViewHolder: Activity is Destroyed!")
            return
        }
        // Bind skips positions outside getFiles(), including rows typed from backupItems while the
        // file list is empty.
        if (position !in getFiles().indices) {
            return
        }
        val fileId = (getFiles()[position] as FileItem2).itemType
        // Once this matches, the method returns even when no ad is bound, so type-105 rows never
        // get file binding, drag tags or alpha changes.
        if (AdSwitch.isEnabled() && fileId == 105 && holder is AdViewHolder) {
            var activity = mContext
            if (activity is FileBrowserActivity) {
                activity.photoStorageAd?.let { holder.bindAd(it.loadAd("FileBrowserAdapter")) }
            }
            return
        }
        if (holder.itemView.alpha == 0f) {
            holder.itemView.alpha = 1f
        }
        val fileItem = getFiles()[position] as FileItem2
        when (holder) {
            is BaseFileBrowserViewHolder -> {
                // The check states go in as a fresh ArrayList copy, so the holder holds a snapshot
                // of the selection at bind time.
                holder.bindData(
                    mContext,
                    computeItemKey(fileItem, position),
                    fileItem,
                    mChoiceMode,
                    ArrayList(mCheckStates),
                    cache,
                    threadManager,
                    this
                )
            }

            is LabelViewHolder -> {
                // Label rows use selection key -2. Type 101 uses descArg as a format argument of
                // descRes, while type 103 appends descArg after the resolved string and a space. A
                // null descRes clears the text.
                holder.setSelectionKey(-2)
                when (fileItem.itemType) {
                    101 -> {
                        if (fileItem.descRes != null) {
                            holder.label?.text =
                                "${mContext.getString(fileItem.descRes!!, fileItem.descArg)}"
                        } else {
                            holder.label?.text = ""
                        }
                    }

                    103 -> {
                        if (fileItem.descRes != null) {
                            holder.label?.text =
                                "${mContext.getString(fileItem.descRes!!)} ${fileItem.descArg}"
                        } else {
                            holder.label?.text = ""
                        }
                    }
                }
            }
        }
        if (holder is FileBrowserListViewHolder) {
            // Highlights the row whose path matches the current file; with no current file, nothing is
            // highlighted.
            holder.setItemSelected(getCurrentFile()?.path?.equals(fileItem.path) ?: false)
        } else if (holder is FileBrowserLargeListVH) {
            // Same path comparison as above, applied to large-list rows.
            holder.setRootSelected(getCurrentFile()?.path?.equals(fileItem.path) ?: false)
        }
        // Folders get a DropTag with code 1006, labelled with their path. A folder that is among
        // the dragged items is tagged ITEM_VIEW_NOTRESPONSE instead of ITEM_VIEW_FOLDER. Files
        // have their tag cleared so a recycled view does not keep a folder's tag.
        if (fileItem.isDirectory) {
            val fileBeans = DragUtils.getFileBeans()
            val viewTag = if (fileBeans != null && fileBeans.contains(fileItem)) {
                DropTag(1006, DropTag.Type.ITEM_VIEW_NOTRESPONSE)
            } else {
                DropTag(1006, DropTag.Type.ITEM_VIEW_FOLDER)
            }
            viewTag.label = fileItem.path
            holder.itemView.tag = viewTag
        } else {
            holder.itemView.tag = null
        }

        val itemView: View? = holder.itemView
        if (itemView != null) {
            val dragFileBeans = DragUtils.getFileBeans()
            // Dimmed to 0.3 only while a drag has started and this item is among the dragged
            // beans; otherwise reset to 1.0 for reused views.
            if (dragFileBeans != null && dragFileBeans.contains(fileItem) && DragUtils.isDragStarted()) {
                itemView.alpha = 0.3f
            } else {
                itemView.alpha = 1.0f
            }

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Types 101 and 103 become label rows, 2 a grid cell, 105 an ad, and -1 a large-list row;
        // any other type, 1 included, becomes a list row with the shared radius.
        return when (viewType) {
            101, 103 -> {
                var lableItem =  LayoutInflater.from(parent.context).inflate(R.layout.filebrowser_lable_item, parent, false)
                 LabelViewHolder(lableItem)
            }

            2 -> {
                FileGridViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        FileGridViewHolder.getLayoutId(),
                        parent,
                        false
                    )
                )
            }

            105 -> {
                AdViewHolder(LayoutInflater.from(parent.context).inflate(LayoutResIds.item_main_ad, parent, false))
            }

            -1 -> {
                FileBrowserLargeListVH.create(parent)
            }

            else -> {
                var holder =  FileBrowserListViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        FileBrowserListViewHolder.getLayoutId(),
                        parent, /* attachToRoot */
                        false
                    ),
                    radius
                )
                holder.setListener( object : FileBrowserListViewHolder.OnAnotherNameListener{
                    override fun setAnotherName(
                        textViewSnippet: TextViewSnippet?,
                        path: String?
                    ) {
                        // Each call looks up a CloudConfigApi through the injector and, only when
                        // one is provided, passes it to CloudDriveNotifier.handle.
                        val cloudConfigApi: CloudConfigApi? = InjectorUtils.injectFactory<CloudConfigApi>()
                        cloudConfigApi?.let { CloudDriveNotifier.handle(it) }
                    }
                })
                holder
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Pending updates are cleared before the cache shared with holders is emptied.
        clearPendingUpdate()
        cache.clear()
    }

    fun computeItemKey(item: FileItem2, position: Int): Int? {
        // A null or empty path gives position.hashCode(), which equals the position. Otherwise the
        // key is the hash of the path lower-cased in the default locale, so "/A/b" and "/a/B"
        // share a key. This never returns null.
        return if (item.path.isNullOrEmpty()) {
            position.hashCode()
        } else {
            val locale: Locale = Locale.getDefault()
            val lowerCaseString: String? = item.path?.lowercase(locale)
            lowerCaseString.hashCode()
        }
    }

    fun setFilterKey(key: String) {
        filterKey = key
    }

    /**
     * Holder for label rows; label is null when the layout has no label_view.
     */
    class LabelViewHolder(convertView: View) :
        BaseSelectionViewHolder(convertView, false) {
        var label: TextView? = null

        init {
            label = convertView.findViewById(R.id.label_view)
        }

    }
}
