/*
 * Binds one remote-device file entry to a grid cell: thumbnail, title, detail line, duration
 * label, icon overlay and selection checkbox. bindItem is the entry point. It tags the title and
 * detail views with the path, then calls bindTitle and bindThumbnail, sets the checkbox state, and
 * finishes with updateAlpha, bindDuration and bindApkIcon. bindThumbnail picks scale and margin
 * through applyThumbScale, and for type 64 it loads the icon asynchronously through loadThumbnail.
 * Holders are recycled, so each bind resets the stroke, margin, padding, background and visibility
 * that an earlier bind may have changed.
 */
package app.browser.holder

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvatra.common.DimenRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.ViewUtils2
import com.velvatra.common.utils.hasIllegalFileNameChar
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.MiddleMultilineTextView
import com.oplus.filemanager.category.remotedevice.RemoteDeviceDimenIds
import com.oplus.filemanager.category.remotedevice.RemoteDeviceLayoutIds
import app.filelist.FileItem2
import app.filelist.RemoteFileBean

/**
 * File grid view holder for remote device file manager.
 * 远程设备文件管理器的网格项 ViewHolder。
 */
class FileGridHolder(convertView: View) : BaseRemoteFileViewHolder(convertView) {
    /**
     * Layout that the adapter inflates for this holder; the view ids looked up below must exist in
     * it.
     */
    companion object {
        fun getLayoutId() = RemoteDeviceLayoutIds.remote_grid_item
    }

    private val thumbView: FileThumbView = convertView.findViewById(ViewIdResIds.file_grid_item_icon)
    private val titleView: MiddleMultilineTextView = convertView.findViewById(ViewIdResIds.title_tv)
    private val detailView: TextView = convertView.findViewById(ViewIdResIds.detail_tv)
    private val gridLayout: RelativeLayout = convertView.findViewById(ViewIdResIds.file_grid_item_layout)
    private var durationView: TextView = convertView.findViewById(ViewIdResIds.file_duration_tv)
    private var apkIconView: ImageView = convertView.findViewById(ViewIdResIds.apk_icon)

