/*
 * Routes a drag-and-drop event over a category target to the handler for that category type.
 * getCornerMarkStateCode computes an integer state while hovering, and handleDropAction performs
 * the drop and returns whether the drop item was taken. Both first derive a drag tag, set
 * DragState.code to the target category, request drop permissions when there is no tag, and reject
 * a drop onto the page the drag started from. Most category types are forwarded to a per-target
 * action object, with false as the last argument during the state lookup and the caller's
 * dropSideItem during the drop. Drags from a Mac are refused on categories 901, 1001 and 4000000.
 */
package com.velvatra.common.dragselection.action

import android.app.Activity
import android.view.DragEvent
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.MacDragUtil.DragState
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.ToastUtils
import app.callback.ListActionCallback
import dragdata.DragDataUtils
import app.helper.CategoryHelper

object DropDispatchAction {
    /**
     * Fixed targets: the state lookup returns 2 only when the drag's own category differs from the
     * target, and a drop on them only shows a not-supported toast.
     */
    private val categoryTypes = arrayOf(1, 4, 2, 3, 16, 32)

    private const val TAG = "DropDispatchAction"

    /**
     * dispatch to corner mark state
     */
    fun getCornerMarkStateCode(
        activity: Activity,
        categoryType: Int,
        dropEvent: DragEvent?
    ): Int {
        // The event's local state is used when it is a String; otherwise the tag falls back to
        // DragUtils.dragLabel, which may be null.
        val dragTag = (dropEvent?.localState as? String) ?: DragUtils.dragLabel
        LogUtils.debugWithTag(TAG, "getCornerMarkStateCode dragTag:$dragTag target:$categoryType")
        // With no event there is nothing to evaluate, so the state is 0; otherwise DragState.code
        // is set to the target category before the checks below run.
        if (dropEvent != null) {
            DragState.code = categoryType
            requestDragPermissions(activity, dragTag, dropEvent)
        } else {
            return 0
        }
        // A drag whose tag names the same category as the target gives 0, e.g. tag
        // "drag_from_fragment_1003" over category 1003 when the current path also matches.
        if (isSamePage(activity, categoryType, dragTag)) {
            LogUtils.debugWithTag(TAG, "getCornerMarkStateCode same page")
            return 0
        }

        // Checked before the when below, so these three categories return 2 for Mac drags instead
        // of reaching their handlers, in line with isDropBlocked in handleDropAction.
        if (DragState.isDraggingFromMac()) {
            when (categoryType) {
                901,
                1001,
                4000000 -> {
                    return 2
                }
            }
        }

        return when {
            categoryTypes.contains(categoryType)
                    || categoryType == 2052
                    || categoryType == 2053
                    || categoryType == 1017
                    || categoryType == 1016
            -> {
                // For example, a drag whose category is 4 gives 0 over target 4 and 2 over target
                // 2.
                if (DragDataUtils.getDragCategory(dragTag) != categoryType) {
                    2
                } else {
                    0
                }
            }

            categoryType == 13 -> {
                2
            }

            categoryType == 1003 -> {
                DropRecentAction.getDropStatus(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            categoryType == 1006
                    || categoryType == 1007
                    || categoryType == 1009
            -> {
                DropStorageAction.resolveDropType(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            categoryType == 901 -> {
                DropCloudDiskAction.getDropOperation(
                    dropEvent, dragTag, categoryType, activity, false
                )
            }

            categoryType == 2054 -> {
                DropDfsAction.resolveDropMode(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            categoryType == 1013 -> {
                DropPrivacySafeAction.getCornerMarkStateCode(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            categoryType == 1001 -> {
                DropRecycleBinAction.resolveDropAction(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            // These range checks come after the exact matches above, so any type matched earlier
            // is never passed to these handlers.
            CategoryHelper.isTypeInRangeThreeMillion(categoryType)
                    || categoryType == 3000000
                    -> {
                DropSourceAction.getDropOperation(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            CategoryHelper.isTypeInRangeFourMillion(categoryType)
                    || categoryType == 4000000
                    -> {
                DropShortFolderAction.getCornerMarkStateCode(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            CategoryHelper.isTypeAboveFiveMillion(categoryType)
                    || categoryType == 5000000
                    -> {
                DropLabelAction.resolveDropType(
                    dropEvent,
                    dragTag,
                    categoryType,
                    activity,
                    false
                )
            }

            else -> {
                // Any category not covered above gets 2.
                2
            }
        }
    }

    /**
     * 统一处理拖拽结果
     */
    fun handleDropAction(
        activity: Activity,
        categoryType: Int,
        dropEvent: DragEvent?,
        dropSideItem: Boolean
    ): Boolean {
        // Same tag derivation and guards as getCornerMarkStateCode, but each rejection returns
        // false instead of 0.
        val dragTag = (dropEvent?.localState as? String) ?: DragUtils.dragLabel
        LogUtils.debugWithTag(
            TAG,
            "handleDropAction -> categoryType $categoryType, dropSideItem $dropSideItem , dragTag: $dragTag"
        )
        if (dropEvent != null) {
            DragState.code = categoryType
            requestDragPermissions(activity, dragTag, dropEvent)
        } else {
            return false
        }
        if (isSamePage(activity, categoryType, dragTag)) {
            LogUtils.debugWithTag(TAG, "getCornerMarkStateCode same page")
            return false
        }
        // Only the drop path checks the Mac block and shows a toast; the state lookup returns 2
        // for those categories instead.
        if (isDropBlocked(categoryType)) {
            return false
        }
        // The else branch gives false for the range-based categories, and the three checks after
        // this when then overwrite that with their handler's result.
        var isDropItemUI = when {
            categoryTypes.contains(categoryType)
                    || categoryType == 2052
                    || categoryType == 2053
                    || categoryType == 1017
                    || categoryType == 13
                    || categoryType == 1016
            -> {
                // These fixed targets never accept a drop: the user gets a toast and false is
                // returned.
                ToastUtils.showToast(StringRes.drag_not_support_position)
                false
            }

            categoryType == 1003 -> {
                DropRecentAction.handleDropAction(
                    dropEvent, dragTag, categoryType, activity, dropSideItem
                )
            }

            categoryType == 901 -> {
                DropCloudDiskAction.handleDrop(
                    dropEvent, dragTag, categoryType, activity, dropSideItem
                )
            }

            categoryType == 2054 -> {
                DropDfsAction.handleDropAction(
                    dropEvent, dragTag, categoryType, activity, dropSideItem
                )
            }

            categoryType == 1013 -> {
                DropPrivacySafeAction.handleDropAction(
                    dropEvent, dragTag, categoryType, activity, dropSideItem
                )
            }

            categoryType == 1006
                    || categoryType == 1007
                    || categoryType == 1009
            -> {
                DropStorageAction.handleDrop(
                    dropEvent, dragTag, categoryType, activity, dropSideItem
                )
            }

            categoryType == 1001 -> {
                DropRecycleBinAction.handleDropAction(
                    dropEvent, dragTag, categoryType, activity, dropSideItem
                )
            }

            else -> {
                false
            }
        }

        // 来源目标处理
        if (CategoryHelper.isTypeInRangeThreeMillion(categoryType) || categoryType == 3000000
        ) {
            // The three range checks are separate ifs, each overwriting the result, so a type
            // matching more than one would keep the result of the last matching handler.
            isDropItemUI = DropSourceAction.handleDropAction(
                dropEvent, dragTag, categoryType, activity, dropSideItem
            )
        }
        // 快捷文件夹目标处理
        if (CategoryHelper.isTypeInRangeFourMillion(categoryType)
            || categoryType == 4000000
        ) {
            isDropItemUI = DropShortFolderAction.handleDropAction(
                dropEvent, dragTag, categoryType, activity, dropSideItem
            )
        }
        // 标签目标处理
        if (CategoryHelper.isTypeAboveFiveMillion(categoryType)
            || categoryType == 5000000
        ) {
            isDropItemUI =
                DropLabelAction.handleDrop(dropEvent, dragTag, categoryType, activity, dropSideItem)
        }
        // Statistics are recorded after the handler runs; any failure is logged and swallowed so
        // it cannot change the returned result, and a null tag is reported as an empty string.
        try {
            OptimizeStatisticsUtil.dragFilesResult(
                activity, dropEvent, dragTag ?: "", categoryType.toString(), dropSideItem.toString()
            )
        } catch (error: Throwable) {
            LogUtils.errorWithTag(TAG, "dragFilesResult ${error.message}")
        }
        return isDropItemUI
    }

    private fun isSamePage(
        activity: Activity,
        categoryType: Int,
        dragTag: String?
    ): Boolean {
        // Only an activity implementing ListActionCallback can match; its current path must be
        // null or equal to DragUtils.dragTitle, and the tag must be exactly "drag_from_fragment_"
        // followed by the category number.
        if (activity is ListActionCallback) {
            val currentPath = activity.currentPath
            return (currentPath == null || currentPath == DragUtils.dragTitle)
                    && "drag_from_fragment_$categoryType" == dragTag
        }
        return false
    }

    private fun requestDragPermissions(
        activity: Activity,
        dragTag: String?,
        dropEvent: DragEvent
    ) {
        try {
            // A null tag means neither a String local state nor a stored drag label was found, and
            // only then are permissions requested for this event; any exception is logged and
            // ignored so the drop goes on.
            if (dragTag == null) {
                activity.requestDragAndDropPermissions(dropEvent)
            }
        } catch (error: Throwable) {
            LogUtils.errorWithTag(TAG, "handleDragDrop $error")
        }
    }

    private fun isDropBlocked(
        categoryType: Int
    ): Boolean {
        DragState.code = categoryType
        // The also applies only to the parenthesised category test, and && skips it when the drag
        // is not from a Mac, so the toast appears only when the drop is actually blocked.
        return DragState.isDraggingFromMac() && (categoryType == 901
                || categoryType == 1001
                || categoryType == 4000000)
                .also { if (it) ToastUtils.showToast(StringRes.drag_not_support_position) }
    }
}
