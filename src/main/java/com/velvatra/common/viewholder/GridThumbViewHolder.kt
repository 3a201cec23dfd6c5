/*
 * Binds one file item to a grid cell made of a square thumbnail view and a duration label, and
 * tells whether a touch falls on that thumbnail. Callers size the thumbnail with setThumbSize,
 * then bindItemDetails pushes the item's states and thumbnail into the view and hands the label to
 * bindDuration. bindDuration may start a background load whose result is posted back to the main
 * thread. The held job is cancelled on every rebind, so a reused holder only shows the duration of
 * its current item.
 */
package com.velvatra.common.viewholder

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvatra.common.R
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.view.GridThumbView
import app.filelist.FileItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.fileinfo.DestPathHolder
import media.MediaItem
import fileinfo.VideoInfo

internal class GridThumbViewHolder(convertView: View) : BaseNormalViewHolder(convertView) {
    private val rootView: View = convertView
    private var thumbView: GridThumbView? = null
    private var durationText: TextView = convertView.findViewById(R.id.file_duration_tv)
    /**
     * Background duration load for the item currently bound; kept so the next bind can cancel it.
     */
    private var durationJob: Job? = null

    /** The thumbnail fills its cell of a grid of [spanCount] columns (the callers hand the span count). */
    fun setThumbSize(spanCount: Int) {
        // One width, computed from the spacing, the span count and the screen width, is used for
        // both sides, so the cell stays square.
        val thumbSize = ViewUtils.getGridItemWidth(null, rootView.resources.getDimensionPixelSize(R.dimen.weixin_grid_vertical_spacing),
            spanCount, 0, rootView.resources.displayMetrics.widthPixels)
        thumbView?.let { iconView ->
            val iconParams = iconView.layoutParams
            // A view without layout params gets new ones; otherwise the existing params are
            // changed in place.
            if (iconParams == null) {
                iconView.layoutParams = ViewGroup.LayoutParams(thumbSize, thumbSize)
            } else {
                iconParams.width = thumbSize
                iconParams.height = thumbSize
            }
        }
    }

    init {
        thumbView = convertView.findViewById(R.id.file_grid_item_icon)
    }

    private fun bindDuration(durationView: TextView, file: FileItem2) {
        // Cancelling here keeps a late result for an earlier item from overwriting the label of
        // the item bound now.
        durationJob?.cancel()
        durationJob = null
        var durationText: String? = null
        // The stored duration is divided by 1000 before formatting, so 95000 is formatted as 95.
        if (file is VideoInfo && file.fileType == 16 && file.videoDuration != null) {
            durationText = StorageUtils.formatDuration(file.videoDuration!! / 1000L)
        }
        // The label stays hidden when the duration is null or zero and is shown only for a
        // positive value.
        durationView.visibility = View.GONE
        val videoDuration = (file as? VideoInfo)?.videoDuration
        if (videoDuration != null && videoDuration > 0) {
            durationView.visibility = View.VISIBLE
            durationView.text = durationText
        }
        if (file is DestPathHolder) {
            // The duration is read off the main thread and shown once it is known
            durationJob = GlobalScope.launch(Dispatchers.IO) {
                // loadDuration runs on the IO dispatcher before duration is read.
                val duration = file.run { loadDuration(); duration }
                if (duration > 0) {
                    durationText = StorageUtils.formatDuration(duration / 1000L)
                    withContext(Dispatchers.Main) {
                        // Skips the update when a rebind cancelled the job while it was switching
                        // to the main thread.
                        if (isActive) {
                            durationView.visibility = View.VISIBLE
                            durationView.text = durationText
                        }
                    }
                }
            }
        }
    }

    override fun bindItemDetails(
        context: Context,
        position: Int?,
        data: FileItem2,
        isSelectMode: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        thumbView?.let { iconView ->
            iconView.setImgCShotState(data is MediaItem && data.duration > 0)
            bindDuration(durationText, data)
            iconView.setDrmState(data.fileType == 1610612736)
            if (data.fileType == 16 || data.fileType == 4) {
                iconView.setStrokeStyle(2)
            } else {
                iconView.setStrokeStyle(0)
            }
            // The old image is cleared first so a reused view does not show the previous item's
            // thumbnail.
            FileImageLoader.getInstance().clearImage(context, iconView)
            FileImageLoader.getInstance().loadThumbnail(data, iconView, viewMode = 1)
            // Passes null outside select mode; in select mode it reports whether position is in
            // the selection list.
            iconView.setCheckedState(if (isSelectMode) selectionArray.contains(position) else null)
            iconView.alpha = FileDisplayHelper.getAlphaForName(data.displayName, adapter.getAlphaMode())
            iconView.contentDescription = data.displayName
            iconView.setFileLabelFlag(data.hasLabel)
        }
    }

    override fun isInSelectHotspot(event: MotionEvent): Boolean {
        // getGlobalVisibleRect fills screen coordinates, which match rawX and rawY; with no thumb
        // view the rect stays empty and the check fails.
        val selectRect = Rect()
        thumbView?.getGlobalVisibleRect(selectRect)
        return selectRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    fun setThumbState(mSelect: Boolean, duration: Int = 7) {
        if (thumbView != null) {
            thumbView!!.updateThumbState(mSelect, duration)
        }
    }

    companion object {
        val layoutId: Int
            get() = R.layout.normal_scan_grid_item
    }
}