    /**
     * These pixel sizes are resolved once per holder from the application context, not from the
     * context passed to each bind.
     */
    private val radiusPx = MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.scan_grid_bg_radius)

    private val margin4dp = MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.dimen_4dp)

    private val iconHeightPx = MyApplication.getAppContext().resources.getDimensionPixelSize(RemoteDeviceDimenIds.grid_video_icon_height)

    private val bottomMarginPx = MyApplication.getAppContext().resources.getDimensionPixelSize(DimenRes.file_grid_icon_margin_bottom)

    init {
        // Fills the inherited checkBox field; the bind code still reaches it through safe calls.
        checkBox = convertView.findViewById(ViewIdResIds.gridview_scrollchoice_checkbox)
    }

    /**
     * Loads the icon through loadApplicationIcon; the callback then decides whether the detail
     * line shows the size or goes through bindDetail.
     */
    private fun loadThumbnail(context: Context, file: FileItem2, path: String) {
        // load apk icon
        FileImageLoader.instance.loadApplicationIcon(file, thumbView, { info ->
            if (detailView.tag as? String == info?.mPath && !TextUtils.isEmpty(info?.mApkVersion)) {
                detailView.visibility = View.VISIBLE
                detailView.text = StorageUtils.getSizeText(file)
            } else {
                bindDetail(context, file, detailView, path, false)
            }
        }, true)
    }

    /**
     * Dims the title, detail, thumbnail and checkbox together. The flag handed to resolveAlpha is
     * true only when enable is set and the name contains an illegal character or the file is
     * restricted; choice mode is also passed in.
     */
    private fun updateAlpha(file: FileItem2, adapter: BaseSelectionRecycleAdapter, enable: Boolean) {
        val doFilter = file.displayName.hasIllegalFileNameChar() || file.isRestricted
        val selected = enable && doFilter
        val resolvedAlpha = FileDisplayHelper.resolveAlpha(selected, adapter.isChoiceMode())
        titleView.alpha = resolvedAlpha
        detailView.alpha = resolvedAlpha
        thumbView.alpha = resolvedAlpha
        checkBox?.setAlpha(resolvedAlpha)
    }

    private fun bindThumbnail(context: Context, file: FileItem2, type: Int, path: String, uiEditable: Boolean) {
        FileImageVHUtils.updateFileGridImgSize(context, thumbView, file)
        applyDetailPadding(context, uiEditable)
        val layoutParams = thumbView.layoutParams as RelativeLayout.LayoutParams
        // Restores the default bottom margin on every bind, because applyThumbScale sets it to 0
        // for types 64 and 2 and a recycled view would otherwise keep that.
        layoutParams.bottomMargin = bottomMarginPx
        // Stroke style is reset here for the same reason; applyThumbScale raises it to 3 only for
        // some types.
        thumbView.setStrokeStyle(0)
        applyThumbScale(type, context, path, layoutParams)
        // Type 64 clears the old image and resets the thumb's error-load counter. It registers a
        // retry callback that repeats loadThumbnail, then starts the first load. Its detail line
        // is settled in the load callback, not here.
        if (type == 64) {
            FileImageLoader.instance.clearImage(context, thumbView)
            thumbView.setMErrorLoadTimes(0)
            // reload the icon when the thumb view asks for a retry
            thumbView.setCallBack(object : FileThumbView.ThumbCallback {
                override fun onRetryLoad() {
                    loadThumbnail(context, file, path)
                }
            })
            loadThumbnail(context, file, path)
        } else {
            // Fallback drawable chosen from the type, the 4dp margin and the corner radius, passed
            // to displayThumbnail after the old image is cleared.
            val drawableResId = ViewUtils2.chooseByDocThumbnail(type, margin4dp, radiusPx)
            FileImageLoader.instance.clearImage(context, thumbView)
            FileImageLoader.instance.displayThumbnail(file, thumbView, 0, drawableResId,
                1, false, true, 0, true, 0
            )
            detailView.visibility = View.VISIBLE
            bindDetail(context, file, detailView, path, false)
        }
    }

    /**
     * Sets the thumbnail scale type, stroke and sometimes the bottom margin from the file type.
     * For example, type 1610612736 with a path whose MIME type starts with "image/" gets stroke 3
     * and FIT_XY, while a non-image, non-video MIME type gets FIT_CENTER. Both cases set the drm
     * state to true.
     */
    private fun applyThumbScale(
        type: Int,
        context: Context,
        path: String,
        layoutParams: RelativeLayout.LayoutParams
    ) {
        if (type == 1610612736) {
            thumbView.setDrmState(true)
            val mimeType = FileTypeHelper.getMimeType(path)
            if (!mimeType.isNullOrEmpty() && (mimeType.startsWith("video/") || mimeType.startsWith("image/"))) {
                thumbView.setStrokeStyle(3)
                thumbView.scaleType = ImageView.ScaleType.FIT_XY
                return
            }
            thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            thumbView.setDrmState(false)
            if (type == 4 || type == 16) {
                thumbView.setStrokeStyle(3)
                thumbView.scaleType = ImageView.ScaleType.FIT_XY
            } else if (FileTypeHelper.isDocType(type)) {
                // Within doc types, only 8388608 and 16777216 are aligned to the bottom with
                // FIT_END; all others are centred.
                if (8388608 != type && type != 16777216) {
                    thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
                } else {
                    thumbView.scaleType = ImageView.ScaleType.FIT_END
                }
            } else if (type == 64) {
                layoutParams.bottomMargin = 0
                thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
            } else if (type == 2) {
                layoutParams.bottomMargin = 0
                thumbView.scaleType = ImageView.ScaleType.FIT_END
            } else {
                thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
    }

    /**
     * Shows the alias when isAliasDifferent() is true, otherwise the display name. The cast to
     * RemoteFileBean means any other FileItem2 fails here.
     */
    private fun bindTitle(file: FileItem2) {
        val remote = file as RemoteFileBean
        val title = if (remote.isAliasDifferent()) remote.alias else remote.displayName
        title?.let { titleView.setText(it) }
        // setMultiText is deferred to the next layout pass of the item. The listener removes
        // itself so it runs only once per bind, and a null title leaves both texts untouched.
        itemView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                itemView.removeOnLayoutChangeListener(this)
                title?.let { titleView.setMultiText(it) }
            }
        })
    }

    /**
     * Only type 16 shows the duration label, filled from getDisplayName; a null result keeps
     * whatever text the view already had. Other types hide it.
     */
    private fun bindDuration(file: FileItem2, durationView: TextView) {
        val type = file.fileType
        if (16 == type) {
            durationView.visibility = View.VISIBLE
            val duration = getDisplayName(file)
            if (duration != null) {
                durationView.text = duration
            }
        } else {
            durationView.visibility = View.GONE
        }
    }

    /**
     * In edit mode the detail text gets side padding from a dimension resource; otherwise the
     * padding is cleared so recycled views don't keep it.
     */
    private fun applyDetailPadding(context: Context, uiEditable: Boolean) {
        if (uiEditable) {
            val padding = context.resources.getDimensionPixelSize(RemoteDeviceDimenIds.grid_detail_padding_when_selected)
            detailView.setPadding(padding, 0, padding, 0)
        } else {
            detailView.setPadding(0, 0, 0, 0)
        }
    }

    override fun bindItem(
        context: Context,
        index: Int?,
        file: FileItem2,
        uiEditable: Boolean,
        selectionArray: List<*>,
        adapter: BaseSelectionRecycleAdapter
    ) {
        val path = file.path
        val type = file.fileType
        // A null path logs and returns before any view is touched, so the cell keeps the content
        // of its previous bind.
        if (path == null) {
            FileManagerLog.debugWithTag("FileBrowserGridVH", "updateViewHolder path null")
            return
        }
        if (uiEditable) {
            gridLayout.setBackgroundResource(DrawableResIds.file_browser_scan_grid_item_bg)
        } else {
            gridLayout.background = null
        }
        // Both tags must be set before bindThumbnail, since the asynchronous icon callback
        // compares detailView.tag with the loaded path.
        titleView.tag = path
        detailView.tag = path
        bindTitle(file)
        bindThumbnail(context, file, type, path, uiEditable)
        // Checkbox states: outside edit mode it is reset to state 0 and hidden. In edit mode it is
        // shown with state 2 when selectionArray contains this index, else state 0; a null index
        // is simply looked up as null.
        checkBox?.let { editState ->
            if (!uiEditable) {
                editState.setState(0)
                // Skips the drawable transition so a hidden, recycled checkbox doesn't animate
                // back from a checked look.
                editState.jumpDrawablesToCurrentState()
                editState.visibility = View.GONE
            } else if (selectionArray.contains(index)) {
                editState.setState(2)
                editState.visibility = View.VISIBLE
            } else {
                editState.isEnabled = false
                editState.setState(0)
                editState.visibility = View.VISIBLE
                editState.isEnabled = true
            }
        }
        updateAlpha(file, adapter, uiEditable)
        bindDuration(file, durationView)
        bindApkIcon(file, apkIconView, true)
    }
}
