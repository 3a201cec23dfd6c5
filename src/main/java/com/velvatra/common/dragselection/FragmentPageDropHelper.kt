/*
 * Drives a fragment page's response to drag events, with handleDragEvent dispatching on each
 * action. A DropTargetTracker tracks the hovered item and fragment drop tags, and its enter and
 * exit listeners highlight targets. On a drop, handleDrop sends the event to a folder or category
 * action and stores the outcome in isDropAllowed. handleDragEnd then uses that value to decide
 * whether to play a return animation through a SelectDragItemViewParent overlay added to the decor
 * view. The order of events matters: DRAG_STARTED resets isDropAllowed and raises dragEnterCount,
 * the first DRAG_LOCATION after it starts the lift animation, and DRAG_ENDED clears the shared
 * DragUtils state.
 */
package com.velvatra.common.dragselection

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.callback.ListActionCallback
import com.velvatra.common.dragselection.action.DropDispatchAction
import com.velvatra.common.dragselection.action.DropFolderAction
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.SelectDragItemViewParent
import com.velvatra.common.view.SelectItemLayout
import app.ui.theme.DarkModeUtils
import draghelper.DropTargetTracker
import drawable.ToolbarDropDrawable
import com.velvatra.common.ColorRes as LabelColorTokens

class FragmentPageDropHelper(val context: Context) {
    /**
     * Raised on each DRAG_STARTED and lowered by the next DRAG_LOCATION, which starts one lift
     * animation per start.
     */
    var dragEnterCount = 0
    /**
     * The overlay currently attached to the decor view, or null when none is attached. Only
     * removeAnimationParentLayout clears it.
     */
    private var animationParent: SelectDragItemViewParent? = null
    /**
     * Set by handleDragEnd whenever no overlay existed at drop time. While it is true, endDrag
     * does not exit selection mode; endDrag then clears it.
     */
    var isDragInProgress = false
    private val dropTargetTracker = DropTargetTracker()
    /**
     * Outcome of the latest drop handling. It is reset to true on DRAG_STARTED and is the default
     * return value of handleDragEvent.
     */
    var isDropAllowed = true

    /**
     * Starts at -1. updateCornerMarkState compares it with DragUtils.dragPosition to decide
     * whether to broadcast.
     */
    private var cornerMarkState = -1

    init {
        // Toolbar menu and back targets get a ToolbarDropDrawable background; every other target
        // is highlighted through highlightView.
        dropTargetTracker.setOnEnterListener { targetView, targetTag ->
            if (targetTag?.type == DropTag.Type.TOOLBAR_MENU
                || targetTag?.type == DropTag.Type.TOOLBAR_MENU_BACK
            ) {
                targetView?.let { view ->
                    setToolbarBackground(view, targetTag.type)
                }
            } else {
                highlightView(targetView, context)
            }
        }
        dropTargetTracker.setOnExitListener { oldView, _ -> unhighlightView(oldView, context) }
    }

