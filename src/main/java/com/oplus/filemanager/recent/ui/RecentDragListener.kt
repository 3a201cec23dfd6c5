/*
 * Drag listener for recent items that passes a fixed type and the touch event to
 * DefaultDragListener and overrides two steps. While it builds the animation layout, it keeps only
 * the visible views, or the full list when none are visible, and publishes them and the layout
 * type through DefaultDropListener. When scan results arrive, it sets the badge to the item count
 * and, for status codes 6, 8 and 9, applies the cover drawable and the two shadow texts.
 */
package com.oplus.filemanager.recent.ui

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import com.velvatra.common.dragselection.DefaultDragListener
import com.velvatra.common.dragselection.DefaultDropListener
import com.velvatra.common.dragselection.DragSelectionShadowBuilder
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.dragdrop.DragScanResult

class RecentDragListener(
    activity: Activity,
    view: View,
    private val coverDrawable3: Drawable?,
    private val shadowTitleText1: String?,
    private val shadowDetailText2: String?,
    private val event: MotionEvent,
    private val layoutType3: SelectionTracker.LAYOUT_TYPE?
) : DefaultDragListener(activity, view, null, coverDrawable3, 1003, event, layoutType3) {

    override fun buildAnimationLayout(visibleList: ArrayList<View>?): DefaultDragListener {
        if (visibleList != null) {
            // Views are filtered with ViewUtils.isViewVisible into a new ArrayList, leaving the
            // caller's list unchanged.
            val viewItems = visibleList.filter { ViewUtils.isViewVisible(it) }.toCollection(ArrayList())
            FileManagerLog.debugWithTag("RecentDragListener", "buildAnimationLayout visibleList:" + viewItems.size)
            if (viewItems.size > 0) {
                getVisibleItems().value = viewItems
            } else {
                // With no visible view the unfiltered list is stored instead.
                getVisibleItems().value = visibleList
            }
            // The value is read back from the holder, so what gets posted is exactly what was
            // stored.
            val viewItems2 = getVisibleItems().value
            if (viewItems2 != null) {
                DefaultDropListener.postListValue(viewItems2)
            }
            val layoutType = layoutType3
            // A null layout type leaves DefaultDropListener's previous layout type in place.
            if (layoutType != null) {
                DefaultDropListener.setLayoutType(layoutType)
            }
        }
        // When visibleList is null nothing is published, and the listener still returns itself.
        return this
    }

    override fun applyShaderByStatus(shaderBuilder: DragSelectionShadowBuilder, result: DragScanResult, context: Context) {
        shaderBuilder.updateBadgeCount(result.itemCount)
        // Any other status code changes only the badge count, not the cover or texts.
        when (result.statusCode) {
            6 -> {
                shaderBuilder.setCoverDrawable(coverDrawable3)
                shaderBuilder.updateTitleFile(shadowTitleText1)
                shaderBuilder.updateDetailFile(shadowDetailText2)
            }
            8 -> {
                shaderBuilder.setCoverDrawable(coverDrawable3)
                shaderBuilder.updateTitleFile(shadowTitleText1)
                shaderBuilder.updateDetailFile(shadowDetailText2)
            }
            9 -> {
                shaderBuilder.setCoverDrawable(coverDrawable3)
                shaderBuilder.updateTitleFile(shadowTitleText1)
                shaderBuilder.updateDetailFile(shadowDetailText2)
            }
        }
    }
}
