/*
 * Drives the highlighting, overlay animation and drop dispatch for drag-and-drop over list items,
 * side-navigation entries and toolbar targets. Platform DragEvents enter through handleDragEvent.
 * On each location update, a DropTargetTracker resolves the target under the pointer and fires its
 * enter and exit listeners to style views, and dispatchDrop then computes a badge state. On
 * ACTION_DROP, dispatchDrop hands off to DropDispatchAction or DropFolderAction and records the
 * outcome in dropAllowed, which finishDragSelection reads to animate the items back or restore
 * them. The mutable fields are shared across calls and are only meaningful in the order the events
 * arrive.
 */
package dragdrop

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.callback.ListActionCallback
import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DefaultDropListener
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.DropTag
import com.velvatra.common.dragselection.DropTag.Type
import com.velvatra.common.dragselection.MacDragUtil
import com.velvatra.common.dragselection.action.DropDispatchAction
import com.velvatra.common.dragselection.action.DropFolderAction
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.SelectDragItemViewParent
import com.velvatra.common.view.SelectItemLayout
import com.velvatra.common.view.SmoothRoundedCornersConstraintLayout
import com.oplus.filemanager.parentchild.view.SideNavigationItemContainer
import com.oplus.filemanager.parentchild.view.SideNavigationStorageContainer
import drawable.ToolbarDropDrawable
import draghelper.DropTargetTracker
import app.helper.CategoryHelper
import app.ui.theme.DarkModeUtils
import com.velvatra.common.ColorRes as LabelColorTokens

/**
 * The drop handlers cast context to Activity, so those paths require an Activity context; a
 * non-Activity context also turns off target tracking in ACTION_DRAG_LOCATION.
 */
class ItemDragDropHelper(val context: Context) {
    companion object {
        private const val TAG = "ItemDragDropHelper"
    }

    /**
     * Hooks set by the owner. The default -1 matches only a tag whose categoryType is -1, and the
     * default false turns off dimming and leaves focus restoration on.
     */
    var activeIndexSupplier: () -> Int = { -1 }
    var multiSelectEnabledSupplier: () -> Boolean = { false }
    /**
     * Called on ACTION_DRAG_STARTED and from onDragEnded respectively.
     */
    var dragStartedListener: (DragEvent) -> Unit = {}
    var dragEndedListener: (DragEvent) -> Unit = {}

    private var lastDragEvent: DragEvent? = null
    /**
     * Incremented on each ACTION_DRAG_STARTED and decremented on the next location update, so the
     * overlay is built on the first move rather than at start.
     */
    private var dragEnterCount = 0
    /**
     * Overlay added to the window's decor view; null when none is shown, which finishDragSelection
     * uses to decide whether a return animation may start.
     */
    var animationParent: SelectDragItemViewParent? = null
    /**
     * True while a post-drop return animation started by finishDragSelection is running;
     * onDragEnded then skips its own exitSelectionMode call.
     */
    private var dropInProgress = false

    /**
     * Enter and exit are mirror images per tag type: ITEM_VIEW toggles highlight and focus,
     * ITEM_VIEW_FOLDER toggles hover colour, toolbar types swap the background; other types get no
     * visual change.
     */
    private val dropTagManager = DropTargetTracker().apply {
        setOnEnterListener { view, tag ->
            if (tag?.type == Type.ITEM_VIEW) {
                onItemDragEnter(view, tag.categoryType)
            }
            if (tag?.type == Type.ITEM_VIEW_FOLDER) {
                setHoverColor(view, context)
            }
            if (tag?.type == Type.TOOLBAR_MENU || tag?.type == Type.TOOLBAR_MENU_BACK) {
                view?.let { setToolbarBackground(it, tag.type) }
            }
        }
        setOnExitListener { view, tag ->
            if (tag?.type == Type.ITEM_VIEW) {
                onItemDragExit(view, tag.categoryType)
            }
            if (tag?.type == Type.ITEM_VIEW_FOLDER) {
                clearHoverColor(view, context)
            }
            if (tag?.type == Type.TOOLBAR_MENU || tag?.type == Type.TOOLBAR_MENU_BACK) {
                // Exit replaces the ToolbarDropDrawable set on enter with a solid card background
                // colour.
                resetBackgroundColor(view)
            }
        }
    }