    /**
     * In drag-shadow mode this re-enables the shadow, zeroes the badge and returns without an
     * overlay. Otherwise any existing overlay is replaced. With action 0, the new overlay restores
     * the shadow when it ends; with any other action, it restores the alpha and foreground of the
     * listed views. The overlay is kept only if the live-data view list is non-empty.
     */
    fun startDragAnimation(event: DragEvent, action: Int, activity: Activity) {
        if (UIConfigMonitor.isDragShadowMode()) {
            val dragShadowInfo = DragUtils.dragShadowInfo
            dragShadowInfo?.setShadowEnabled(true)
            activity.window.decorView.updateDragShadow(dragShadowInfo)
            DragUtils.dragPosition = 0
            DragUtils.updateBadge(0, activity.window.decorView)
            DefaultDropListener.setDragShadowEnabled(true)
            return
        }
        // Android gives localState only to the activity that started the drag, so drags from
        // elsewhere get no overlay.
        event.localState ?: return
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        // Removing the old overlay first keeps at most one overlay attached to the decor view.
        if (animationParent != null) {
            removeAnimationParentLayout(activity)
        }
        animationParent = if (action == 0) {
            SelectDragItemViewParent(context, event.x, event.y, object: SelectDragItemViewParent.DragEndListener {
                override fun onDragEnd() {
                    val dragShadowInfo = DragUtils.dragShadowInfo
                    dragShadowInfo?.setShadowEnabled(true)
                    activity.window.decorView.updateDragShadow(dragShadowInfo)
                    DragUtils.updateBadge(0, activity.window.decorView)
                    removeAnimationParentLayout(activity)
                    DefaultDropListener.setDragShadowEnabled(true)
                }
            }, DefaultDropListener.getDragItemStyle())
        } else {
            SelectDragItemViewParent(context, event.x, event.y, object: SelectDragItemViewParent.DragEndListener {
                override fun onDragEnd() {
                    DefaultDropListener.getListLiveData()?.value?.let { paths ->
                        val pathsList = paths as ArrayList<View>
                        for (view in pathsList) {
                            view.alpha = 1.0f
                            view.foreground = null
                            setCornerMarkState(-1)
                        }
                    }
                    removeAnimationParentLayout(activity)
                }

            }, DefaultDropListener.getDragItemStyle())
        }
        animationParent?.visibility = View.VISIBLE
        FrameLayout.LayoutParams(-1, -1).apply {
            gravity = Gravity.CENTER
        }
        (activity.window?.decorView as? ViewGroup)?.addView(animationParent)
        DefaultDropListener.getListLiveData()?.value?.let { paths ->
            val pathsList = paths as ArrayList<View>
            if (pathsList.isNotEmpty()) {
                animationParent?.updateViews(pathsList, action)
            } else {
                removeAnimationParentLayout(activity)
            }
        }
    }
    /**
     * Runs on DRAG_ENDED. It exits selection mode only when handleDragEnd did not mark a drag in
     * progress, then hands off to DragUtils and resets it.
     */
    fun endDrag(event: DragEvent, activity: Activity) {
        dropTargetTracker.resetHover()
        if (activity is ListActionCallback && !isDragInProgress) {
            activity.exitSelectionMode()
        }
        DefaultDropListener.setDragShadowEnabled(false)
        isDragInProgress = false
        DragUtils.onDragEnded(event, activity)
        DragUtils.reset()
    }

    /**
     * A non-prohibited item tag wins, and the drop goes to that item's label through
     * DropFolderAction. Otherwise the fragment tag's category handles it. With neither tag,
     * isDropAllowed keeps its previous value.
     */
    fun handleDrop(activity: Activity, event: DragEvent) {
        if (dropTargetTracker.getItemDropTag() != null && dropTargetTracker.getItemDropTag()?.isProhibited == false) {
            MacDragUtil.DragState.code = 2058
            isDropAllowed = DropFolderAction.handleDropFolderAction(
                activity, event,
                dropTargetTracker.getItemDropTag()?.label
            )
            unhighlightView(dropTargetTracker.getTargetView(), context)
        } else {
            dropTargetTracker.getFragmentDropTag()?.let { tag ->
                isDropAllowed = DropDispatchAction.handleDropAction(
                    activity, tag.categoryType, event,
                    false
                )
            }
        }
    }

    /**
     * Returns false for activities that are not a ListActionCallback. If an overlay exists, its
     * items are reset and the method returns true.
     */
    fun handleDragEnd(activity: Activity, dragEvent: DragEvent): Boolean {
        val listActionCallback = activity as? ListActionCallback
        if (listActionCallback != null) {
            listActionCallback.exitSelectionMode()

            // No drop animation is running yet: use the visible selected views
            if (animationParent == null) {
                val checkedViews = listActionCallback.getSelectedPaths()?.map {
                    it as View
                }?.filter {
                    ViewUtils.isViewVisible(it)
                }
                // This is set before the branch, so it is true after any drop that found no
                // overlay, even when no animation follows.
                isDragInProgress = true
                // A refused drop with 1 to 5 visible selected views plays the return animation and
                // returns true. For example, 3 views animate, while 6 views are just restored and
                // the method returns isDropAllowed.
                if (checkedViews != null && checkedViews.isNotEmpty() && checkedViews.size <= 5 && !isDropAllowed) {
                    DefaultDropListener.getListLiveData()?.value = ArrayList<View>(checkedViews)
                    startDragAnimation(dragEvent, 1, activity)
                } else {
                    // If the visible selection is null or empty, the views held in live data are
                    // restored instead.
                    checkedViews?.takeIf { it.isNotEmpty() }?.forEach {
                        it.alpha = 1.0f
                        it.foreground = null
                    } ?: DefaultDropListener.getListLiveData()?.value?.let { paths ->
                        val pathsList = paths as ArrayList<View>
                        pathsList.forEach {
                            it.alpha = 1.0f
                            it.foreground = null
                        }
                    }
                    return isDropAllowed
                }
            } else {
                isDragInProgress = false
                animationParent?.resetItems()
                return true
            }
            return true
        }
        return false
    }

