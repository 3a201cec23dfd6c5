/*
 * Drives drag-and-drop for items in a RecyclerView that sits inside an item of an outer
 * RecyclerView. Category holders may move in all four directions and other holders only
 * vertically, and swiping is off. onSelectedChanged records the dragged holder and the outer
 * list's scroll offset. onChildDraw then adds each frame's outer scroll change to dY and
 * auto-scrolls the outer list when the item nears the toolbar or the navigation bar. canDropOver
 * and chooseDropTarget decide where an item may land, onMove reports accepted moves through
 * onMoveCallback, and clearView fires onDragEndCallback when the drag ends.
 */
package com.oplus.filemanager.parentchild.adapter

import android.app.Activity
import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import resources.R
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StatusBarUtils
import com.oplus.filemanager.main.adapter.MainCategoryAdapter
import com.oplus.filemanager.main.adapter.MainListItemAdapter
import com.oplus.filemanager.parentchild.viewholder.EditableItemHolder
import com.oplus.filemanager.parentchild.viewholder.SettingItemHolder

/**
 * When activity is null, toolbarHeight and navigationHeight fall back to 0, so the auto-scroll
 * edges become the status bar and the bottom of the screen.
 */
class ParentChildDragCallback(activity: Activity?, private val parentHolder: RecyclerView.ViewHolder?) : ItemTouchHelper.Callback() {

    //定义拖拽移动时的回调函数
    private var onMoveCallback: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit = { _, _ -> }

    /**
     * Stays a no-op until setOnDragEndCallback is called; clearView invokes it once each drag or
     * release finishes.
     */
    private var onDragEndCallback: () -> Unit = {}

    // 记录最近一次自动滚动的时间
    private var lastAutoScrollTime = 0L

    // 记录当前大列表的滚动偏移量（用于补偿滚动）
    private var lastScrollOffset = 0

    // 屏幕高度
    private var screenHeight = parentHolder?.itemView?.context?.resources?.displayMetrics?.heightPixels ?:0

    // 定义toolbar的高度
    private var toolbarHeight: Int = activity?.resources?.getDimensionPixelOffset(R.dimen.toolbar_min_height) ?: 0

    // 状态栏高度
    private val statusHeight: Int = StatusBarUtils.getStatusBarHeight()

    // 底部虚拟键栏高度
    private val navigationHeight = activity?.let { CommonUtils.getNavigationBarHeight(it) } ?: 0

    // 状态栏和toolbar的总高度
    private val visibleHeight = statusHeight + toolbarHeight

    // 自动滚动的步长
    private val scrollSpeed = 1

    // 记录当前被拖动的 ViewHolder
    private var selectedHolder: RecyclerView.ViewHolder? = null

    /**
     * Long-press dragging is disabled, so a drag begins only when ItemTouchHelper.startDrag is
     * called explicitly.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        when (actionState) {
            // viewHolder is null in the idle state, so the release animation uses the holder
            // recorded earlier; selectedHolder is not cleared here, which lets clearView still
            // give haptic feedback on it.
            ItemTouchHelper.ACTION_STATE_IDLE -> {
                when (selectedHolder) {
                    is MainListItemAdapter.ViewHolder -> {
                        //还原大小
                        (selectedHolder as MainListItemAdapter.ViewHolder).startReleaseAnim()
                    }
                }
            }

            else -> {
                // 记录当前选中的 ViewHolder
                this.selectedHolder = viewHolder
                // selectedHolder is already assigned above; only the press animation depends on
                // this type check.
                if (viewHolder is MainListItemAdapter.ViewHolder) {
                    // 记录当前选中的 ViewHolder
                    this.selectedHolder = viewHolder
                    viewHolder.startPressAnim()
                }
                if(viewHolder is EditableItemHolder) {
                    // 记录当前选中的 ViewHolder
                    this.selectedHolder = viewHolder
                }
            }
        }

        // 记录拖动开始时的滚动偏移量（用于补偿滚动）
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            (parentHolder?.itemView?.parent as? RecyclerView)?.let {
                // Sets the baseline for parentDeltaOffset in onChildDraw. Without it, the first
                // frame would add the whole existing scroll offset to dY instead of only the
                // change since the drag began.
                lastScrollOffset = it.computeVerticalScrollOffset()
            }
        }
    }

    /**
     * MainCategoryAdapter holders can be dragged sideways as well as up and down, which suits a
     * grid; swipe flags are 0, so onSwiped never has work to do.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = if (viewHolder is MainCategoryAdapter.ViewHolder) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            //只允许上下移动
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        //swipeFlags 为侧滑的标记位，0 表示不支持侧滑
        val swipeFlags = 0

        //返回标记位
        //注意，getMovementFlags方法实际返回的并不是单独的标记位，还需要进行接下来的这一步
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags)
    }


    /**
     * Reorders no data itself. It reads both adapter positions, hands the holders to
     * onMoveCallback, and then calls notifyItemMoved so the views animate; returning true tells
     * ItemTouchHelper the move was accepted.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder,
    ): Boolean {

        //获取原位置
        val fromPosition = viewHolder.getAdapterPosition()
        //获取目标位置
        val toPosition = target.adapterPosition
        onMoveCallback.invoke(viewHolder, target)
        // 通知 Adapter 进行数据更新
        val adapter = recyclerView.adapter
        adapter?.notifyItemMoved(fromPosition, toPosition)
        // 拖拽时的振动反馈
        (if (selectedHolder != null) selectedHolder!!.itemView else null)?.performHapticFeedback(302, 0)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}


    /**
     * 获取一个[viewHolder]的高度
     */
    private fun getViewHeight(viewHolder: RecyclerView.ViewHolder?): Int {
        // Returns -1 for a null holder. In onChildDraw, a null parentHolder gives a y of -1 and a
        // height of -1, so the bounds range is -1..(-2 - itemHeight). That range is empty, so no
        // auto-scroll ever happens.
        if (viewHolder == null) {
            return -1
        }
        return viewHolder.itemView.height
    }

