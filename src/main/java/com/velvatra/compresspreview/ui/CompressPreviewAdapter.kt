/*
 * Binds a list of BaseDecompressFile items to rows with an icon, a name, a detail line, a jump
 * mark and a selection checkbox. Each row's key is the hash of the item's path, and that key
 * serves as both the stable item id and the selection key set on the holder. onCreateViewHolder
 * inflates the row and applies the optional start margin. onBindViewHolder passes through
 * bindItemView, which wires clicks, to bindItemContent, which fills the views. The adapter
 * observes the lifecycle it is given and clears pending updates when that lifecycle is destroyed.
 */
package com.velvatra.compresspreview.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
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
import com.coui.appcompat.checkbox.COUICheckBox
import com.velvatra.common.StringResIds
import com.velvatra.common.base.FileListAdapter
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.fileoperate.decompress.BaseDecompressFile
import belnoto.R

class CompressPreviewAdapter(content: Context, lifecycle: Lifecycle, startMargin: Int? = null) : FileListAdapter(content), LifecycleObserver {

    var itemClickListener: ItemClickListener? = null
    val startMargin: Int? = startMargin

    init {
        lifecycle.addObserver(this)
    }

    /**
     * Returns null both for a position outside the list and for an item whose path is null or
     * empty.
     */
    fun getItemKeyAt(position: Int): kotlin.Int? {
        return (getFiles().getOrNull(position) as BaseDecompressFile?)?.let { computeItemKey(it, position) }
    }

    override fun onSelectAllChanged(isSelectAll: Boolean) {
        // selectAll is applied only when mode is 1; otherwise the change is ignored.
        if (mode == 1) {
            selectAll(isSelectAll)
        }
    }

    /**
     * Items without a key get -1; items with equal paths get equal ids.
     */
    override fun getItemId(position: kotlin.Int): kotlin.Long {
        return this.getItemKeyAt(position)?.toLong() ?: -1L
    }