    @Suppress("DEPRECATION")
    fun handleDragEvent(activity: Activity, v: View?, event: DragEvent?, enable: Boolean): Boolean {
        when (event?.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                (activity as? ListActionCallback)?.let { listActionCallback ->
                    DragUtils.apply {
                        dragStarted = true
                        dragTitle = listActionCallback.getCurrentPath()
                        // Takes the Android-data flag that FileDragDropScanner puts in the clip
                        // extras, and false when there are no extras.
                        dragFinished =
                            event.clipDescription?.extras?.getBoolean("key_has_android_data_file") ?: false
                    }
                    listActionCallback.exitSelectionMode()
                }
                isDropAllowed = true
                dragEnterCount++
                FileManagerLog.debugWithTag(
                    TAG,
                    "handleDragEvent ACTION_DRAG_STARTED"
                )
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                FileManagerLog.debugWithTag(
                    TAG,
                    "handleDragEvent ACTION_DRAG_ENTERED"
                )
                DragUtils.markDragInside()
                dropTargetTracker.resetHover()
            }

            // The first location event after a start consumes dragEnterCount and starts the
            // action-0 animation. After that, each move updates hover targets, moves the overlay
            // items and recomputes the corner mark.
            DragEvent.ACTION_DRAG_LOCATION -> {
                if (dragEnterCount > 0) {
                    dragEnterCount--
                    startDragAnimation(event, 0, activity)
                }
                dropTargetTracker.onDragLocation(v, v, event, activity, enable, false)
                animationParent?.moveItems(event.x, event.y)
                updateCornerMarkState(activity, event)
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                FileManagerLog.debugWithTag(
                    TAG,
                    "handleDragEvent ACTION_DRAG_EXITED"
                )
                // Leaving the view clears the highlight, the badge and the overlay animation. It
                // also clears the drop tags, so a later drop cannot use a stale target.
                unhighlightView(dropTargetTracker.getTargetView(), context)
                dropTargetTracker.resetHover()

                DragUtils.dragPosition = 0
                DragUtils.updateBadge(0, activity.window.decorView)
                DragUtils.markDragOutside()
                animationParent?.notifyDragEnd()
                dropTargetTracker.clearDropTags()
            }

            DragEvent.ACTION_DROP -> {
                val itemDropTag = dropTargetTracker.getItemDropTag()
                val fragmentDropTag = dropTargetTracker.getFragmentDropTag()
                FileManagerLog.debugWithTag(
                    TAG,
                    "handleDragEvent -> ACTION_DROP itemDropTag $itemDropTag fragmentDropTag $fragmentDropTag"
                )
                val type: DropTag.Type? = dropTargetTracker.getItemDropTag()?.type
                DragUtils.dragStarted = false
                // Marking the drop refused lets handleDragEnd choose the return animation.
                if (type == DropTag.Type.MAC_FRAGMENT_VIEW) {
                    FileManagerLog.debugWithTag(
                        TAG,
                        "$type -> cannot drop in mac"
                    )
                    isDropAllowed = false
                    handleDragEnd(activity, event)
                    return false
                }
                // handleDrop reads the drop tags, so it must run before they are cleared.
                // handleDragEnd then acts on the isDropAllowed value it set.
                handleDrop(activity, event)
                dropTargetTracker.clearDropTags()
                return handleDragEnd(activity, event)
            }

            DragEvent.ACTION_DRAG_ENDED ->  {
                FileManagerLog.debugWithTag(
                    TAG,
                    "handleDragEvent ACTION_DRAG_ENDED"
                )
                endDrag(event, activity)
            }
        }
        return isDropAllowed
    }

    /**
     * The overlay is removed and forgotten only when the decor view is a ViewGroup; otherwise the
     * reference is kept.
     */
    fun removeAnimationParentLayout(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "removeAnimationParentLayout")
        (activity.window?.decorView as? ViewGroup)?.let { viewGroup ->
            viewGroup.removeView(animationParent)
            animationParent = null
        }
    }

    /**
     * SelectItemLayout shows highlight through its pressed state, and other views get the hover
     * color as their background.
     */
    fun highlightView(view: View?, context: Context) {
        if (view is SelectItemLayout) {
            view.isPressed = true
        } else {
            view?.setBackgroundColor(
                context.resources.getColor(LabelColorTokens.coui_color_hover)
            )
        }
    }

    /**
     * Non-SelectItemLayout views are set to the card background color rather than restored to
     * their earlier background.
     */
    fun unhighlightView(view: View?, context: Context) {
        if (view is SelectItemLayout) {
            view.isPressed = false
        } else {
            view?.setBackgroundColor(
                context.resources.getColor(
                    LabelColorTokens.coui_color_background_with_card
                )
            )
        }
    }

    /**
     * Menu and back targets get their own drawable style, and any other type gets an unstyled
     * drawable. Force dark is turned off for the view in every case.
     */
    fun setToolbarBackground(view: View, type: DropTag.Type?) {
        val background = ToolbarDropDrawable(view.context)
        when (type) {
            DropTag.Type.TOOLBAR_MENU ->
                background.applyMenuStyle()
            DropTag.Type.TOOLBAR_MENU_BACK -> {
                background.applyBackStyle(
                    ToolbarDropDrawable.getBackStyle(view.context, 0)
                )
            }

            else -> {}
        }
        view.background = background
        DarkModeUtils.allowForceDark(view, false)
    }

    /**
     * With an item tag, toolbar menu, back and main tab targets give 0. ITEM_VIEW_NOTRESPONSE and
     * RECENT_TAB give 2. Other types ask DropDispatchAction using the target view's own tag
     * category, or 0 if there is none. Without an item tag, the fragment tag's category, or -1, is
     * used; with no tag at all the state is 2.
     */
    fun updateCornerMarkState(activity: Activity, event: DragEvent) {
        if (dropTargetTracker.getItemDropTag() != null) {
            val targetView: View? = dropTargetTracker.getTargetView()
            val itemDropTag = targetView?.tag as? DropTag
            if (dropTargetTracker.getItemDropTag()?.type == DropTag.Type.TOOLBAR_MENU) {
                cornerMarkState = 0
            } else if (dropTargetTracker.getItemDropTag()?.type == DropTag.Type.TOOLBAR_MENU_BACK) {
                cornerMarkState = 0
            } else if (dropTargetTracker.getItemDropTag()?.type == DropTag.Type.MAIN_TAB) {
                cornerMarkState = 0
            } else if (itemDropTag?.type != DropTag.Type.ITEM_VIEW_NOTRESPONSE
                && itemDropTag?.type != DropTag.Type.RECENT_TAB) {
                cornerMarkState = DropDispatchAction
                    .getCornerMarkStateCode(activity, itemDropTag?.categoryType ?: 0, event)
            } else {
                cornerMarkState = 2
            }
        } else if (dropTargetTracker.getFragmentDropTag() != null) {
            val fragmentDropTag = dropTargetTracker.getFragmentDropTag()
            FileManagerLog.debugWithTag(
                TAG,
                "fragmentDropTag is ${fragmentDropTag?.categoryType ?: -1}"
            )
            cornerMarkState = DropDispatchAction
                .getCornerMarkStateCode(activity,
                    fragmentDropTag?.categoryType ?: -1, event)
        } else {
            cornerMarkState = 2
        }
        FileManagerLog.debugWithTag(
            TAG,
            "updateCornerMarkState current：$cornerMarkState last:${DragUtils.dragPosition}"
        )
        // A broadcast is sent only on change. For example, moving between two toolbar items keeps
        // 0 and sends nothing.
        if (cornerMarkState != DragUtils.dragPosition) {
            DragUtils.dragPosition = cornerMarkState
            DragUtils.sendBadgeBroadcast(cornerMarkState, context)
        }
    }

    /**
     * The action-1 overlay calls this with -1 when it ends; the next updateCornerMarkState
     * overwrites the value.
     */
    fun setCornerMarkState(state: Int) {
        this.cornerMarkState = state
    }

    companion object {
        private const val TAG = "FragmentPageDropHelper"
    }
}
