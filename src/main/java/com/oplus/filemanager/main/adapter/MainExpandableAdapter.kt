/*
 * Feeds a RecyclerView from a list of SideCategoryBean items whose layoutType picks the row kind:
 * a group header, a clickable panel, or one of three nested list panels for view types 7, 8 and 9.
 * Those panels show fullList, sideList and displayList, and their holders are kept when created so
 * that applyFullList, setSideList and updateDisplayList can push new data into them later. Drag
 * callbacks swap entries in the backing list and fix card backgrounds, and the end of a drag
 * reports the list outward. Header clicks build a new outer list with the group's children
 * inserted or removed and hand it to notifyListChanged. The selector's edit mode decides whether
 * the view type 7 panel gets every fullList item or only the selected ones.
 */
package com.oplus.filemanager.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import animation.AnimationHelper
import app.callback.ItemClickListener
import category.MainCategoryItem
import com.coui.appcompat.cardlist.COUICardListHelper
import com.coui.appcompat.rotateview.COUIRotateView
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatisticsUtils
import filemanager.mainpanel.MainListViewHolder
import filemanager.mainpanel.MainPanelViewHolder
import app.sidebar2.SideCategoryBean
import com.oplus.filemanager.parentchild.adapter.BaseSideAdapter
import expand.CategoryExpandState
import resources2.IdResources
import resources2.LayoutResources
import java.util.Collections