    /**
     * 获取一个[viewHolder]在window坐标系的y值
     */
    private fun getLocationYInWindow(viewHolder: RecyclerView.ViewHolder?): Int {
        if (viewHolder == null) {
            return -1
        }
        val location = IntArray(2)
        viewHolder.itemView.getLocationInWindow(location)
        // Index 1 of the array is the top y in window coordinates, which is the same coordinate
        // space as visibleHeight and screenHeight.
        return location[1]
    }

    /**判断是否是自定义的两个holder*/
    private fun isSpecialHolder(viewHolder: RecyclerView.ViewHolder?): Boolean {
        // True only for an editable MainListItemAdapter holder or a MainCategoryAdapter holder
        // whose touchDisabled is true; null and every other type give false.
        val mainListItemViewHolder = viewHolder as? MainListItemAdapter.ViewHolder
        if (mainListItemViewHolder?.isEditable() == true) {
            return true
        }
        val mainCategoryViewHolder = viewHolder as? MainCategoryAdapter.ViewHolder
        return mainCategoryViewHolder?.touchDisabled == true
    }

    fun setOnDragEndCallback(callback: () -> Unit) {
        onDragEndCallback = callback
    }

    //设置拖拽移动时的回调函数
    fun setOnMoveCallback(callback: (RecyclerView.ViewHolder, RecyclerView.ViewHolder) -> Unit) {
        onMoveCallback = callback
    }

    /**
     * 判断是否可以放在[target]上
     */
    override fun canDropOver(
        recyclerView: RecyclerView,
        current: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Editable and setting holders always accept a drop; any other holder is accepted only if
        // isSpecialHolder says so.
        if (target is EditableItemHolder) {
            return true
        } else if (target is SettingItemHolder) {
            return true
        }
        return isSpecialHolder(target)
    }

    /**
     * 选取拖拽释放的目标
     */
    override fun chooseDropTarget(
        selectedHolder: RecyclerView.ViewHolder,
        dropTargets: MutableList<RecyclerView.ViewHolder>,
        curX: Int,
        curY: Int
    ): RecyclerView.ViewHolder? {
        // dx and dy are the drag offsets from the item's laid-out position, and their signs pick
        // which direction checks run. targetDistance starts at -1, so the first target that
        // qualifies wins, and a later one replaces it only with a larger distance. Horizontal and
        // vertical checks share the same winner, and the method returns null if no target
        // qualifies.
        var right = curX + selectedHolder.itemView.width
        var bottom = curY + selectedHolder.itemView.height
        val dx = curX - selectedHolder.itemView.left
        val dy = curY - selectedHolder.itemView.top
        var winner: RecyclerView.ViewHolder? = null
        var targetDistance = -1

        for (position in 0 until dropTargets.size) {
            val target = dropTargets[position]
            // Dragging right: the target must lie further right than the dragged item, and its
            // right edge must already be passed by the dragged item's current right edge.
            if (dx > 0) {
                val diff: Int = target.itemView.right - right
                if (diff < 0 && target.itemView.right > selectedHolder.itemView.right) {
                    val d = Math.abs(diff)
                    if (d > targetDistance) {
                        targetDistance = d
                        winner = target
                    }
                }
            }

            // Dragging left: the target must lie further left, and its left edge must be to the
            // right of the dragged item's current left edge.
            if (dx < 0) {
                val diff: Int = target.itemView.left - curX
                if (diff > 0 && target.itemView.left < selectedHolder.itemView.left) {
                    val d = Math.abs(diff)
                    if (d > targetDistance) {
                        targetDistance = d
                        winner = target
                    }
                }
            }

            // Dragging up, the target qualifies once the drag y is within the upper half of the
            // target. Example: a target with top 0, bottom 100 and curY 40 gives diff 40, which is
            // below 50, and 100-40=60, which is above 50, so it qualifies with d=40.
            if (dy < 0) {
                var diff: Int = curY - target.itemView.top
                if (diff < target.itemView.height / 2 &&
                    target.itemView.bottom - curY > target.itemView.height / 2
                ) {
                    val d = Math.abs(diff)
                    if (d > targetDistance) {
                        targetDistance = d
                        winner = target
                    }
                }
            }

            // Dragging down, the dragged item's bottom must pass the middle of the target.
            // Example: an item of height 100 with curY 60 has bottom 160; a target spanning
            // 100..200 gives diff 40, which is below 50, and 160-100=60, which is above 50, so it
            // qualifies.
            if (dy > 0) {
                val diff: Int = target.itemView.bottom - bottom
                if (diff < target.itemView.height / 2 &&
                    bottom - target.itemView.top > target.itemView.height / 2
                ) {
                    val d = Math.abs(diff)
                    if (d > targetDistance) {
                        targetDistance = d
                        winner = target
                    }
                }
            }
        }
        return winner
    }

