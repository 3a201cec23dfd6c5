/*
 * Backs a RecyclerView of selectable ApkFileInfo rows for file picking, on top of
 * BaseSelectionRecycleAdapter. updateDataAndSelection replaces the list and the selected keys,
 * re-reads editMode, then redraws every row. onBindViewHolder sets each row's selection key,
 * padding, click forwarding and checkbox state, then bindFileItem fills in the title and
 * thumbnail. Selection keys come from ApkFileInfo.id and RecyclerView ids from getFileId. The
 * adapter observes the given lifecycle so that its main-thread handler is cleared on destroy.
 */
package com.oplus.filemanager.filechoose.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.callback.ItemClickListener
import app.filelist.BaseSelectionViewHolder
import app.filelist.ItemCheckState
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import fileinfo.ApkFileInfo
import resources.Id
import resources.Layout

class FilePickerAdapter(context: Context, lifecycle: Lifecycle) :
    BaseSelectionRecycleAdapter(context), LifecycleObserver {

    var itemClickListener: ItemClickListener? = null

    /**
     * Read once at construction and used for both the thumbnail border and the thumbnail load
     * radius.
     */
    private val bgRadius =
        MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)

    init {
        lifecycle.addObserver(this)
    }

    /**
     * Taken from AppState.isRtl() here and again in updateDataAndSelection; it picks the padding
     * branch in onBindViewHolder.
     */
    private var editMode: Boolean = AppState.isRtl()

    /**
     * A select-mode switch redraws every row, so each checkbox state is applied again through
     * animateCheckBox.
     */
    override fun onSelectModeChanged(selectMode: Boolean) {
        notifyDataSetChanged()
    }

    private fun bindFileItem(info: ApkFileInfo?, holder: FileItemViewHolder) {
        // These resets run before the null checks, so a recycled row never keeps a visible jump
        // mark, even when info or its path is missing.
        holder.jumpMark.visibility = View.INVISIBLE
        holder.titleView.visibility = View.VISIBLE

        if (info == null) {
            return
        }

        // Without a path the method returns before the tag, title and thumbnail are set.
        val filePath = info.filePath ?: return
        val fileCategory = info.fileType

        holder.titleView.tag = filePath
        holder.titleView.text = info.displayName
        (holder.titleView as TextViewSnippet).refreshSnippet()
        val thumbView = holder.thumbView
        // Only fileType 4 or 16 gets the divider-height corner radius; every other type gets 0f.
        val cornerRadius = if (fileCategory == 4 || fileCategory == 16) {
            ViewUtils.getDividerBackgroundHeight()
        } else {
            0f
        }
        thumbView.setBorderStyle(bgRadius.toFloat(), cornerRadius)

        // Clearing first stops a recycled view from showing the previous row's image while the new
        // thumbnail loads.
        FileImageLoader.instance.clearImage(mContext, thumbView)
        FileImageLoader.instance.loadFileThumbnail(info, thumbView, 0, bgRadius)

    }

    override fun getItemCount(): Int {
        return getFiles().size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val res = mContext.resources
        val finalPosition = position
        if (holder is FileItemViewHolder) {
            // Every item is cast to ApkFileInfo, so any other item type throws ClassCastException.
            val info = getFiles()[finalPosition] as ApkFileInfo
            val itemViewHolder = holder
            itemViewHolder.setSelectionKey(getItemKey(info, finalPosition))
            // When true, the start and end padding both become category_edit_mode_padding_end;
            // otherwise the left padding is kept and only the end padding is set.
            if (editMode) {
                itemViewHolder.titleView.setPadding(res.getDimensionPixelSize(
                    DimenRes.category_edit_mode_padding_end),
                    itemViewHolder.titleView.paddingTop, res.getDimensionPixelSize(
                        DimenRes.category_edit_mode_padding_end
                    ), itemViewHolder.titleView.paddingBottom)
            } else {
                itemViewHolder.titleView.setPadding(itemViewHolder.titleView.paddingLeft,
                    itemViewHolder.titleView.paddingTop, res.getDimensionPixelSize(
                        DimenRes.category_edit_mode_padding_end
                    ), itemViewHolder.titleView.paddingBottom)
            }
            // The position is read with getLayoutPosition at click time rather than the bound
            // position, so the listener gets the row's current place.
            holder.itemView.setOnClickListener { _ ->
                if (itemClickListener != null) {
                    itemClickListener!!.onItemClick(holder.itemView, holder.getLayoutPosition())
                }

            }
            val checkBox = itemViewHolder.getCheckBox()
            if (checkBox != null) {
                // Whether the checkbox shows is driven by isChoiceMode(); the jump mark and
                // position are passed in with it.
                animateCheckBox(ItemCheckState(
                    false, isChoiceMode(), itemViewHolder.jumpMark, checkBox, finalPosition
                ))
            }
            bindFileItem(info, itemViewHolder)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            Layout.file_select_list_item, parent, false
        )
        return FileItemViewHolder(itemView)
    }

    /** Rows show their check state without the choice-mode slide animation. */
    fun setAnimationDisabled(disabled: Boolean) {
        // Only turns the choice animations off; passing false leaves the flags as they are.
        if (disabled) {
            mStartChoiceAnimator = false
            mFinishChoiceAnimator = false
        }
    }

    /** The rows have no swipe actions, so there is nothing to switch off. */
    fun setSwipeDisabled(disabled: Boolean) {
    }

    /**
     * The list and the keys are both set before notifyDataSetChanged, so each rebind sees the new
     * data and selection together.
     */
    fun updateDataAndSelection(data: List<*>, selectionArray: List<*>) {
        setItemList(data)
        updateSelectedKeys(selectionArray)
        editMode = AppState.isRtl()
        notifyDataSetChanged()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * On ON_DESTROY, every pending callback and message on mainHandler is removed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun getItemId(position: Int): Long {
        // An out-of-range position returns NO_ID, and so does an item whose getFileId is null.
        if (position < 0 || position >= getFiles().size) {
            return RecyclerView.NO_ID
        }
        val info = getFiles()[position] as ApkFileInfo
        val itemId = info.getFileId()?.toLong() ?: RecyclerView.NO_ID
        FileManagerLog.debugWithTag(TAG, "getItemId, final id: $itemId")
        return itemId
    }

    /**
     * The position is ignored; the key is item.id, which may be null.
     */
    fun getItemKey(item: ApkFileInfo, position: Int): Int? {
        return item.id
    }

    /**
     * The base-class hook casts the item to ApkFileInfo and delegates to the typed overload.
     */
    override fun getItemKey(item: Any, position: Int): Int? {
        return getItemKey(item as ApkFileInfo, position)
    }

    /**
     * The row views are looked up once per holder. isInDragHotspot always returns false, so no
     * touch point counts as a drag hotspot.
     */
    class FileItemViewHolder(convertView: View) : BaseSelectionViewHolder(convertView) {
        val thumbView: FileThumbView
        val jumpMark: ImageView
        val titleView: TextView

        init {
            thumbView = convertView.findViewById(Id.file_list_item_icon)
            jumpMark = convertView.findViewById(Id.jump_mark)
            titleView = convertView.findViewById(Id.file_list_item_title)
            setCheckBox(convertView.findViewById(Id.listview_scrollchoice_checkbox))
        }

        override fun isInDragHotspot(event: MotionEvent): Boolean {
            return false
        }
    }

    companion object {
        /**
         * Used as the tag for the getItemId debug log.
         */
        internal const val TAG = "FilePickerAdapter"
    }
}
