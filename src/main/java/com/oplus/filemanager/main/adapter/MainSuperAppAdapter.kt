/*
 * Lists category entries in grouped cards, each inflated from the layout resource passed in.
 * submitData replaces the whole list and redraws every row. Each bind sets the icon, title and an
 * optional description, applies the card background for the row's place in the group, and shows
 * the arrow according to setShowArrow. It hides the divider on the last row. The adapter registers
 * itself on the given lifecycle, and its destroy callback does nothing.
 */
package com.oplus.filemanager.main.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.cardlist.COUICardListHelper
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.oplus.filemanager.main.R
import app.callback.ItemClickListener as OnItemClickListener
import category.MainCategoryItem as LabelInfo
import com.velvatra.common.viewholder.PressScaleViewHolder

class MainSuperAppAdapter(content: Context, lifecycle: Lifecycle, private val mResourceId: Int) : BaseSelectionRecycleAdapter(content), LifecycleObserver {

    private var mOnItemClickListener: OnItemClickListener? = null

    private var mShowArrow = true

    init {
        lifecycle.addObserver(this)
    }

    fun setSelectionMode(enable: Boolean) {
        setChoiceModeWithNotify(enable)
    }

    /**
     * No item has a key, for any position.
     */
    override fun getItemKey(item: Any, position: Int): Int? = null

    fun getItem(position: Int): LabelInfo? {
        // Out-of-range positions give null; an element that is not a MainCategoryItem makes the
        // cast throw.
        return if (position < 0 || position >= getItemList().size) null else getItemList()[position] as LabelInfo
    }

    /**
     * [item] [position] 对应的item
     */
    fun getItemType(item: LabelInfo, position: Int) = 0

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as SuperAppViewHolder
        val item = getItemList()[position] as LabelInfo
        holder.itemView.setOnClickListener {
            // The listener is read at click time, so one set after binding still receives the
            // click, along with the row's current layout position.
            val onItemClickListener = mOnItemClickListener
            onItemClickListener?.onItemClick(holder.itemView, holder.layoutPosition)
        }
        var drawableID: Drawable? = null
        // A non-zero icon resource wins over the item's drawable. With neither, the image is
        // cleared with a null drawable.
        if ((item.getIconResId() ?: 0) != 0) {
            drawableID = MyApplication.getAppContext().resources.getDrawable(item.getIconResId()!!, null)
        } else if (item.getIconDrawable() != null) {
            drawableID = item.getIconDrawable()
        }
        holder.imageView?.let {
            it.setImageDrawable(drawableID)
        }

        holder.getTitle()?.let {
            it.text = item.name
        }

        // Only item types 2053 and 2052 show a description with padded title and description
        // margins. Other rows reset the margins to 0, because recycled holders keep what the last
        // bind set.
        val hasContent = item.itemType == 2053 || item.itemType == 2052
        if (hasContent) {
            holder.getTitle()?.let {
                (it.layoutParams as ViewGroup.MarginLayoutParams).topMargin = MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.support_preference_text_content_padding_top)
                // Assigning the params back makes the view lay out with the new margin.
                it.layoutParams = it.layoutParams
            }
            holder.getDesc()?.let {
                (it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = MyApplication.getAppContext().resources.getDimensionPixelOffset(R.dimen.support_preference_text_content_padding_bottom)
                it.layoutParams = it.layoutParams
            }
        } else {
            holder.getTitle()?.let {
                (it.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                it.layoutParams = it.layoutParams
            }
            holder.getDesc()?.let {
                (it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
                it.layoutParams = it.layoutParams
            }
        }

        holder.getDesc()?.let {
            it.visibility = if (hasContent) View.VISIBLE else View.GONE
        }


        // Each row's background depends on its position among itemCount rows, so rows inside a
        // card differ from the first and last ones.
        COUICardListHelper.setItemCardBackground(holder.itemView, COUICardListHelper.getPositionInGroup(itemCount, position))

        // setShowArrow does not notify the list, so a change shows only on rows bound afterwards.
        if (mShowArrow) {
            holder.getArrow()?.visibility = View.VISIBLE
        } else {
            holder.getArrow()?.visibility = View.GONE
        }

        // The last row has no divider; every other row shows one.
        if (position == getItemList().size - 1) {
            holder.getDivider()?.visibility = View.GONE
        } else {
            holder.getDivider()?.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuperAppViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(mResourceId, parent, false)
        return SuperAppViewHolder(itemView)
    }

    fun submitData(data: List<LabelInfo>) {
        setItemList(data)
        notifyDataSetChanged()
    }

    fun setShowArrow(showArrow: Boolean) {
        mShowArrow = showArrow
    }

    fun setOnItemClickListener(onRecyclerItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onRecyclerItemClickListener
    }

    override fun getItemCount(): Int {
        return getItemList().size
    }

    override fun getItemId(position: Int): Long {
        // With stable ids, the id is the hash of the item's name; otherwise, and for a missing
        // item or name, it is -1.
        return if (this.hasStableIds()) (getItem(position)?.name?.hashCode()?.toLong() ?: -1) else -1
    }

    class SuperAppViewHolder(convertView: View) : PressScaleViewHolder(convertView) {

        /**
         * Views are looked up once per holder. imageView belongs to PressScaleViewHolder and is
         * set in init.
         */
        private var title: TextView? = convertView.findViewById(R.id.supper_app_title)

        private var arrow: View? = convertView.findViewById(R.id.arrow_download_bin)

        private var divider: View? = convertView.findViewById(R.id.divider_line)

        private var desc: TextView? = convertView.findViewById(R.id.super_app_desc)

        init {
            imageView = itemView.findViewById(R.id.list_item_icon)
        }

        fun getTitle(): TextView? {
            return title
        }

        fun getArrow(): View? {
            return arrow
        }

        fun getDivider(): View? {
            return divider
        }

        fun getDesc(): TextView? {
            return desc
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() = Unit
}