    /**
     * super resets the dragged view's drawing state first; the drag-end callback and the haptic
     * feedback then run for every finished drag.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        onDragEndCallback.invoke()
        selectedHolder?.itemView?.performHapticFeedback(302, 0)
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        // Without a RecyclerView directly above the list, drawing falls back to the default, with
        // no scroll compensation and no auto-scroll.
        val parentRecyclerView = recyclerView.parent as? RecyclerView
        if (parentRecyclerView == null) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            return
        }

        // 获取当前大列表的滚动偏移量，并计算新增的滚动量
        val currentParentOffset = parentRecyclerView.computeVerticalScrollOffset()
        // lastScrollOffset is updated every frame, so only the change since the previous frame is
        // added. Example: the offset goes from 300 to 340 with dY 10, which draws at adjustedDY
        // 50.
        val parentDeltaOffset = currentParentOffset - lastScrollOffset
        lastScrollOffset = currentParentOffset  // 更新滚动偏移量

        // 计算拖拽时的Y轴偏移，并叠加大列表的滚动偏移
        val adjustedDY = dY + parentDeltaOffset

        // 拖拽时需要进行的操作
        if (isCurrentlyActive) {
            //当前可拖动的ViewHolder在window中的Y值
            val currentlyActiveY = getLocationYInWindow(viewHolder)
            // The dragged item's window position and height are compared with the outer holder's
            // bounds, which are read the same way just below.
            val currentlyActiveViewHeight = getViewHeight(viewHolder)

            //父容器的ViewHolder(用于记录父布局的位置，方便计算拖拽过程是否超出父布局)
            val nestedViewHolderY = getLocationYInWindow(parentHolder)
            // The dragged item's top must stay between the outer holder's top and its bottom minus
            // the item's height before any auto-scroll is considered.
            val nestedViewHolderHeight = getViewHeight(parentHolder)
            // 判断拖拽项是否超出父容器的上下边界
            if (currentlyActiveY in nestedViewHolderY..(nestedViewHolderY + nestedViewHolderHeight - currentlyActiveViewHeight)) {
                //向上滚动,currentlyActiveY<visibleHeight 意味着item拖过toolbar
                if ((nestedViewHolderY <= 0 || nestedViewHolderY < currentlyActiveY) && currentlyActiveY < visibleHeight &&
                    System.currentTimeMillis() - lastAutoScrollTime > 50L
                ) {
                    // 向上滚动，当 item 拖到 toolbar 区域时触发滚动
                    parentRecyclerView.smoothScrollBy(0, -currentlyActiveViewHeight * scrollSpeed)
                    // Auto-scrolls at most once every 50 ms, and each scroll moves one item height
                    // (scrollSpeed is 1). For example, an item 120 px tall scrolls the outer list
                    // by -120 px.
                    lastAutoScrollTime = System.currentTimeMillis()
                } 
                //向下滚动，currentlyActiveY + currentlyActiveViewHeight > screenHeight - navigationHeight 意味着item拖到了虚拟键栏上面的边界
                else if (currentlyActiveY + currentlyActiveViewHeight > screenHeight - navigationHeight &&
                    System.currentTimeMillis() - lastAutoScrollTime > 50L) {
                    // 向下滚动，当 item 拖到可视区域以下时触发滚动
                    parentRecyclerView.smoothScrollBy(0, currentlyActiveViewHeight * scrollSpeed)
                    // Downward scrolling triggers when the item's bottom passes screenHeight -
                    // navigationHeight, again throttled to once every 50 ms.
                    lastAutoScrollTime = System.currentTimeMillis()
                } else {
                    FileManagerLog.debugWithTag("EditItemTouchCallback", "There is no need to roll the parent recyclerview")
                }
            } else {
                //拖拽出列表
                FileManagerLog.debugWithTag("EditItemTouchCallback", "Drag out of the list")
            }
        }

        //正常调用父类方法
        super.onChildDraw(c, recyclerView, viewHolder, dX, adjustedDY, actionState, isCurrentlyActive)
    }

    companion object
}
