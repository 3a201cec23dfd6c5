/*
 * Starts a system drag-and-drop once an asynchronous drag scan reports its result. The caller
 * first passes the candidate item views to buildAnimationLayout, which dims the off-screen ones,
 * keeps the on-screen ones in a LiveData and hands them and the layout type to
 * DefaultDropListener. Then onDragScanFinished checks the activity and the status code, builds a
 * shadow from those kept views through DragUtils, fills it by status in applyShaderByStatus and
 * calls startDragAndDrop on the window's decor view. The activity and source view are held weakly,
 * so a scan that finishes after either is collected returns without dragging.
 */
package com.velvatra.common.dragselection

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.ViewUtils
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.dragdrop.DragScanResult
import com.oplus.dropdrag.dragdrop.DragScannerListener
import app.filelist.FileItem
import app.guide.ToastHelper
import java.lang.ref.WeakReference

/**
 * Open so subclasses can change how views are kept or how the shadow is filled; fileItem and
 * dragDrawable are used only by the status 7 and 8 branches of applyShaderByStatus.
 */
open class DefaultDragListener(
    activity: Activity,
    view: View,
    fileItem: FileItem?,
    dragDrawable: Drawable?,
    id: Int,
    event: MotionEvent?,
    type: SelectionTracker.LAYOUT_TYPE?
) :
    DragScannerListener {
    companion object {
        private const val TAG = "DefaultDragListener"
    }

    private val fileItem = fileItem
    private val dragDrawable = dragDrawable
    private val fragmentId = id
    private val touchEvent = event
    /**
     * Weak references let the view and activity be collected while the scan runs;
     * onDragScanFinished returns early when either is gone.
     */
    private val viewRef = WeakReference(view)
    private val layoutType = type
    private val activityRef = WeakReference(activity)
    private var animating = true

    /**
     * Until buildAnimationLayout sets it, onDragScanFinished creates no shadow builder.
     */
    private val visibleItems: MutableLiveData<ArrayList<View>> = MutableLiveData()

    fun getVisibleItems(): MutableLiveData<ArrayList<View>> = visibleItems

    /**
     * Returns this so the call can be chained; a null list changes nothing. Example: five views
     * with two on screen keeps the two and sets alpha 0.3 on the other three; with none on screen
     * all five are kept, each at alpha 0.3.
     */
    open fun buildAnimationLayout(list: ArrayList<View>?): DefaultDragListener {
        list?.let { views ->
            val fullViews: MutableList<View> = mutableListOf()
            views.forEach { view ->
                val isVisible = ViewUtils.isViewVisible(view)
                if (!isVisible) {
                    //不可见的View的alpha设为0.3
                    view.alpha = 0.3f
                }
                if (isVisible) {
                    fullViews.add(view)
                }
            }
            val visibleList = fullViews.toCollection(ArrayList())
            LogUtils.debugWithTag(TAG, "buildAnimationLayout visibleList:${visibleList.size}")
            if (visibleList.size > 0) {
                visibleItems.value = visibleList
            } else {
                visibleItems.value = list
            }

            visibleItems.value?.let {
                // Shares the chosen views with the drop side.
                DefaultDropListener.postListValue(it)
            }

            layoutType?.let { DefaultDropListener.setLayoutType(it) }
        }
        return this
    }

    private var shaderBuilder: DragSelectionShadowBuilder? = null
    open fun applyShaderByStatus(
        shaderBuilder: DragSelectionShadowBuilder,
        result: DragScanResult, context: Context
    ) {
        // Folder count defaults to 0 when any part of the extras chain is missing; the badge shows
        // files plus folders, so itemCount 3 and 2 folders gives 5.
        val folderCount =
            result.clipData?.description?.extras?.getInt("key_folder_path_size") ?: 0
        shaderBuilder.updateBadgeCount((result.itemCount ?: 0) + folderCount)

        // Status 5 builds thumbnails from the clip; 7 and 8 show the single item's cover, title
        // and detail, differing only in the flag passed to updateShadowDetail; any other code
        // keeps only the badge.
        when (result.statusCode) {
            5 -> {
                shaderBuilder.bindThumbnails(
                    context,
                    result.clipData,
                    fileItem,
                    result.statusCode,
                    dragDrawable
                )
            }

            8 -> {
                shaderBuilder.setCoverDrawable(dragDrawable)
                shaderBuilder.updateShadowTitle(fileItem)
                shaderBuilder.updateShadowDetail(context, fileItem, true)
            }

            7 -> {
                shaderBuilder.setCoverDrawable(dragDrawable)
                shaderBuilder.updateShadowTitle(fileItem)
                shaderBuilder.updateShadowDetail(
                    context,
                    fileItem,
                    false
                )
            }

            else -> {}
        }

    }

    /**
     * Each error path and the dying-activity path resets the drag state through DragUtils; the
     * returns for a null result, a collected activity or a collected view skip that reset.
     */
    override fun onDragScanFinished(result: DragScanResult?) {
        LogUtils.debugWithTag(TAG, "onDragScanFinished statusCode ${result?.statusCode}")
        result ?: return
        val activity: Activity = activityRef.get() ?: return
        if (activity.isDestroyed || activity.isFinishing) {
            DragUtils.resetDragState()
            LogUtils.debugWithTag(TAG, "onDragScanFinished activity INVALID")
            return
        }
        LogUtils.debugWithTag(TAG, "onDragScanFinished  state is ${result.statusCode}")
        // Codes 1, 3 and 4 end the drag with a message; any other code falls through to the normal
        // path.
        when (result.statusCode) {
            1 -> {
                ToastUtils.showRes(StringRes.string_drm_unable_to_send)
                DragUtils.resetDragState()
                return
            }

            3 -> {
                ToastHelper.show(activity, StringRes.toast_send_file_error)
                DragUtils.resetDragState()
                return
            }

            4 -> {
                // The value 99 is both the plural selector and the format argument.
                val msg: String = activity.getResources().getQuantityString(
                    StringResIds.drag_send_beyond_count,
                    99, 99
                )
                ToastUtils.show(msg)
                DragUtils.resetDragState()
                return
            }
        }
        val folderCount =
            result.clipData?.description?.extras?.getInt("key_folder_path_size") ?: 0
        LogUtils.debugWithTag(
            TAG,
            "folderCount $folderCount result.itemCount ${result.itemCount}"
        )
        val itemSize =
            folderCount + (result.itemCount ?: 0)
        // If there are no files and no folders, a toast is shown, the drag state is reset and no
        // drag starts.
        if (itemSize <= 0) {
            LogUtils.debugWithTag(TAG, "onDragScanFinished RESULT INVALID")
            ToastHelper.show(activity, StringRes.toast_send_file_error)
            DragUtils.resetDragState()
            return
        }
        val view = viewRef.get() ?: return

        // Stays null when buildAnimationLayout was never called with a list.
        shaderBuilder = visibleItems.value?.let {
            DragUtils.createDragShadowInfo(activity, result.statusCode, view, it)
        }

        DragUtils.setDragView(view)
        shaderBuilder?.let {
            applyShaderByStatus(it, result, activity)
        }
        // Fragment id 12 gives drag_from_fragment_12 and View.NO_ID gives drag_from_file_manager;
        // the label is kept in DragUtils and passed as the drag's local state.
        val label =
            if (fragmentId != View.NO_ID) "drag_from_fragment_$fragmentId" else "drag_from_file_manager"
        DragUtils.dragLabel = label
        shaderBuilder?.setShadowEnabled(false)
        shaderBuilder?.setupShadowViews(view, visibleItems.value)
        // The global flags let other apps receive the drag and read and write the clip's URIs.
        activity.window.decorView.startDragAndDrop(
            result.clipData,
            shaderBuilder, label, View.DRAG_FLAG_OPAQUE or View.DRAG_FLAG_GLOBAL or
                    View.DRAG_FLAG_GLOBAL_URI_READ or View.DRAG_FLAG_GLOBAL_URI_WRITE
        )
        // Reports the combined file and folder count.
        StatisticsUtils.statisticsMapEvent(
            activity,
            "drag_to_other_app",
            mapOf(
                "drag_to_other_app_count" to itemSize.toString() )
        )

    }
}
