/*
 * Hosts a nested list of main category items inside an outer RecyclerView row and supports drag
 * reordering. setupAdapter builds the adapter, configures the inner list and attaches an
 * ItemTouchHelper. The public callbacks are read only at that point, so they must be assigned
 * before it runs. A long click on an item starts a drag through the touch helper, and move and
 * drag-end events go back through holderPairCallback and onClearCallback.
 */
package filemanager.mainpanel

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.callback.ItemClickListener
import com.oplus.filemanager.main.adapter.MainListItemAdapter
import com.oplus.filemanager.parentchild.adapter.ParentChildDragCallback
import category.MainCategoryItem
import resources2.IdResources
import resources2.LayoutResources

class MainListViewHolder(itemView: View, private val context: Context) :
    RecyclerView.ViewHolder(itemView) {

    private var recyclerView: COUIRecyclerView? = itemView.findViewById(IdResources.recycler_view)

    private var adapter: MainListItemAdapter? = null

    private var itemTouchHelper: ItemTouchHelper? = null

    var statusListener: ItemClickListener? = null

    /**
     * Passed to the adapter as its long-click handler. It does nothing until setupAdapter has
     * created itemTouchHelper.
     */
    private val itemBoundCallback: (RecyclerView.ViewHolder) -> Unit = { viewHolder ->
        itemTouchHelper?.startDrag(viewHolder)
    }

    var holderPairCallback: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit = { _, _ -> }

    var onClearCallback: () -> Unit = {}

    var itemIdCallback: (Long) -> Unit = {}

    /**
     * Sent with every data update so the adapter can mark the selected row; NO_POSITION means none
     * is selected.
     */
    var selectedPosition: Int = RecyclerView.NO_POSITION

    fun setupAdapter(newList: List<MainCategoryItem>, animationHelper: AnimationHelper) {
        // The current values of statusListener and itemIdCallback are handed over here;
        // reassigning them later does not reach this adapter.
        adapter = MainListItemAdapter(context, LayoutResources.main_list_item, animationHelper).apply {
            setEditMode(animationHelper.isEditMode)
        }.apply {
            setListener(statusListener)
        }.apply {
            setOnItemClick(itemIdCallback)
        }.apply {
            setOnItemLongClick(itemBoundCallback)
        }

        recyclerView?.apply {
            adapter = this@MainListViewHolder.adapter
            isLongClickable = false
            setIsUseNativeOverScroll(true)
            layoutManager = LinearLayoutManager(context)
            isNestedScrollingEnabled = false
            setOverScrollEnable(false)
        }

        // Requires that context be an Activity, or the cast throws.
        itemTouchHelper = ItemTouchHelper(ParentChildDragCallback(context as Activity, this).apply {
            setOnMoveCallback(holderPairCallback)
            setOnDragEndCallback(onClearCallback)
        }).apply {
            attachToRecyclerView(recyclerView)
        }
        // Data is pushed only after the touch helper is attached.
        adapter?.updateData(newList, selectedPosition)
    }

    fun updateData(newList: List<MainCategoryItem>) {
        // Does nothing before setupAdapter has created the adapter.
        adapter?.updateData(newList, selectedPosition)
    }

    fun updateItemAlpha(alpha: Float) {
        adapter?.getItemList()?.forEachIndexed { index, item ->
            (item as MainCategoryItem)
            // Only items of these two kinds follow the given alpha
            if (item.sideCategoryType == 1017
                || item.sideCategoryType == 1016
            ) {
                // Returns null for rows that are not laid out, so only visible matching rows
                // change alpha.
                val findViewHolderForAdapterPosition =
                    recyclerView?.findViewHolderForAdapterPosition(index)
                val itemView = findViewHolderForAdapterPosition?.itemView
                itemView?.alpha = alpha
            }
        }

    }
}
