/*
 * Adapts a list of SideCategoryBean for the side panel, binding layoutType 11 to
 * EditableItemHolder and every other type to ActivityItemHolder, both built on the same inflated
 * layout. Holders that implement AnimationHelper.EditAnimationListener are attached to the
 * AnimationHelper while on screen and detached when recycled, and binding passes the current
 * isEditMode. updateData either hands old and new lists to notifyListChanged or refreshes
 * everything, depending on the animation type. Editable items whose categoryType falls in the
 * CategoryHelper ranges get rename handling through SideEditText.
 */
package com.oplus.filemanager.parentchild.adapter

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.helper.CategoryHelper
import app.sidebar2.SideCategoryBean
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.main.view.SideEditText
import com.oplus.filemanager.parentchild.viewholder.ActivityItemHolder
import com.oplus.filemanager.parentchild.viewholder.EditableItemHolder
import file.transfer.FileTransferHandler

class SideCategoryAdapter(private val context: Context,
                          private val activity: ComponentActivity,
                          private val animationHelper: AnimationHelper,
                          private val onItemViewCallback: (Any, Any?) -> Unit,
                          private val onItemOperateCallback: (Any?) -> Unit,
                          private val onItemDragCallback: (Any?) -> Unit) : BaseSideAdapter<SideCategoryBean>() {
    /**
     * May be null when the factory supplies nothing; it is passed unchanged to each SideEditText
     * as fileServiceAction.
     */
    private val itemService: FileTransferHandler? = Injector.injectFactory()
    // items before the last drag update
    private var oldItems: MutableList<SideCategoryBean> = ArrayList()

    override fun getItemCount(): Int {
        return getDataList().size
    }

    override fun getItemViewType(position: Int): Int {
        // Each bean's layoutType is used directly as the view type, so 11 selects
        // EditableItemHolder in onCreateViewHolder.
        return (getDataList()[position] as SideCategoryBean).layoutType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getDataList()[position] as SideCategoryBean
        val viewType = item.layoutType
        // 11: editable item
        if (viewType == 11) {
            // A type-11 item bound to a holder of any other class is skipped silently.
            val viewHolder: EditableItemHolder? =
                if (holder is EditableItemHolder) holder else null
            if (viewHolder != null) {
                viewHolder.bind(item, animationHelper.isEditMode, onItemViewCallback, onItemOperateCallback, onItemDragCallback)
                bindEditText(item, viewHolder)
            }
        } else {
            val viewHolder =
                holder as? ActivityItemHolder
            viewHolder?.bindData(item, animationHelper.isEditMode, onItemViewCallback)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        // Both view types share the item_side_options layout; only the holder class differs.
        val contentView =
            LayoutInflater.from(parent.context)
                .inflate(resources2.LayoutResources.item_side_options, parent, false)
        return when (viewType) {
            11 -> EditableItemHolder(
                context, activity, contentView
            )

            else -> ActivityItemHolder(context, activity, contentView)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is AnimationHelper.EditAnimationListener) {
            // Attaching with the current isEditMode lets a holder that scrolls back into view show
            // the current mode.
            animationHelper.attach(holder, animationHelper.isEditMode)
        }
    }

    /**
     * Detaching on recycle keeps the AnimationHelper from holding holders that no longer display
     * an item.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is AnimationHelper.EditAnimationListener) {
            animationHelper.detach(holder)
        }
    }

    fun getItems(): List<SideCategoryBean> = getDataList()

    fun updateData(
        newItems: List<SideCategoryBean>?, animationType: Int
    ) {
        newItems?.let {
            when (animationType) {
                // For type 7, the current list is copied before setDataList so notifyListChanged
                // receives both the new and the previous contents. Any other type rebinds
                // everything, and a null newItems changes nothing.
                7 -> {
                    oldItems = getDataList().toMutableList()
                    setDataList(newItems)
                    notifyListChanged(getDataList(), oldItems)
                }
                else -> {
                    setDataList(newItems)
                    notifyDataSetChanged()
                }
            }
        }

    }

    fun bindEditText(itemData: SideCategoryBean, viewHolder: EditableItemHolder) {
        // 如果类型在范围内，则绑定编辑功能
        if (CategoryHelper.isTypeInRangeFourMillion(itemData.categoryType)
            || CategoryHelper.isTypeAboveFiveMillion(itemData.categoryType)) {
            // Applies only when titleView is actually a SideEditText; editor actions are routed to
            // onEditorAction with that view.
            val editText = viewHolder.titleView as? SideEditText
            editText?.let {
                it.fileServiceAction = itemService
                it.setOnEditorActionListener { v, actionId, event ->
                    onEditorAction(it, v, actionId, event)
                }
            }
        }

    }

    fun refreshItem(itemData: SideCategoryBean) {
        // The item is located with indexOf, which relies on SideCategoryBean equality.
        notifyItemChanged(getDataList().indexOf(itemData))
    }

    companion object {
        @JvmStatic
        private fun onEditorAction(
            editText: SideEditText, v: TextView, actionId: Int, event: KeyEvent?
        ): Boolean {
            // Returning true consumes the editor action. Empty or over-limit text on an unfocused
            // field is ignored; otherwise the result of performRename is returned, and any
            // Throwable is logged and the action is consumed.
            if ((v.text.isEmpty() || editText.exceededUpperLimit) && !editText.isFocused) {
                return true
            } else {
                FileManagerLog.debugWithTag(
                    "MainListItemAdapter", "shortcutFolder rename operation $actionId"
                )
                try {
                    return editText.performRename()
                } catch (e: Throwable) {
                    FileManagerLog.debugWithTag(
                        "MainListItemAdapter", "shortcutFolder rename failed"
                    )
                    return true
                }
            }
        }
    }
}
