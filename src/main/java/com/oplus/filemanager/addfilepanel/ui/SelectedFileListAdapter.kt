/*
 * Shows the files picked for the add-file panel as a checkable list and reports which ones stay
 * ticked. onCreateViewHolder inflates one row layout into an ItemViewHolder. onBindViewHolder
 * gives that holder the row's key, choice state, size cache and ThreadManager, then wires a click
 * that toggles the row's checkbox. A ticked row is recorded both in the item's fileSelected flag
 * and, by file id, in selectedKeys, and every toggle passes that set to selectionListener. The
 * ON_DESTROY handler empties the shared caches.
 */
package com.oplus.filemanager.addfilepanel.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.filelist.BaseSelectionViewHolder
import app.filelist.FileItem2
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.base.FileListAdapter
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.BaseFileBrowserViewHolder
import app.filelist.FileItem
import java.util.Locale
import resid.LayoutIds
import resid.ViewIds

private const val TAG = "SelectedFileListAdapter"

/**
 * The lifecycle is used only to build the ThreadManager that rows receive during binding.
 */
class SelectedFileListAdapter(content: Context, lifecycle: Lifecycle) : FileListAdapter(content) {

    /**
     * Shared by all rows through bindData and emptied in onDestroy.
     */
    private val sizeCache = HashMap<String, String>()  //存储长度缓存
    private var threadManager: ThreadManager

    companion object {

    }

    init {
        threadManager = ThreadManager(lifecycle)
    }

    /**
     * Holds file ids as Long, so lookups must convert to Long as well, because a boxed Int never
     * equals a boxed Long of the same value.
     */
    var selectedKeys = mutableSetOf<Number>()

    /**
     * 仅记录日志，不修改动画标志
     */
    override fun initListChoiceModeAnimFlag(enabled: Boolean) {
        FileManagerLog.info(TAG, "initListChoiceModeAnimFlag")
    }

