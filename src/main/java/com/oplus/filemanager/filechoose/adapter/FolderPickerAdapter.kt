/*
 * Binds folder rows for a picker list. Rows whose path equals allFilesPath or externalStoragePath
 * are shown as root entries with a fixed title and storage space text. Every other row shows the
 * folder name, a thumbnail and an item count with a date. The count is computed on a worker thread
 * by FolderSizeTask, posted back through uiHandler, and stored in sizeCache so later binds can
 * show it at once. uiHandler and threadManager must be set before a non-root row binds; onDestroy
 * empties the cache and drops pending posts.
 */
package com.oplus.filemanager.filechoose.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.callback.ItemClickListener
import cloud.CloudDriveNotifier
import cloudconfig.CloudConfigApi
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.threads.NamedRunnable
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import java.lang.ref.WeakReference
import java.util.HashMap
import org.koin.core.component.inject
import resources.Id
import resources.Layout

/**
 * Item keys are always null, and item ids are plain adapter positions, so an id follows the
 * position rather than the folder.
 */
class FolderPickerAdapter protected constructor(context: Context) : BaseSelectionRecycleAdapter(context), LifecycleObserver {

    var itemClickListener: ItemClickListener? = null
    /**
     * Key is the path joined with lastModified, e.g. "/a" and 5 give "/a5". A folder modified
     * after caching gets a new key, so its stale count is not reused.
     */
    var sizeCache = HashMap<String, String>()
    /**
     * Dereferenced with !! by submitSizeTask and onDestroy, so it must be assigned before either
     * runs.
     */
    var uiHandler: Handler? = null
    var threadManager: ThreadManager? = null
    var maxTextWidth = 0
    /**
     * Used both as the thumbnail border size and as the size requested from the image loader.
     */
    var thumbSize = 0
    /**
     * A row whose path equals this or externalStoragePath is bound by bindRootItem instead of as
     * an ordinary folder.
     */
    var allFilesPath: String? = null
    var externalStoragePath: String? = null

    class ItemViewHolder(convertView: android.view.View) :
        RecyclerView.ViewHolder(convertView) {
        val thumbView: FileThumbView = convertView.findViewById(Id.file_list_item_icon)
        val jumpMark: ImageView = convertView.findViewById(Id.jump_mark)

        val titleView: TextViewSnippet = convertView.findViewById(Id.file_list_item_title)
        val detailView: TextView = convertView.findViewById(Id.mark_file_list_item_detail)
        val anotherNameView: TextViewSnippet = convertView.findViewById(Id.another_name_view)
        val rootLayout: androidx.constraintlayout.widget.ConstraintLayout = convertView.findViewById(Id.folder_picker_item_root)
    }