    /**
     * If the hovered category is the active one, its focus state is cleared while hovered;
     * onItemDragExit may restore it.
     */
    private fun onItemDragEnter(view: View?, activeIndex: Int?) {
        applyDragHighlight(view, true, activeIndex)
        val activeIndexValue = activeIndexSupplier()
        if (activeIndex == activeIndexValue) {
            applyContainerState(view, false)
        }
    }

    /**
     * Focus is restored only for the active category and only when multi-select is off; with
     * multi-select on it stays cleared after the drag leaves.
     */
    private fun onItemDragExit(view: View?, activeIndex: Int?) {
        applyDragHighlight(view, false, activeIndex)
        val activeIndexValue = activeIndexSupplier()
        if (activeIndex == activeIndexValue && !multiSelectEnabledSupplier()) {
            applyContainerState(view, true)
        }
    }

    /**
     * Alpha is 0.26 only when un-highlighting with multi-select on and isSpecialItemIndex false,
     * e.g. exit with a null categoryType in multi-select dims to 0.26; entering always gives 1.0.
     */
    private fun applyDragHighlight(view: View?, highlight: Boolean, categoryType: Int?) {
        val alpha = if (!highlight && multiSelectEnabledSupplier() && !isSpecialItemIndex(categoryType)) {
            0.26f
        } else {
            1.0f
        }
        // Each safe cast touches only the matching view class; any other view receives just the
        // alpha.
        view?.alpha = alpha
        (view as? SideNavigationItemContainer)?.setHighlighted(highlight, true)
        (view as? SideNavigationStorageContainer)?.applyHighlight(highlight, true)
        (view as? COUICardListSelectedItemLayout)?.n(highlight, true)
        if (highlight) {
            (view as? SmoothRoundedCornersConstraintLayout)?.isHovered = true
        } else {
            (view as? SmoothRoundedCornersConstraintLayout)?.isHovered = false
        }
    }

    /**
     * Sets the focus state on side-navigation containers; other view types are left unchanged.
     */
    private fun applyContainerState(view: View?, enabled: Boolean) {
        (view as? SideNavigationItemContainer)?.setFocused(enabled, true)
        (view as? SideNavigationStorageContainer)?.applyFocusHighlight(enabled, true)
    }

    /**
     * A fresh drawable is built on every enter; any type other than the two toolbar types keeps
     * the drawable's default style.
     */
    private fun setToolbarBackground(view: View, type: Type?) {
        val drawable = ToolbarDropDrawable(view.context)
        when (type) {
            Type.TOOLBAR_MENU -> {
                drawable.applyMenuStyle()
            }
            Type.TOOLBAR_MENU_BACK -> {
                drawable.applyBackStyle(ToolbarDropDrawable.getBackStyle(view.context, 0))
            }
            else -> {}
        }
        view.background = drawable
        // Force-dark is turned off for this view so the drawable keeps its own colours.
        DarkModeUtils.allowForceDark(view, false)
    }

    private fun resetBackgroundColor(view: View?) {
        view?.setBackgroundColor(context.resources.getColor(LabelColorTokens.coui_color_background_with_card))
    }

    /**
     * Undoes the enter visuals of the tracker's current target using its still-stored tag, which
     * is why the exit branch calls it before clearDropTags.
     */
    fun refreshDropTarget() {
        if (dropTagManager.getItemDropTag()?.type == Type.ITEM_VIEW) {
            val view = dropTagManager.getTargetView()
            onItemDragExit(view, dropTagManager.getItemDropTag()?.categoryType)
        }
        if (dropTagManager.getItemDropTag()?.type == Type.ITEM_VIEW_FOLDER) {
            clearHoverColor(dropTagManager.getTargetView(), context)
        }
    }