    /**
     * 为每个文件项生成唯一键（例如，基于文件路径）供 RecyclerView 使用
     */
    override fun getItemKey(item: Any, position: Int): Int? {
        // Routes through computeKey, so the base adapter's keys match the ones passed to bindData;
        // an item that is not a FileItem2 makes the cast throw.
        return computeKey(item as FileItem2, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Add bounds check to prevent crash
        if (position < 0 || position >= items.size) {
            return
        }
        val fileItem = items[position] as FileItem2

        // Set the item view and other properties
        if (holder is ItemViewHolder) {
            if (fileItem is FileItem) {
                // Bind data
                holder.bindData(
                    mContext, computeKey(fileItem, position), items[position] as FileItem2,
                    mChoiceMode, ArrayList(mCheckStates), sizeCache,
                    threadManager, this
                )
                // Handle click to toggle selection state
                holder.getItemView()?.setOnClickListener {
                    val box = holder.getCheckBox2()
                    // State 0 means unchecked and 2 means checked, as in the sync below; any other
                    // state, or a null checkbox, takes the unchecking branch.
                    if (box?.state == 0) {
                        box.state = 2
                        fileItem.fileSelected = true
                        if (fileItem.getFileId() != null) {
                            selectedKeys.add(fileItem.getFileId()!!.toLong())
                        }
                    } else {
                        box?.state = 0
                        fileItem.fileSelected = false
                        if (fileItem.getFileId() != null) {
                            selectedKeys.remove(fileItem.getFileId()!!.toLong())
                        }
                    }
                    // The listener receives the live set, so later toggles change what it holds.
                    selectionListener?.onSelectionChanged(selectedKeys)
                }

                // Sync checkbox state with fileItem.fileSelected
                val checkBox = holder.getCheckBox2()
                if (selectedKeys.contains(fileItem.getFileId().toLong()) || fileItem.fileSelected) {
                    checkBox?.state = 2 // Checked
                } else {
                    checkBox?.state = 0 // Unchecked
                }
            }
        }
    }

    /**
     * Runs only when this adapter receives ON_DESTROY from a lifecycle it is registered with.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        super.clearPendingUpdate()
        sizeCache.clear()
        selectedKeys.clear()
    }

    /**
     * 基于文件路径生成唯一key，路径为空时使用位置
     */
    fun computeKey(item: FileItem2, position: Int): Int? {
        // Lowercasing makes keys case-insensitive, so "/Doc/A.txt" and "/doc/a.txt" share a key. A
        // null or empty path falls back to the position's hash, which for an Int is the position
        // itself, so row 3 gets key 3.
        val path = item.path
        return if (!path.isNullOrEmpty()) {
            path.lowercase(Locale.getDefault()).hashCode()
        } else {
            position.hashCode()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSelectionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(LayoutIds.selected_file_list_item, parent, false)
        return ItemViewHolder(view)
    }

    class ItemViewHolder(convertView: View) :
        BaseFileBrowserViewHolder(convertView) {
        /**
         * Passed both to setStrokeStyle and to displayThumbnail as the thumbnail margin.
         */
        private val iconMargin = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_4dp)

        fun getItemView(): View? {
            return itemView
        }

        private var itemView: View? = convertView
        private val thumbView = convertView.findViewById<FileThumbView>(ViewIds.file_list_item_icon)
        private val titleView = convertView.findViewById<TextViewSnippet>(ViewIds.file_list_item_title)
        private val detailView = convertView.findViewById<TextView>(ViewIds.mark_file_list_item_detail)
        private val checkBox2 = convertView.findViewById<COUICheckBox>(ViewIds.listview_scrollchoice_checkbox)
        private val rootLayout: ConstraintLayout = convertView.findViewById(ViewIds.add_file_list_root)

        fun getCheckBox2(): COUICheckBox? {
            return checkBox2
        }

        init {
            // Made visible once at creation for every row, whatever the choice mode; binding only
            // changes its state.
            checkBox2?.visibility = View.VISIBLE
        }

        fun formatFileSize(size: Long): String {
            // Thresholds step by 1024. For example, 1536 gives "1.5KB", and 1572864 becomes 1536
            // after whole-number division by 1024, then 1.5 after dividing by 1024f, giving
            // "1.5MB". String.format uses the default locale, so the decimal mark may be a comma.
            return when {
                size < 1024 -> "${size}B" // Bytes
                size < 1024 * 1024 -> "${String.format("%.1f", size / 1024f)}KB" // KB with 1 decimal
                size < 1024 * 1024 * 1024 -> "${String.format("%.1f", size / 1024 / 1024f)}MB" // MB
                else -> "${String.format("%.1f", size / 1024 / 1024 / 1024f)}GB" // GB
            }
        }

        override fun getItemPadding(): Int {
            return MyApplication.context.resources.getDimensionPixelSize(DimenRes.dimen_16dp)
        }

        override fun isNotLastItem(): Boolean {
            // 检查当前item是否是列表中的最后一个
            return (bindingAdapter?.itemCount ?: 0) - 1 != bindingAdapterPosition
        }

        override fun getTitleView(): View {
            return titleView as View
        }

        override fun bindItemDetails(
            context: Context,
            position: Int?,
            file: FileItem2,
            isSelected: Boolean,
            selectionArray: List<*>,
            sizeCache: HashMap<String, String>,
            threadManager: ThreadManager,
            adapter: BaseSelectionRecycleAdapter
        ) {
            val fileType = file.localType

            // Setting thumbnail
            thumbView?.apply {
                // localType 4 and 16 take their stroke alpha from ViewUtils; every other type gets
                // alpha 0.
                val alpha = if (fileType == 4 || fileType == 16) {
                    ViewUtils.getDividerBackgroundHeight()
                } else 0f
                setStrokeStyle(iconMargin, alpha)

                // Clearing first drops any image the recycled view still holds before the new
                // thumbnail is requested.
                FileImageLoader.getInstance().clearImage(context, this)
                FileImageLoader.getInstance()
                    .displayThumbnail(file, this, 0, iconMargin)
            }

            // Setting title
            titleView?.apply {
                val fileName = file.displayName
                setText(fileName)
                refreshSnippet()
                // Posted so the line count is measured after the title is laid out with its new
                // text; displayName is read again when the post runs.
                post {
                    file.displayName?.let {
                        updateIconConstraints(isMultiLine(it))
                    }
                }
            }

            // Setting detail
            val lastModify = file.dateModified
            val fileLastModify = CommonUtils.formatDateTimeShort(context, lastModify)
            // Formatted here from file.size rather than read from sizeCache, then joined with the
            // short date.
            val fileSize = formatFileSize(file.size)
            detailView?.run {
                text = CommonUtils.formatSizeAndLabel(context, fileSize, fileLastModify)
            }
        }

        private fun updateIconConstraints(hasDateLabel: Boolean) {
            val constraintSet = ConstraintSet()
            // Cloning the current layout first keeps every other constraint of rootLayout
            // unchanged.
            constraintSet.clone(rootLayout)
            constraintSet.clear(ViewIds.file_list_item_icon, ConstraintSet.TOP)
            constraintSet.clear(ViewIds.file_list_item_icon, ConstraintSet.BOTTOM)
            // True pins the icon's top to the top of rl_item_title; false anchors both its top and
            // bottom to the parent, which centres it vertically.
            if (hasDateLabel) {
                constraintSet.connect(ViewIds.file_list_item_icon, ConstraintSet.TOP, ViewIds.rl_item_title, ConstraintSet.TOP)
            } else {
                constraintSet.connect(ViewIds.file_list_item_icon, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(ViewIds.file_list_item_icon, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            constraintSet.applyTo(rootLayout)
        }
    }

    // Selection listener interface
    interface SelectionListener {
        fun onSelectionChanged(selectedItems: Set<Number>)
    }

    /**
     * While null, toggles still update state but no one is notified.
     */
    var selectionListener: SelectionListener? = null
}