    override fun getItemKey(item: Any, position: kotlin.Int): kotlin.Int? {
        return computeItemKey(item as BaseDecompressFile, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: kotlin.Int) {
        bindItemView(holder as ItemViewHolder, position)
    }

    /**
     * The key depends only on the path, so it stays the same when an item moves to another
     * position.
     */
    fun computeItemKey(item: BaseDecompressFile, position: kotlin.Int): kotlin.Int? {
        val key = item.path
        return if (key.isNullOrEmpty()) {
            null
        } else {
            key.hashCode()
        }
    }

    fun bindItemView(holder: ItemViewHolder, position: kotlin.Int) {
        val adapter = this@CompressPreviewAdapter
        val file = adapter.items[position] as BaseDecompressFile
        holder.setSelectionKey(adapter.computeItemKey(file, position))
        // Receives the index of the last item together with this row's position.
        holder.updateDividerVisibility(adapter.items.size - 1, position)
        // Click listeners are set only when a listener exists at bind time. At click time the
        // listener is read again, and the holder's layoutPosition reports the row's current
        // position rather than the one it was bound at.
        if (adapter.itemClickListener != null) {
            // 单击事件
            holder.itemView.setOnClickListener { _: View? ->
                val itemClickListener: ItemClickListener? = adapter.itemClickListener
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.itemView, holder.layoutPosition)
                }
            }
            // 长按事件
            holder.itemView.setOnLongClickListener { _: View? ->
                val itemClickListener: ItemClickListener? = adapter.itemClickListener
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick(holder.itemView, holder.layoutPosition)
                }
                // Returning true consumes the long press.
                true
            }
        }
        bindItemContent(file, holder, position)
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: kotlin.Int): ItemViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.decompress_preview_item, parent, false)
        val holder = ItemViewHolder(view)
        // The margin is applied once per created holder, not on every bind, since it does not
        // depend on the item.
        applyStartMargin(holder)
        return holder
    }

    /**
     * Expects the icon's layout params to be MarginLayoutParams. Setting them back makes the icon
     * lay out again with the new start margin.
     */
    fun applyStartMargin(holder: ItemViewHolder): Unit {
        startMargin?.let { margin: Int ->
            val params = holder.iconView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMarginStart(margin)
            holder.iconView.setLayoutParams(params)
        }
    }

    fun setOnRecyclerItemClickListener(onRecyclerItemClickListener: ItemClickListener) {
        itemClickListener = onRecyclerItemClickListener
    }

    fun bindItemContent(item: BaseDecompressFile?, holder: ItemViewHolder, position: kotlin.Int) {
        // The title is made visible even when item is null, before the early return.
        holder.titleView.setVisibility(View.VISIBLE)
        if (item == null) {
            return
        }

        val title: String? = item.name
        holder.titleView.setText(title)

        val abstractFileSortController = item.fileType
        // Codes 4 and 16 use a fixed icon resource. Code 128 takes the icon from the type found by
        // the item's name, and any other code is passed to getIconDrawable as is.
        when (abstractFileSortController) {
            4 -> {
                holder.iconView.setImageResource(FileIconUtils.getIconResource(4))
            }
            16 -> {
                holder.iconView.setImageResource(FileIconUtils.getIconResource(16))
            }
            128 -> {
                // the icon type is derived from the file name
                val fileType = FileTypeHelper.getTypeByName(item.name)
                val drawable: Drawable? = FileIconUtils.getIconDrawable(getContext(), fileType)
                holder.iconView.setImageDrawable(drawable)
            }
            else -> {
                val drawable: Drawable? = FileIconUtils.getIconDrawable(getContext(), abstractFileSortController)
                holder.iconView.setImageDrawable(drawable)
            }
        }

        if (item.isDir) {
            // decompressMode serves as both the plural quantity and the number shown in the text.
            val itemTip: String = getContext().getResources().getQuantityString(
                StringResIds.text_x_items,
                item.decompressMode,
                item.decompressMode
            )
            // A time of 0 or less shows only the count, without a date.
            if (item.modifiedTime <= 0) {
                holder.detailView.setText(itemTip)
            } else {
                val lastModified =
                    CommonUtils.formatDateTimeShort(getContext(), item.modifiedTime)
                holder.detailView.setText(
                    CommonUtils.formatSizeAndLabel(
                        getContext(),
                        itemTip,
                        lastModified
                    )
                )
            }
        } else {
            val fileSize: String = CommonUtils.formatFileSize(item.size)
            val lastModified: String =
                CommonUtils.formatDateTimeShort(getContext(), item.modifiedTime)
            // An empty size string still yields the combined text, with an empty size part before
            // the date.
            if (TextUtils.isEmpty(fileSize)) {
                holder.detailView.setText(CommonUtils.formatSizeAndLabel(getContext(), "", lastModified))
            } else {
                holder.detailView.setText(
                    CommonUtils.formatSizeAndLabel(
                        getContext(),
                        fileSize,
                        lastModified
                    )
                )
            }
        }

        val checkBox: COUICheckBox? = holder.getCheckBox()
        if (checkBox != null) {
            // Only the checkbox and position of this state are passed on to updateCheckState.
            val state: ItemCheckState = ItemCheckState(
                item.isDir,
                this.isChoiceMode(),
                holder.jumpMarkView, checkBox, position
            )
            this.updateCheckState(state.checkBox, state.position)
        }

        // INVISIBLE keeps the jump mark's space in the row. In choice mode, and for files outside
        // it, the mark is hidden only when the checkbox is not visible and is otherwise left as it
        // was. Folders outside choice mode always show it.
        if (isChoiceMode()) {
            if (holder.getCheckBox()?.visibility != View.VISIBLE) {
                holder.jumpMarkView.visibility = View.INVISIBLE
            }
        } else {
            if (item.isDir) {
                holder.jumpMarkView.visibility = View.VISIBLE
            } else {
                if (holder.getCheckBox()?.visibility != View.VISIBLE) {
                    holder.jumpMarkView.visibility = View.INVISIBLE
                }
            }
        }
    }

    class ItemViewHolder(convertView: View) : BaseSelectionViewHolder(convertView) {
        val iconView: ImageView
        val titleView: TextViewSnippet
        val detailView: TextView
        val jumpMarkView: ImageView

        init {
            iconView = convertView.findViewById(R.id.file_list_item_icon)
            jumpMarkView = convertView.findViewById(R.id.jump_mark)
            titleView = convertView.findViewById(R.id.file_list_item_title)
            detailView = convertView.findViewById(R.id.mark_file_list_item_detail)
            setCheckBox(convertView.findViewById(R.id.listview_scrollchoice_checkbox))
            setDividerLine(convertView.findViewById(R.id.divider_line))
        }

        /**
         * No touch on the row counts as a drag hotspot.
         */
        override fun isInDragHotspot(ev: MotionEvent): Boolean {
            return false
        }
    }

    /**
     * Runs when the lifecycle passed to the constructor is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        super.clearPendingUpdate()
    }
}