    /**
     * In drag-shadow mode no overlay is used: the system shadow is re-enabled, the badge is reset
     * to 0, and the method returns. Otherwise a null localState, which the platform gives to views
     * outside the activity that started the drag, aborts it. Any existing overlay is replaced.
     * Type 0 comes from the first location update; type 1 comes from finishDragSelection after a
     * drop.
     */
    fun showDragParentView(dragEvent: DragEvent, type: Int, activity: Activity) {
        if (UIConfigMonitor.isDragShadowMode()) {
            val shadowBuilder = DragUtils.dragShadowInfo
            shadowBuilder?.setShadowEnabled(true)
            activity.window.decorView.updateDragShadow(shadowBuilder)
            DragUtils.dragPosition = 0
            DragUtils.updateBadge(0, activity.window.decorView)
            DefaultDropListener.setDragShadowEnabled(true)
            return
        }
        if (dragEvent.localState == null) return
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        if (animationParent != null) {
            removeAnimationParentLayout(activity)
        }
        // When the type-0 overlay's animation ends, it hands back to the system shadow, zeroes the
        // badge and detaches itself.
        animationParent = if (type == 0) {
            SelectDragItemViewParent(
                context,
                dragEvent.x,
                dragEvent.y,
                object : SelectDragItemViewParent.DragEndListener {
                    override fun onDragEnd() {
                        val shadowBuilder = DragUtils.dragShadowInfo
                        shadowBuilder?.setShadowEnabled(true)
                        activity.window.decorView.updateDragShadow(shadowBuilder)
                        DragUtils.dragPosition = 0
                        DragUtils.updateBadge(0, activity.window.decorView)
                        animationParent?.let {
                            it.visibility = View.GONE
                            (activity.window?.decorView as? ViewGroup)?.removeView(it)
                            animationParent = null
                        }
                        removeAnimationParentLayout(activity)
                        DefaultDropListener.setDragShadowEnabled(true)
                    }
                },
                DefaultDropListener.getDragItemStyle()
            )
        } else {
            // When the type-1 overlay's animation ends, the listed views get full alpha and no
            // foreground, and the overlay is removed.
            SelectDragItemViewParent(
                context,
                dragEvent.x,
                dragEvent.y,
                object : SelectDragItemViewParent.DragEndListener {
                    override fun onDragEnd() {
                        val list = DefaultDropListener.getListLiveData()?.value as ArrayList<View>?
                        list?.let {
                            for (view in it) {
                                view.alpha = 1.0f
                                // Puts the badge state back to its initial -1.
                                cornerMarkState = -1
                                view.foreground = null
                            }
                        }
                        removeAnimationParentLayout(activity)
                    }
                },
                DefaultDropListener.getDragItemStyle()
            )
        }
        animationParent?.visibility = View.VISIBLE
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        }
        (activity.window?.decorView as? ViewGroup)?.addView(animationParent)
        (DefaultDropListener.getListLiveData()?.value as ArrayList<View>?)?.let {
            if (it.isNotEmpty()) {
                animationParent?.updateViews(it, type)
            } else {
                removeAnimationParentLayout(activity)
            }
        }
    }

    /**
     * Null gives false; otherwise true when either CategoryHelper range check accepts the index.
     */
    private fun isSpecialItemIndex(index: Int?): Boolean {
        val categoryIndex = index ?: return false
        return CategoryHelper.isTypeInRangeFourMillion(categoryIndex) || CategoryHelper.isTypeAboveFiveMillion(categoryIndex)
    }

    /**
     * Order: clear hover, notify the owner, exit selection unless a return animation is running,
     * then clear the flag. Because the flag is reset every time, the skip applies only to the drag
     * that just ended.
     */
    fun onDragEnded(event: DragEvent, activity: Activity) {
        dropTagManager.resetHover()
        dragEndedListener(event)
        if (activity is ListActionCallback) {
            if (!dropInProgress) {
                activity.exitSelectionMode()
                dropInProgress = false
            }
        }
        DefaultDropListener.setDragShadowEnabled(false)
        dropInProgress = false
        DragUtils.onDragEnded(event, activity)
        DragUtils.reset()
    }

    /**
     * Returns false for non-ListActionCallback activities. With no overlay, a refused drop of 1 to
     * 5 visible selected views starts a type-1 return animation and returns true. For example, 3
     * views animate back, while 7 views are restored in place and dropAllowed (false) is returned.
     * If an overlay exists, its items are reset and the method returns true.
     */
    fun finishDragSelection(activity: Activity, event: DragEvent): Boolean {
        if (activity !is ListActionCallback) return false
        activity.exitSelectionMode()
        if (animationParent == null) {
            val selectedPaths = activity.getSelectedPaths()
            val selectedViews = selectedPaths?.map { it as View }?.filter { ViewUtils.isViewVisible(it) }?.toCollection(ArrayList())
            // Each selected entry is cast to View, and only visible ones count towards the limit
            // of 5.
            if (selectedViews != null && selectedViews.isNotEmpty() && selectedViews.size <= 5 && dropAllowed.not()) {
                dropInProgress = true
                DefaultDropListener.getListLiveData()?.value = selectedViews
                showDragParentView(event, 1, activity)
                return true
            }
            // Restores the selected views if any are visible; otherwise it restores whatever list
            // the live data holds.
            if (selectedViews != null && selectedViews.isNotEmpty()) {
                selectedViews.forEach {
                    it.alpha = 1.0f
                    it.foreground = null
                }
            } else {
                (DefaultDropListener.getListLiveData()?.value as ArrayList<View>?)?.let { list ->
                    list.forEach {
                        it.alpha = 1.0f
                        it.foreground = null
                    }
                }
            }
            return dropAllowed
        } else {
            dropInProgress = false
            animationParent?.resetItems()
            return true
        }
    }

    /**
     * Reset to true at every ACTION_DROP. After that, only the refusal paths or the results of the
     * drop actions lower it, and finishDragSelection reads it.
     */
    private var dropAllowed = true

    /**
     * A null event returns true. The return value is false only for a drop onto MAC_FRAGMENT_VIEW
     * or when finishDragSelection returns false; every other action returns true.
     */
    fun handleDragEvent(
        itemView: View?,
        categoryView: View?,
        dragEvent: DragEvent?,
        activity: Activity,
        isDrop: Boolean
    ): Boolean {
        if (dragEvent == null) return true
        when (dragEvent.action) {
            DragEvent.ACTION_DRAG_ENTERED -> {
                FileManagerLog.debugWithTag(TAG, "handleDragEvent ACTION_DRAG_ENTERED")
                DragUtils.markDragInside()
                dropTagManager.resetHover()
            }
            // Leaving the window undoes target visuals, zeroes the badge, lets the overlay finish
            // and forgets the tracked targets, in that order.
            DragEvent.ACTION_DRAG_EXITED -> {
                FileManagerLog.debugWithTag(TAG, "handleDragEvent ACTION_DRAG_EXITED")
                dropTagManager.resetHover()
                refreshDropTarget()
                DragUtils.dragPosition = 0
                DragUtils.updateBadge(0, activity.window.decorView)
                DragUtils.markDragOutside()
                animationParent?.notifyDragEnd()
                dropTagManager.clearDropTags()
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                FileManagerLog.debugWithTag(TAG, "handleDragEvent ACTION_DRAG_ENDED")
                onDragEnded(dragEvent, activity)
            }
            // For list activities, records the drag title and a flag from the clip extras (false
            // when absent), and leaves selection mode.
            DragEvent.ACTION_DRAG_STARTED -> {
                FileManagerLog.debugWithTag(TAG, "handleDragEvent ACTION_DRAG_STARTED")
                if (activity is ListActionCallback) {
                    DragUtils.dragStarted = true
                    DragUtils.dragTitle = activity.getCurrentPath()
                    DragUtils.dragFinished =
                        dragEvent.clipDescription?.extras?.getBoolean("key_has_android_data_file") ?: false
                    activity.exitSelectionMode()
                }
                dragEnterCount++
                lastDragEvent = dragEvent
                dragStartedListener(dragEvent)
            }
            DragEvent.ACTION_DROP -> {
                FileManagerLog.debugWithTag(TAG, "handleDragEvent ACTION_DROP itemDropTag ${dropTagManager.getItemDropTag()} fragmentDropTag ${dropTagManager.getFragmentDropTag()}")
                DragUtils.dragStarted = false
                dropAllowed = true
                // A MAC_FRAGMENT_VIEW category is refused before any dispatch. dropAllowed is
                // false, so finishDragSelection may animate the items back, and its result is
                // ignored.
                val tag = categoryView?.tag as? DropTag
                if (tag?.type == Type.MAC_FRAGMENT_VIEW) {
                    FileManagerLog.debugWithTag(TAG, "$tag -> cannot drop in mac")
                    dropAllowed = false
                    finishDragSelection(activity, dragEvent)
                    return false
                }
                dispatchDrop(dragEvent, categoryView, true)
                return finishDragSelection(activity, dragEvent)
            }
            // The first location update after a start builds the overlay. Each update moves it,
            // and with an Activity context the tracker resolves the target before dispatchDrop
            // computes the badge for that target.
            DragEvent.ACTION_DRAG_LOCATION -> {
                if (dragEnterCount > 0) {
                    dragEnterCount--
                    showDragParentView(dragEvent, 0, activity)
                }
                animationParent?.moveItems(dragEvent.x, dragEvent.y)
                if (context is Activity) {
                    dropTagManager.onDragLocation(itemView, categoryView, dragEvent, context, isDrop, true)
                    dispatchDrop(dragEvent, categoryView, false)
                }
            }
        }
        return true
    }

    /**
     * Priority is item tag, then fragment tag, then none. With no target, a drop shows a toast,
     * refuses, and asks a BaseVMActivity context to refresh after 1 s, while hovering sets badge
     * 2. When hovering, a broadcast is sent only on change: dragPosition 0 with state 2 stores 2
     * and broadcasts, and the next update with 2 sends nothing.
     */
    private fun dispatchDrop(dragEvent: DragEvent, categoryView: View?, isDrop: Boolean) {
        when {
            dropTagManager.getItemDropTag() != null -> {
                handleItemDrop(dragEvent, isDrop)
            }
            dropTagManager.getFragmentDropTag() != null -> {
                handleFragmentDrop(dragEvent, isDrop)
            }
            isDrop -> {
                ToastUtils.show(StringRes.drag_not_support_position)
                dropAllowed = false
                categoryView?.postDelayed({
                    val act = context as? BaseVMActivity
                    act?.onRefreshData()
                }, 1000L)
                FileManagerLog.debugWithTag(TAG, "dropActionOperateFile dropActionOperateFile else")
            }
            else -> {
                cornerMarkState = 2
            }
        }
        if (isDrop) {
            dropTagManager.clearDropTags()
        } else {
            val current = cornerMarkState
            val lastState = DragUtils.dragPosition
            FileManagerLog.debugWithTag(
                TAG,
                "updateCornerMarkState current:$current last:$lastState"
            )
            if (DragUtils.dragPosition != cornerMarkState) {
                DragUtils.dragPosition = cornerMarkState
                DragUtils.sendBadgeBroadcast(cornerMarkState, context)
            }
        }
    }

    /**
     * With no fragment tag, categoryType falls back to -1. A drop sets dropAllowed from the
     * dispatch action, and hovering sets the badge code.
     */
    fun handleFragmentDrop(dragEvent: DragEvent, isDrop: Boolean) {
        val categoryType = dropTagManager.getFragmentDropTag()?.categoryType ?: -1
        if (isDrop) {
            dropAllowed = DropDispatchAction.handleDropAction(context as Activity, categoryType, dragEvent, false)
        } else {
            cornerMarkState = DropDispatchAction.getCornerMarkStateCode(context as Activity, categoryType, dragEvent)
        }
    }

    /**
     * Hovering sets a badge per tag type: 0 for tabs and toolbar, 2 for recent or not-responding
     * items and prohibited items, and a computed code otherwise. On a drop, main tab, toolbar,
     * recent, not-responding and unknown types do nothing, so dropAllowed stays true.
     */
    fun handleItemDrop(dragEvent: DragEvent, isDrop: Boolean) {
        val tag = dropTagManager.getItemDropTag()
        val categoryType = tag?.categoryType ?: -1
        when (tag?.type) {
            Type.MAIN_TAB,
            Type.TOOLBAR_MENU,
            Type.TOOLBAR_MENU_BACK -> {
                if (!isDrop) {
                    cornerMarkState = 0
                }
            }
            Type.RECENT_TAB,
            Type.ITEM_VIEW_NOTRESPONSE -> {
                if (!isDrop) {
                    cornerMarkState = 2
                }
            }
            Type.ITEM_VIEW -> {
                // A null isProhibited fails this check, so the drop is not performed and only the
                // badge code is set.
                if (isDrop && dropTagManager.getItemDropTag()?.isProhibited?.not() == true) {
                    dropAllowed = DropDispatchAction.handleDropAction(context as Activity, categoryType, dragEvent, true)
                    onItemDragExit(dropTagManager.getTargetView(), categoryType)
                } else {
                    cornerMarkState = DropDispatchAction.getCornerMarkStateCode(context as Activity, categoryType, dragEvent)
                }
            }
            // Same flow as ITEM_VIEW, but a drop goes to the folder action with the tag's label
            // and clears the hover colour instead of the highlight.
            Type.ITEM_VIEW_FOLDER -> {
                if (isDrop && dropTagManager.getItemDropTag()?.isProhibited?.not() == true) {
                    MacDragUtil.DragState.code = 2058
                    dropAllowed = DropFolderAction.handleDropFolderAction(context as Activity, dragEvent, tag?.label)
                    clearHoverColor(dropTagManager.getTargetView(), context)
                } else {
                    cornerMarkState = DropDispatchAction.getCornerMarkStateCode(context as Activity, categoryType, dragEvent)
                }
            }
            Type.ITEM_VIEW_PROHIBIT -> {
                if (isDrop) {
                    ToastUtils.show(StringRes.drag_not_support_position)
                    dropAllowed = false
                } else {
                    cornerMarkState = 2
                }
            }
            else -> {
                if (!isDrop) {
                    cornerMarkState = DropDispatchAction.getCornerMarkStateCode(context as Activity, categoryType, dragEvent)
                }
            }
        }
    }

    /**
     * The field is nulled only when the decor view is a ViewGroup; otherwise animationParent stays
     * set.
     */
    fun removeAnimationParentLayout(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "removeAnimationParentLayout")
        (activity.window?.decorView as? ViewGroup)?.let {
            it.removeView(animationParent)
            animationParent = null
        }
    }

    /**
     * Badge state, -1 until set. The handlers write 0, 2 or the getDropState result, and
     * dispatchDrop compares it with DragUtils.dragPosition.
     */
    private var cornerMarkState = -1

    /**
     * SelectItemLayout shows hover through its pressed state, and other views get a hover
     * background colour; clearHoverColor reverses either one.
     */
    private fun setHoverColor(view: View?, context: Context) {
        if (view is SelectItemLayout) {
            view.isPressed = true
        } else {
            view?.setBackgroundColor(context.resources.getColor(LabelColorTokens.coui_color_hover))
        }
    }

    private fun clearHoverColor(view: View?, context: Context) {
        if (view is SelectItemLayout) {
            view.isPressed = false
        } else {
            view?.setBackgroundColor(context.resources.getColor(LabelColorTokens.coui_color_background_with_card))
        }
    }
}
