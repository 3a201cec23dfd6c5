/*
 * Feeds an expandable RecyclerView from two parallel lists: groups[i] is a group row and items[i]
 * holds that group's child rows, so both lists must share their indexes. The base adapter asks for
 * counts and binds group and child rows separately, passing positions that index these lists
 * directly. Check box taps are not handled here; they only reach the listeners set by the caller,
 * with the positions of the tapped row.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.keymove.model.FileItemInfo
import app.keymove.model.ItemChild
import app.keymove.model.ListPrimary
import app.keymove.model.ListSecond
import com.coui.appcompat.checkbox.COUICheckBox
import com.coui.appcompat.rotateview.COUIRotateView
import com.velvatra.common.utils.CommonUtils
import keymoveres.R

/**
 * The one-key move choice list: a row per group (title, size, check box) and, when the group is
 * open, a row per child (a photo bucket or a file). The untitled group that ends the list (the move
 * leaves it out) has no row.
 */
class ExpandableAdapter : expandable.ExpandableRecyclerAdapter() {
    interface OnGroupCheckListener {
        fun onClick(v: View, groupPosition: Int)
    }

    interface OnChildCheckListener {
        fun onClick(v: View, groupPosition: Int, itemPosition: Int)
    }

    private var groups: List<ListPrimary> = emptyList()
    private var items: List<List<FileItemInfo>> = emptyList()
    private var groupCheckListener: OnGroupCheckListener? = null
    private var childCheckListener: OnChildCheckListener? = null

    fun setOnGroupCheckListener(listener: OnGroupCheckListener) {
        groupCheckListener = listener
    }

    fun setOnChildCheckListener(listener: OnChildCheckListener) {
        childCheckListener = listener
    }

    /**
     * Stores the lists as given and rebinds every row; both are read at bind time, so they must
     * stay in step with each other.
     */
    fun setData(groups: List<ListPrimary>, items: List<List<FileItemInfo>>) {
        this.groups = groups
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Serves both the group and the child layout; each creator passes the view ids of its own
     * layout.
     */
    private class RowHolder(view: View, titleId: Int, sizeId: Int, checkId: Int) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(titleId)
        val size: TextView = view.findViewById(sizeId)
        val check: COUICheckBox = view.findViewById(checkId)
    }

    /**
     * Because positions index groups directly, this count only matches when the untitled groups
     * sit after all titled ones; with three groups whose last title is empty it returns 2.
     */
    override fun getGroupCount(): Int = groups.count { it.mTitle.isNotEmpty() }

    /**
     * A group with no entry in items has no children rather than failing.
     */
    override fun getChildrenCount(groupPosition: Int): Int = items.getOrNull(groupPosition)?.size ?: 0

    override fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = RowHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.key_move_group_item, parent, false),
        R.id.group_title, R.id.group_size, R.id.group_checkbox
    )

    override fun onCreateChildViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = RowHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.key_move_child_item, parent, false),
        R.id.child_title, R.id.child_size, R.id.child_checkbox
    )

    override fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, isExpanded: Boolean) {
        val row = holder as RowHolder
        val group = groups[groupPosition]
        row.title.text = group.mTitle
        row.size.text = CommonUtils.formatSize(group.getSize())
        row.check.state = group.getCount()
        // The listener is set again on each bind, so a recycled row reports the position it shows
        // now.
        row.check.setOnClickListener { groupCheckListener?.onClick(it, groupPosition) }
        // A layout without the indicator makes the nullable lookup return null, and the step is
        // skipped.
        row.itemView.findViewById<COUIRotateView>(R.id.group_indicator_image)?.isExpanded = isExpanded
    }

    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
        val row = holder as RowHolder
        val child = items[groupPosition][childPosition]
        // A child that is neither a ListSecond nor an ItemChild gets an empty title, while its
        // size and check state are still shown.
        row.title.text = when (child) {
            is ListSecond -> child.mTitle
            is ItemChild -> child.mFile.displayName
            else -> ""
        }
        row.size.text = CommonUtils.formatSize(child.getSize())
        row.check.state = child.getCount()
        row.check.setOnClickListener { childCheckListener?.onClick(it, groupPosition, childPosition) }
    }
}