    /**
     * The TextView is held weakly, so a queued or running task does not keep a discarded row view
     * reachable.
     */
    class FolderSizeTask(
        weakTextView: WeakReference<TextView?>,
        sizeCache: HashMap<String, String>,
        file: FileItem2,
        uiHandler: Handler,
        path: String
    ) : NamedRunnable(Runnable { computeSize(file, uiHandler, weakTextView, path, sizeCache) }, "FolderPickerAdapter") {
        companion object {

            private fun computeSize(
                file: FileItem2,
                uiHandler: Handler,
                weakTextView: WeakReference<TextView?>,
                path: String,
                sizeCache: HashMap<String, String>
            ) {
                // Hidden files are excluded from the count whenever hidden files are not being
                // shown.
                val fileCount = JavaFileHelper.countFiles(
                    file,
                    FileDisplayHelper.isHiddenFilesShown().not()
                )
                // The count both picks the plural form and fills the placeholder, e.g. 3 gives the
                // form for 3 with "3" inserted.
                val quantityString: String = MyApplication.getAppContext().resources.getQuantityString(
                    StringResIds.text_x_items, fileCount, fileCount
                )
                // Views may only be touched on the UI thread, so the result is handed over via the
                // handler instead of being applied here.
                uiHandler.post { updateSizeText(weakTextView, file, path, sizeCache, quantityString) }
            }

            private fun updateSizeText(
                weakTextView: WeakReference<TextView?>,
                file: FileItem2,
                path: String,
                sizeCache: HashMap<String, String>,
                formatStorageDetail: String
            ) {
                // If the view was already collected, the result is dropped and nothing is cached.
                val textView = weakTextView.get()
                if (textView != null) {
                    val tagPath = textView.getTag() as? String
                    val lastModified = file.lastModified
                    // The tag is reset to the current path on every bind, so a row recycled to
                    // another folder no longer matches and ignores this late result.
                    if (path == tagPath) {
                        val dateStr = CommonUtils.formatDateTimeShort(textView.getContext(), lastModified)
                        // Caching happens only here, on the UI thread, and only when the row still
                        // shows this folder.
                        sizeCache.put(path + lastModified, formatStorageDetail)
                        textView.setText(CommonUtils.formatSizeAndLabel(textView.getContext(), formatStorageDetail, dateStr))
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        private fun updateSelectionLayout(
            file: FileItem2,
            holder: RecyclerView.ViewHolder,
            adapter: FolderPickerAdapter
        ) {
            // A null display name skips the layout adjustment entirely.
            val path = file.displayName ?: return
            val viewHolder = holder as ItemViewHolder
            // Whether the name wraps decides how the icon is aligned in applyIconLayout.
            val isMultiLine = viewHolder.titleView.isMultiLine(path)
            adapter.applyIconLayout(viewHolder.rootLayout, isMultiLine)
        }

        @JvmStatic
        private fun handleItemClick(
            adapter: FolderPickerAdapter,
            holder: RecyclerView.ViewHolder,
            v: View
        ) {
            val itemClickListener = adapter.itemClickListener
            if (itemClickListener != null) {
                // Reports the layout position; with no listener the click does nothing.
                itemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition())
            }
        }
    }

    /**
     * 3 and 4 are ConstraintSet.TOP and BOTTOM, and 0 is the parent id.
     */
    private fun applyIconLayout(rootLayout: androidx.constraintlayout.widget.ConstraintLayout, hasMarquee: Boolean) {
        val constraintSet = androidx.constraintlayout.widget.ConstraintSet()
        // Cloning keeps every other constraint, so only the icon's vertical anchors change.
        constraintSet.clone(rootLayout)
        constraintSet.clear(Id.icon_layout, 3)
        constraintSet.clear(Id.icon_layout, 4)
        if (hasMarquee) {
            // With a wrapping title, the icon's top aligns with the title row's top and has no
            // bottom anchor, so it stays at the top.
            constraintSet.connect(Id.icon_layout, 3, Id.rl_item_title, 3)
        } else {
            // Otherwise top and bottom both pin to the parent, which centers the icon vertically.
            constraintSet.connect(Id.icon_layout, 3, 0, 3)
            constraintSet.connect(Id.icon_layout, 4, 0, 4)
        }
        constraintSet.applyTo(rootLayout)
    }

    override fun getItemKey(item: Any, position: Int): Int? {
        return null
    }

    override fun getKeyFor(position: Int): Int? {
        return null
    }

    override fun onSelectModeChanged(selectMode: Boolean) {
        // Rebinds every row so all of them reflect the new mode.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun bindRootItem(holder: ItemViewHolder, path: String?) {
        holder.jumpMark.setVisibility(View.VISIBLE)
        holder.jumpMark.setTag(ViewIdResIds.mark_dir, true)
        // Unlike ordinary folders, root rows are not given a count task; their detail shows
        // storage space instead.
        holder.titleView.setMaxWidth(maxTextWidth)
        holder.titleView.setTag(path)
        holder.detailView.setTag(path)
        holder.titleView.setText(
            if (allFilesPath == path) getContext().getString(StringRes.string_all_files) else getContext().getString(StringRes.storage_external)
        )
        holder.titleView.refreshDisplay()
        holder.titleView.setVisibility(View.VISIBLE)
        // Clears alias text a recycled folder row may still carry.
        holder.anotherNameView.setText("")
        holder.detailView.setText(AppState.getStorageSpaceText(getContext(), path))
        holder.detailView.setVisibility(View.VISIBLE)
        // Root rows never show a thumbnail.
        holder.thumbView.setVisibility(View.GONE)
    }

    fun bindFolderSize(file: FileItem2, holder: ItemViewHolder, path: String?) {
        val lastModified = file.lastModified
        val countStr = sizeCache.get(path + lastModified)
        // An empty cached string counts as a miss and triggers a new count.
        if (countStr != null && countStr.length != 0) {
            val dateStr = CommonUtils.formatDateTimeShort(getContext(), lastModified)
            holder.detailView.setText(CommonUtils.formatSizeAndLabel(getContext(), countStr, dateStr))
        } else {
            // Until the task posts, the detail view keeps whatever text it already had.
            submitSizeTask(holder.detailView, path, file)
        }
    }

    private fun submitSizeTask(textView: TextView, path: String?, file: FileItem2) {
        // A null path starts no task and leaves the detail text unchanged.
        if (path != null) {
            val task = FolderSizeTask(WeakReference(textView), sizeCache, file, uiHandler!!, path)
            threadManager!!.submitDefault(task)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A destroyed host context stops the bind before any listener or view is touched.
        if (AndroidCompatUtils.isContextDestroyed(getContext())) {
            FileManagerLog.debugWithTag("FolderPickerAdapter", "onBindViewHolder: Activity is Destroyed!")
            return
        }
        // The click listener is attached before the type check, so it is set on any holder type.
        holder.itemView.setOnClickListener {
            val adapter = this
            FolderPickerAdapter.handleItemClick(adapter, holder, it)
        }
        if (holder !is ItemViewHolder) {
            return
        }
        // Assumes every entry in the file list is a FileItem2.
        val item = getFiles().get(position) as FileItem2
        val path = item.path
        if (allFilesPath == path || externalStoragePath == path) {
            bindRootItem(holder, path)
        } else {
            holder.jumpMark.setVisibility(View.VISIBLE)
            holder.anotherNameView.setTag(path)
            holder.anotherNameView.setVisibility(View.VISIBLE)
            if (!FeatureCompat.isLightVersion()) {
                // An injection failure is logged and update is then called with null.
                val cloudConfigApi = runCatching {
                    val api: CloudConfigApi by Injector.inject()
                    api
                }.onFailure {
                    FileManagerLog.errorWithTag("Injector", "inject has error:" + it.message)
                }.getOrNull()
                CloudDriveNotifier.update(cloudConfigApi)
            }
            holder.jumpMark.setTag(ViewIdResIds.mark_dir, true)
            holder.titleView.setMaxWidth(maxTextWidth)
            holder.titleView.setTag(path)
            holder.detailView.setTag(path)
            holder.titleView.setText(item.displayName)
            holder.titleView.setVisibility(View.VISIBLE)
            holder.titleView.refreshDisplay()
            // Deferred with post, so the wrap check runs after this bind pass rather than inside
            // it.
            holder.titleView.post(Runnable {
                val adapter = this
                val context = holder
                FolderPickerAdapter.updateSelectionLayout(item, context, adapter)
            })
            // fileType 4 or 16 offsets the thumbnail border by the divider background height; all
            // other types use 0.
            val offsetY = if (item.fileType == 4 || item.fileType == 16) {
                ViewUtils.getDividerBackgroundHeight()
            } else {
                0f
            }
            holder.thumbView.setBorderStyle(thumbSize.toFloat(), offsetY)
            // Clearing first stops a recycled row from briefly showing the previous item's
            // thumbnail.
            FileImageLoader.getInstance().clearImage(getContext(), holder.thumbView)
            FileImageLoader.getInstance().loadThumbnail(item, holder.thumbView, 0, thumbSize)
            holder.detailView.setVisibility(View.VISIBLE)
            holder.thumbView.setVisibility(View.VISIBLE)
            // Done last, so the detail text is set from the cache, or a task is queued, after the
            // row is otherwise ready.
            bindFolderSize(item, holder, path)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Not attached to the parent here, because RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent.getContext()).inflate(Layout.folder_picker_item, parent, false)
        return ItemViewHolder(view)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        sizeCache.clear()
        // A null token removes every pending callback and message on the handler, including queued
        // size updates.
        uiHandler!!.removeCallbacksAndMessages(null)
    }
}
