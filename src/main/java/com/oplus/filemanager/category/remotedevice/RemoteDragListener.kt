/*
 * Starts a system drag-and-drop once an asynchronous drag scan reports its result.
 * buildAnimationLayout is meant to run first: it stores the views that animate with the drag and
 * hands them to DefaultDropListener. onDragScanFinished then either rejects the scan with a toast
 * and resets the drag state, or builds a shadow over those stored views, lets
 * configureShaderBuilder fill it in, and calls startDragAndDrop on the activity's decor view. The
 * activity and source view are held weakly, so the drag is dropped silently if either has been
 * collected.
 */
package com.oplus.filemanager.category.remotedevice

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.BaseBundle
import android.view.View
import androidx.lifecycle.MutableLiveData
import app.filelist.FileItem2
import app.guide.ToastHelper
import com.velvatra.common.StringResIds
import com.velvatra.common.StringRes
import com.velvatra.common.dragselection.DefaultDropListener
import com.velvatra.common.dragselection.DragSelectionShadowBuilder
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.ViewUtils
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.dragdrop.DragScanResult
import com.oplus.dropdrag.dragdrop.DragScannerListener
import java.lang.ref.WeakReference

open class RemoteDragListener(
    activity: Activity,
    view: View,
    private val visibleItems: FileItem2?,
    private val dragIcon: Drawable?,
    private val fragmentId: Int,
    val layoutType: SelectionTracker.LAYOUT_TYPE?,
) : DragScannerListener {
    /**
     * Filled by buildAnimationLayout; while it stays empty, onDragScanFinished builds no shadow.
     */
    protected var visibleItemsLive: MutableLiveData<ArrayList<View>> = MutableLiveData<ArrayList<View>>()

    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    private val viewRef: WeakReference<View> = WeakReference(view)

    private var enabled = true

    companion object {
        private const val TAG = "DefaultDragListener"
    }

    /**
     * Returns this so the call can be chained onto construction; a null list leaves the stored
     * views and layout type unchanged.
     */
    open fun buildAnimationLayout(visivleViews: ArrayList<View>?): RemoteDragListener {
        visivleViews?.let { views ->
            val visibleList = views.filterTo(ArrayList()) { ViewUtils.isViewVisible(it) }
            FileManagerLog.debugWithTag(TAG, "buildAnimationLayout visibleList:${visibleList.size}")
            // Falls back to the full list when no view is on screen, so the shadow still has views
            // to animate.
            if(visibleList.size > 0) {
                visibleItemsLive.value = visibleList
            } else {
                visibleItemsLive.value = visivleViews
            }

            visibleItemsLive.value?.let { DefaultDropListener.postListValue(it) }

            layoutType?.let { DefaultDropListener.setLayoutType(it) }
        }
        return this
    }


    override fun onDragScanFinished(result: DragScanResult?) {
        FileManagerLog.debugWithTag(TAG, "onDragScanFinished statusCode ${result?.statusCode}")
        // Order matters: each rejection path below returns after resetting the drag state, so no
        // later step runs for a failed scan.
        result ?: return

        val activity = activityRef.get() ?: return
        if(activity.isDestroyed || activity.isFinishing) {
            DragUtils.resetDragState()
            FileManagerLog.debugWithTag(TAG, "onDragScanFinished activity INVALID")
            return
        }
        if(result.statusCode == 1) {
            ToastUtils.showToast(StringRes.string_drm_unable_to_send)
            DragUtils.resetDragState()
            return
        }

        if(result.statusCode == 3) {
            ToastHelper.show(activity, StringRes.toast_send_file_error);
            DragUtils.resetDragState()
            return
        }

        if(result.statusCode == 4) {
            // The quantity and the format argument are both 99.
            val message = activity.resources.getQuantityString(StringResIds.drag_send_beyond_count,
                99, 99)
            ToastUtils.showToastText(message)
            DragUtils.resetDragState()
            return
        }

        val clipData = result.clipData
        val extras: BaseBundle? = clipData?.description?.extras
        extras?.putBoolean("isFromMac", true)
        // A missing key or missing extras count as 0 folders.
        val folderCount: Int = extras?.getInt("key_folder_path_size") ?: 0

        FileManagerLog.debugWithTag(TAG, "folderCount $folderCount result.itemCount ${result.itemCount}")
        // A null itemCount counts as 0, so 0 folders with a null count is rejected here.
        if ((folderCount + (result.itemCount ?: 0)) <= 0) {
            FileManagerLog.debugWithTag(TAG, "onDragScanFinished RESULT INVALID")
            ToastUtils.showToast(StringRes.not_support_drag_file)
            DragUtils.resetDragState()
            return
        }
        val view = viewRef.get() ?: return
        // The shadow stays null when buildAnimationLayout never stored views.
        val shadow = visibleItemsLive.value?.let { absViewList ->
            DragUtils.setDragView(view)
            DragUtils.createDragShadowInfo(
                activity,
                result.statusCode,
                view,
                absViewList
            )
        }

        shadow?.let { configureShaderBuilder(it, result, activity) }

        // For example, fragmentId 3 gives "drag_from_fragment_3"; -1 gives the generic label. The
        // same string is stored in DragUtils and passed as the drag's local state.
        val dragLabel =
            if (fragmentId != -1) "drag_from_fragment_$fragmentId" else "drag_from_file_manager"
        DragUtils.dragLabel = dragLabel

        shadow?.setShadowEnabled(false)
        shadow?.setupShadowViews(view, visibleItemsLive.value)
        val window = activity.window
        window.decorView.startDragAndDrop(
            result.clipData,
            shadow,
            dragLabel,
            4611
        )
    }

    /**
     * The badge count is derived as in onDragScanFinished: 2 folders plus an itemCount of 3 give
     * 5. Status codes other than 5, 7 and 8 only get the badge.
     */
    open fun configureShaderBuilder(
        shaderBuilder: DragSelectionShadowBuilder,
        result: DragScanResult,
        context: Context,
    ) {
        val clipData = result.clipData
        val extras: BaseBundle? = clipData?.description?.extras
        val folderCount = extras?.getInt("key_folder_path_size") ?: 0
        shaderBuilder.updateBadgeCount(folderCount + (result.itemCount ?: 0))
        when (result.statusCode) {
            5 -> {
                shaderBuilder.bindThumbnails(context, result.clipData, visibleItems, result.statusCode, dragIcon)
            }

            7 -> {
                shaderBuilder.run {
                    setCoverDrawable(dragIcon)
                    updateShadowTitle(visibleItems)
                    updateShadowDetail(context, visibleItems, false)
                }
            }

            // Same steps as status 7, except that true rather than false is passed to
            // updateShadowDetail.
            8 -> {
                shaderBuilder.run {
                    setCoverDrawable(dragIcon)
                    updateShadowTitle(visibleItems)
                    updateShadowDetail(context, visibleItems, true)
                }
            }
        }
    }


}