class MainExpandableAdapter(
    val context: Context
) : BaseSideAdapter<SideCategoryBean>() {

    /**
     * One instance is shared by every nested panel through setupAdapter, so one call to
     * setSelectionEnabled switches edit mode for all of them.
     */
    private val selector = AnimationHelper()

    /**
     * Assigned only when a view type 8 holder is created, so it stays null until then and
     * setSideList only stores data.
     */
    var menuPanel: MainListViewHolder? = null
        private set

    var itemClickListener: ItemClickListener? = null

    /**
     * Points at the latest view type 7 holder. It stays null before that holder exists, and then
     * applyFullList only stores the list.
     */
    private var categoryPanel: MainListViewHolder? = null

    var sidePanel: MainListViewHolder? = null
        private set

    /**
     * Receives clicks, id selections, swaps and drag-end events from the view type 8 panel, always
     * with sideList as the list.
     */
    var onSelectedListener: ExpandableAdapterBase? = null

    /**
     * -1 marks that no header click has been accepted yet. It is shared by all header holders, so
     * a click on one header also blocks clicks on the others.
     */
    private var lastClickTime: Long = -1

    companion object {
        private const val LIMIT_TIME = 500L
    }

    var onBrowserClick: (View) -> Unit = {}
    var onCategoryStorageBackClick: (View) -> Unit = {}

    /**
     * Snapshot of the outer list taken just before it is replaced, so there is an old list to
     * compare against.
     */
    private var previousList: List<SideCategoryBean> = ArrayList()

    /**
     * applyFullList stores the caller's list by reference, so the swaps below also reorder that
     * caller's list.
     */
    private var fullList: MutableList<MainCategoryItem> = ArrayList()

    var onListChanged: (List<MainCategoryItem>) -> Unit = {}

    /**
     * Passes fullList itself rather than a copy.
     */
    private val onDragFinished: () -> Unit = {
        onListChanged.invoke(fullList)
    }

    /**
     * Example with 5 items, moving index 3 to 4: holder1 gets the last-in-group background and its
     * divider hidden, and holder2 gets the background for index 3 with its divider shown. Both
     * sets of visuals are applied before the data swap.
     */
    private val onSourceItemMoved: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit = { holder1, holder2 ->
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "source_drag")

        val oldPosition = holder1.adapterPosition
        val newPosition = holder2.adapterPosition

        if (oldPosition >= 0 && oldPosition < fullList.size &&
            newPosition >= 0 && newPosition < fullList.size
        ) {
            COUICardListHelper.setItemCardBackground(
                holder1.itemView,
                COUICardListHelper.getPositionInGroup(fullList.size, newPosition)
            )
            COUICardListHelper.setItemCardBackground(
                holder2.itemView,
                COUICardListHelper.getPositionInGroup(fullList.size, oldPosition)
            )

            // A hard cast, so this callback throws if the panel's rows are any other holder type.
            val oldHolder = holder1 as MainListItemAdapter.ViewHolder
            val newHolder = holder2 as MainListItemAdapter.ViewHolder

            if (newPosition == fullList.size - 1) {
                oldHolder.dividerView?.visibility = View.GONE
            } else {
                oldHolder.dividerView?.visibility = View.VISIBLE
            }
            if (oldPosition == fullList.size - 1) {
                newHolder.dividerView?.visibility = View.GONE
            } else {
                newHolder.dividerView?.visibility = View.VISIBLE
            }
            // Uses the indices read before the visual update. Swapping the list only after that
            // update keeps the data consistent with the visuals.
            Collections.swap(fullList, oldPosition, newPosition)
        } else {
            // A stale holder (adapterPosition -1) or an index outside the list only gets logged
            // here, and the list stays as it was.
            FileManagerLog.debugWithTag(
                "MainExpandableAdapter",
                "onSourceItemMoveCallbackInner -> wrong list index: oldPosition $oldPosition newPosition $newPosition dataSize ${fullList.size} "
            )
        }
    }

    private val sideList: ArrayList<MainCategoryItem> = ArrayList()

    /**
     * Reads displayList when it runs, so it reports the current list even after updateDisplayList
     * has replaced it.
     */
    private val onLabelDragFinished: () -> Unit = {
        onDisplayListChanged.invoke(displayList)
    }

    /**
     * Works like onSourceItemMoved but on displayList, and it leaves row dividers alone.
     */
    private val onLabelItemMoved: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit = { holder1, holder2 ->

        val oldPosition = holder1.adapterPosition
        val newPosition = holder2.adapterPosition

        if (oldPosition >= 0 && oldPosition < displayList.size &&
            newPosition >= 0 && newPosition < displayList.size
        ) {
            COUICardListHelper.setItemCardBackground(
                holder1.itemView,
                COUICardListHelper.getPositionInGroup(displayList.size, newPosition)
            )
            COUICardListHelper.setItemCardBackground(
                holder2.itemView,
                COUICardListHelper.getPositionInGroup(displayList.size, oldPosition)
            )
            Collections.swap(displayList, oldPosition, newPosition)
        } else {
            FileManagerLog.debugWithTag(
                "MainExpandableAdapter",
                "onLabelItemMoveCallback -> wrong list index: oldPosition $oldPosition newPosition $newPosition dataSize ${displayList.size} "
            )
        }
    }

    private val labelItemListener = object : ItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val labelSize = displayList.size
            FileManagerLog.debugWithTag(
                "MainExpandableAdapter",
                "handleLabelItemClick labelSize $labelSize position $position"
            )
            // Out-of-range positions are dropped, and the callback does not fire for them.
            if (position >= 0 && position < labelSize) {
                // itemClickCallback is read at click time, so assigning it after the panel exists
                // still takes effect.
                itemClickCallback.invoke(displayList[position])
            }
        }

        // Long presses on label rows do nothing.
        override fun onItemLongClick(view: View, position: Int) {
        }
    }

    /**
     * The reference passed to updateDisplayList is held as is, so drags and removeItemById change
     * the caller's list.
     */
    var displayList: MutableList<MainCategoryItem> = ArrayList()
        private set

    /**
     * Copied into the view type 9 holder when it is created. Reassigning it afterwards does not
     * reach an existing holder.
     */
    var onItemIdSelected: (Long) -> Unit = {}

    var itemClickCallback: (MainCategoryItem) -> Unit = {}

    var onDisplayListChanged: (List<MainCategoryItem>) -> Unit = {
    }

    /**
     * Attaches with false as the second argument. Remove the listener through
     * removeSelectionListener.
     */
    fun addSelectionListener(listener: AnimationHelper.EditAnimationListener) {
        selector.attach(listener, false)
    }

    fun removeSelectionListener(listener: AnimationHelper.EditAnimationListener) {
        selector.detach(listener)
    }

    /**
     * 更新文件分类列表数据
     */
    open fun updateList(data: List<SideCategoryBean>?) {
        // A null list leaves the adapter unchanged. The snapshot must be taken before setDataList
        // so that notifyListChanged can compare the new content with the old.
        data?.let {
            previousList = getDataList().toMutableList()
            setDataList(data)
            notifyListChanged(getDataList(), previousList)
        }
    }

    /**
     * Only switches mode and starts the animation. applyFullList has to be called afterwards for
     * the view type 7 panel to refilter by isSelected.
     */
    fun setSelectionEnabled(enabled: Boolean) {
        selector.setEditMode(enabled)
        selector.startAnimation()
    }

    /**
     * Copies the entries into the same sideList object, so later edits to the caller's list are
     * not seen. The menu panel keeps working with the list it was handed.
     */
    fun setSideList(list: List<MainCategoryItem>) {
        sideList.clear()
        sideList.addAll(list)

        menuPanel?.updateData(sideList)
    }

    fun updateDisplayList(displayList: MutableList<MainCategoryItem>) {
        this.displayList = displayList
        sidePanel?.updateData(displayList)
    }

    /**
     * A null argument keeps the current fullList but still refreshes the panel. Example: outside
     * edit mode, 4 items with 2 selected give the panel a new 2-item list.
     */
    fun applyFullList(list: MutableList<MainCategoryItem>? = null) {
        list?.let { fullList = it }

        categoryPanel?.selectedPosition = 7
        if (selector.isEditMode) {
            categoryPanel?.updateData(fullList)
        } else {
            categoryPanel?.updateData(fullList.filter { it.isSelected }.toMutableList())
        }
    }

    /**
     * Removes every entry with a matching id. Even if nothing matches, the list is still pushed to
     * the side panel.
     */
    fun removeItemById(itemId: Long) {
        displayList.removeIf { it.id == itemId }
        updateDisplayList(displayList)
    }

    override fun getItemCount(): Int = getDataList().size

    /**
     * Each item's layoutType is used directly as its view type, and onCreateViewHolder switches on
     * that value.
     */
    override fun getItemViewType(position: Int): Int {
        return getDataList()[position].layoutType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getDataList()[position]

        // The as? casts skip binding without error when a holder is not of the expected class.
        when (holder.itemViewType) {
            1 -> {
                (holder as? CategoryViewHolder)?.bindGroup(item)
            }

            12 -> {
                (holder as? MainPanelViewHolder)?.initItemView(onBrowserClick)
            }

            5 -> {
                (holder as? MainPanelViewHolder)?.initItemView(onCategoryStorageBackClick)
            }

            // Uses the same edit-mode filter as applyFullList, so a rebind and a later refresh
            // show the same items.
            7 -> {
                (holder as? MainListViewHolder)?.selectedPosition = 7
                if (selector.isEditMode) {
                    (holder as? MainListViewHolder)?.setupAdapter(fullList, selector)
                } else {
                    (holder as? MainListViewHolder)?.setupAdapter(fullList.filter { it.isSelected }.toMutableList(), selector)
                }
            }

            8 -> {
                (holder as? MainListViewHolder)?.setupAdapter(sideList, selector)
            }

            9 -> {
                (holder as? MainListViewHolder)?.setupAdapter(displayList, selector)
            }
        }
    }

    /**
     * Types 7, 8 and 9 share one layout but get different data and callbacks. Creating one again
     * replaces the stored panel reference.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            5 -> {
                val view = inflater.inflate(
                    LayoutResources.main_category_storage,
                    parent,
                    false
                )
                MainPanelViewHolder(view)
            }

            12 -> {
                val view = inflater.inflate(
                    LayoutResources.main_new_menus_file_browser,
                    parent,
                    false
                )
                MainPanelViewHolder(view)
            }

            7 -> {
                val view = inflater.inflate(
                    LayoutResources.side_list_panel,
                    parent,
                    false
                )
                val viewHolder = MainListViewHolder(view, context)

                categoryPanel = viewHolder

                // Copies the current itemClickListener, so it must be set before this holder is
                // created.
                categoryPanel?.statusListener = itemClickListener

                //设置drag后的回调
                categoryPanel?.holderPairCallback = onSourceItemMoved
                categoryPanel?.onClearCallback = onDragFinished

                viewHolder
            }

            8 -> {
                val view = inflater.inflate(
                    LayoutResources.side_list_panel,
                    parent,
                    false
                )
                val viewHolder = MainListViewHolder(view, context)

                // Menu-panel clicks are forwarded with sideList, so positions refer to that list.
                viewHolder.statusListener = object : ItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        @Suppress("UNCHECKED_CAST")
                        onSelectedListener?.onItemSelected(view, position, sideList as MutableList<Any?>)
                    }

                    override fun onItemLongClick(view: View, position: Int) {
                    }
                }

                viewHolder.itemIdCallback = { itemId ->
                    onSelectedListener?.selectItemById(itemId)
                }

                viewHolder.holderPairCallback = { holder1, holder2 ->
                    @Suppress("UNCHECKED_CAST")
                    onSelectedListener?.swapItems(holder1, holder2, sideList as MutableList<Any?>)
                }

                // The end of a drag submits sideList in its current order, after any swaps.
                viewHolder.onClearCallback = {
                    @Suppress("UNCHECKED_CAST")
                    onSelectedListener?.submitList(sideList as MutableList<Any?>)
                }

                menuPanel = viewHolder

                viewHolder
            }

            9 -> {
                val view = inflater.inflate(
                    LayoutResources.side_list_panel,
                    parent,
                    false
                )
                val viewHolder = MainListViewHolder(view, context)
                sidePanel = viewHolder

                sidePanel?.statusListener = labelItemListener
                sidePanel?.itemIdCallback = onItemIdSelected
                sidePanel?.onClearCallback = onLabelDragFinished
                sidePanel?.holderPairCallback = onLabelItemMoved

                viewHolder
            }

            else -> {
                val view = inflater.inflate(
                    LayoutResources.main_list_group_item,
                    parent,
                    false
                )
                // Every view type not listed above becomes a group header.
                CategoryViewHolder(view)
            }
        }
    }

    /**
     * 分组标题ViewHolder
     */
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * findViewById may return null, so every use of these views is null-safe.
         */
        private var titleView: TextView? = itemView.findViewById(IdResources.category_title)
        private var arrowView: COUIRotateView? = itemView.findViewById(IdResources.iv_arrow)
        /**
         * The click handler captures this bean, and the handler changes the bean's expanded flag.
         */
        fun bindGroup(groupCategoryBean: SideCategoryBean) {
            titleView?.setTextColor(ContextCompat.getColor(context, com.support.appcompat.R.color.coui_color_primary_neutral))
            titleView?.text = groupCategoryBean.name
            arrowView?.isExpanded = groupCategoryBean.expanded

            // 点击事件
            itemView.setOnClickListener {
                // Groups with no children do not react to clicks.
                if (groupCategoryBean.children.isEmpty()) return@setOnClickListener

                // Example: after a click is accepted at 1000 ms, a click at 1300 ms is ignored
                // (300 < 500) and one at 1600 ms is accepted. Ignored clicks do not move
                // lastClickTime.
                if (lastClickTime > 0 && (System.currentTimeMillis() - lastClickTime < LIMIT_TIME)) {
                    return@setOnClickListener
                }
                lastClickTime = System.currentTimeMillis()
                if (groupCategoryBean.expanded) {
                    // 折叠
                    val newList = getDataList().toList().filter { !groupCategoryBean.children.contains(it) }
                    // Marks the first entry with the same categoryType as collapsed. That entry
                    // may be this bean or another one of the same type.
                    newList.find { it.categoryType == groupCategoryBean.categoryType }?.expanded =
                        false
                    groupCategoryBean.expanded = false
                    // The argument order is new list then old list, the same as in updateList.
                    notifyListChanged(newList, getDataList())
                    arrowView?.startCollapseAnimation()
                    // Stores the new state per categoryType in CategoryExpandState.
                    CategoryExpandState.setExpanded(groupCategoryBean.categoryType, false)
                } else {
                    // 展开
                    val oldList = getDataList().toMutableList()
                    // Example: a header at position 2 in a 3-item list inserts its children at 3,
                    // the end. coerceAtMost keeps a stale position from going past the list size.
                    val insertPosition = bindingAdapterPosition + 1
                    oldList.addAll(insertPosition.coerceAtMost(oldList.size), groupCategoryBean.children)

                    //确保展开的时候将当前的分组展开
                    oldList.find { it.categoryType == groupCategoryBean.categoryType }?.expanded = true

                    // Updated after the list is built, so the check on the next click sees the new
                    // state.
                    groupCategoryBean.expanded = true
                    notifyListChanged(oldList, getDataList())
                    arrowView?.startExpandAnimation()
                    CategoryExpandState.setExpanded(groupCategoryBean.categoryType, true)
                }
            }
        }
    }
}
