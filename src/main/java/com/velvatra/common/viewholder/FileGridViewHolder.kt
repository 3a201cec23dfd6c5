/*
 * Binds one file entry into a grid cell: title, size or detail text, thumbnail or app icon,
 * checkbox, dimming alpha, a duration label and an optional one-time highlight flash.
 * bindItemDetails is the entry point the adapter calls on every rebind, and it resets each view it
 * touches, because the holder is reused for other files. Asynchronous work (thumbnail load
 * callbacks, the IO coroutine) checks the path stored in the view tags, so late results do not
 * land on a holder that now shows another file. The flash runs as two chained ValueAnimators,
 * ColorUpdateListener then ColorFadeListener, that recolor a temporary GradientDrawable and then
 * put the original background back.
 */
package com.velvatra.common.viewholder

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.filelist.FileItem2
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.HighlightUtil
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.TextViewUtils
import com.velvatra.common.utils.ViewUtils2
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.MiddleMultilineTextView
import com.velvatra.thumbnail.ThumbnailManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.fileinfo.DestPathHolder

/**
 * Grid-cell holder; the layout it expects is the one getLayoutId returns, since every view is
 * looked up by id in that layout.
 */
class FileGridViewHolder(convertView: View) : BaseFileBrowserViewHolder(convertView) {
    val thumbView: FileThumbView = convertView.findViewById(R.id.file_grid_item_icon)
    private val titleView: MiddleMultilineTextView = convertView.findViewById(R.id.title_tv)
    private val detailView: TextView = convertView.findViewById(R.id.detail_tv)
    private val itemLayout: RelativeLayout = convertView.findViewById(R.id.file_grid_item_layout)
    private var durationView: TextView = convertView.findViewById(R.id.file_duration_tv)
    var apkIconView: ImageView = convertView.findViewById(R.id.apk_icon)
    /**
     * scanRadius and dp4 are only handed, together with the file type, to
     * ViewUtils2.chooseByDocThumbnail, whose result becomes the isSquare argument of
     * displayThumbnail.
     */
    private val scanRadius: Int = MyApplication.getAppContext().getResources()
        .getDimensionPixelSize(R.dimen.scan_grid_bg_radius)
    private val dp4: Int =
        MyApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dimen_4dp)
    /**
     * Passed straight through to FileImageLoader.displayThumbnail; it does not affect the branch
     * for type 64.
     */
    var showThumb: Boolean = true
    /**
     * Only its nullness is checked: a non-null value makes the item at adapter position 0 flash
     * once, and the value is then cleared.
     */
    var highlightPath: String? = null

    /**
     * Default bottom margin for the icon, restored on every bind because the branches for types 64
     * and 2 set it to 0 on a reused holder.
     */
    private var iconBottomMargin: Int

    init {
        setCheckBox(convertView.findViewById(R.id.gridview_scrollchoice_checkbox))
        iconBottomMargin = MyApplication.getAppContext().getResources()
            .getDimensionPixelSize(R.dimen.file_grid_icon_margin_bottom)
    }

    /**
     * Two-phase flash. It fades from the current color to black at alpha 0x1F over 750 ms on a
     * drawable with radius 20. ColorFadeListener then holds the end color at drawable alpha 82 of
     * 255 for 250 ms and fades back over 250 ms, about 1250 ms in all. A background that is not a
     * ColorDrawable counts as color 0, so the fade starts from fully transparent.
     */
    private fun highlightView(view: View) {
        val background = view.getBackground()
        val oriColor = if (background is ColorDrawable) {
            background.color
        } else {
            0
        }
        val endColor: Int = Color.argb(0x1F, 0, 0, 0)
        val drawable = GradientDrawable()
        drawable.cornerRadius = 20f
        drawable.setColor(oriColor)
        view.background = drawable
        val animator = ValueAnimator.ofObject(
            ArgbEvaluator(), oriColor, endColor
        )
        animator.setDuration(750)
        animator.addUpdateListener(
            ColorUpdateListener(
                drawable,
                view
            )
        )
        animator.addListener(
            ColorFadeListener(
                endColor,
                oriColor,
                drawable,
                view
            ).also { it.onFadeEnd = { view.background = background } }
        )
        animator.start()
    }

    override fun bindItemDetails(
        context: Context,
        index: Int?,
        file: FileItem2,
        isCheckable: Boolean,
        selectionArray: List<*>,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        adapter: BaseSelectionRecycleAdapter
    ) {
        // A null path returns before any view is touched, so the holder keeps whatever the
        // previous bind left in it.
        val path = file.path
        val mimeType = file.fileType
        if (path == null) {
            LogUtils.debugWithTag("FileBrowserGridVH", "updateViewHolder path null")
            return
        }
        // Both branches set the background, so a reused holder never keeps the checkable
        // background after leaving choice mode.
        if (isCheckable) {
            itemLayout.setBackgroundResource(R.drawable.file_browser_scan_grid_item_bg)
        } else {
            itemLayout.background = null
        }

        // Both tags hold the path so the thumbnail callback and the coroutine can tell whether
        // this holder still shows the same file when they finish.
        titleView.tag = path
        detailView.tag = path
        val name = file.name
        if (name != null) {
            titleView.text = name
        }

        // The multiline title needs measured bounds, so it is set after the next layout pass; the
        // listener removes itself on its first call, so each bind causes one update.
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
                this@FileGridViewHolder.itemView.removeOnLayoutChangeListener(this)
                file.name?.let { titleView.setMultiText(it) }
            }
        })
        TextViewUtils.showNewFlagLabel(file, context, titleView)

        // Stroke style and margin are reset here before the type branches, since only some
        // branches override them.
        FileImageVHUtils.updateFileGridImgSize(context, this.thumbView, file)
        val layoutParams = this.thumbView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = iconBottomMargin
        this.thumbView.setStrokeStyle(0)
        // Files with this fileType get setDrmState(true); their stroke and FIT_XY scaling depend
        // on the MIME type worked out from the path, for example "video/mp4" or "image/png" gives
        // stroke 3, and anything else gives FIT_CENTER.
        if (mimeType == 1610612736) {
            thumbView.setDrmState(true)
            val baseType = FileTypeHelper.getMimeType(path)
            if (!TextUtils.isEmpty(baseType) && (baseType!!.startsWith("video/") || baseType.startsWith(
                    "image/"
                ))
            ) {
                this.thumbView.setStrokeStyle(3)
                this.thumbView.setScaleType(ImageView.ScaleType.FIT_XY)
            } else {
                this.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
        } else {
            this.thumbView.setDrmState(false)
            if (mimeType == 4 || mimeType == 16) {
                this.thumbView.setStrokeStyle(3)
                this.thumbView.setScaleType(ImageView.ScaleType.FIT_XY)
            } else if (FileTypeHelper.isDocumentType(mimeType) && ThumbnailManager.isDocThumbnailSupported(
                    context
                )
            ) {
                // Among document types, only these two values are aligned with FIT_END; the others
                // are centered.
                if ((8388608 == mimeType || 16777216 == mimeType)) {
                    this.thumbView.setScaleType(ImageView.ScaleType.FIT_END)
                } else {
                    this.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
            } else if (mimeType == 64) {
                layoutParams.bottomMargin = 0
                this.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            } else if (mimeType == 2) {
                layoutParams.bottomMargin = 0
                this.thumbView.setScaleType(ImageView.ScaleType.FIT_END)
            } else {
                this.thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
        }
        // Type 64 takes the application-icon path. It resets the error count, and the retry
        // callback reruns the same load. detailView is shown only from that load's callback, while
        // other types show it at once.
        if (mimeType == 64) {
            val fileImageLoader = FileImageLoader.instance
            fileImageLoader.clearImage(context, this.thumbView)
            thumbView.setMErrorLoadTimes(0)
            thumbView.callBack = object : FileThumbView.ThumbCallback {
                override fun onLoadRetry() {
                    loadThumbnail(context, file, path, sizeCache, threadManager)
                }
            }
            loadThumbnail(context, file, path, sizeCache, threadManager)
        } else {
            val isSquare = ViewUtils2.chooseByDocThumbnail(mimeType, dp4, scanRadius)
            val fileImageLoader = FileImageLoader.instance
            fileImageLoader.clearImage(context, this.thumbView)
            fileImageLoader.displayThumbnail(
                file, this.thumbView, 0, isSquare,
                1, showThumb, true
            )
            detailView.visibility = View.VISIBLE

            bindFileSize(context, file, detailView, path, sizeCache, threadManager, false)
        }

        // Checkbox state 2 is used only when this index is in the selection; with a null index it
        // matches only if the list holds null. When not checkable, jumpDrawablesToCurrentState
        // skips the state-change animation before hiding.
        val checkBox = getCheckBox()
        if (checkBox != null) {
            if (isCheckable) {
                if (selectionArray.contains(index)) {
                    checkBox.state = 2
                    checkBox.visibility = View.VISIBLE
                } else {
                    checkBox.isEnabled = false
                    checkBox.state = 0
                    checkBox.visibility = View.VISIBLE
                    checkBox.isEnabled = true
                }
            } else {
                checkBox.state = 0
                checkBox.jumpDrawablesToCurrentState()
                checkBox.visibility = View.GONE
            }
        }

        // One alpha, derived from the name and the choice mode, dims title, detail and thumbnail
        // alike.
        val alpha = FileDisplayHelper.getAlphaForName(file.name, adapter.isChoiceMode())
        titleView.alpha = alpha
        detailView.alpha = alpha
        thumbView.alpha = alpha

        if (file.fileType == 16) {
            if ((file as? DestPathHolder)?.duration == 0L) {
                // Load the media details off the main thread, then rebind the duration on it
                bindDuration(file, durationView)
                GlobalScope.launch(Dispatchers.IO) {
                    (file as? DestPathHolder)?.destPath
                    withContext(Dispatchers.Main) {
                        // Skips the rebind if the holder has since been bound to a different path.
                        if (detailView.tag == path) {
                            bindDuration(file, durationView)
                        }
                    }
                }
            } else {
                bindDuration(file, durationView)
            }
        } else {
            bindDuration(file, durationView)
        }

        showApkIconIfNeed(file, apkIconView, true)

        // The flash runs only when this holder sits at adapter position 0 on this bind; clearing
        // highlightPath keeps later rebinds from flashing again.
        HighlightUtil.addItemHighlight(context, this, this.bindingAdapterPosition)
        if (this.bindingAdapterPosition == 0 && highlightPath != null) {
            highlightView(itemLayout)
            highlightPath = null
        }
    }

    /**
     * Only fileType 16 with a non-zero duration shows the label. The duration is divided by 1000
     * before formatting, for example 125000 becomes 125. Everything else hides the label, which
     * also clears it on reused holders.
     */
    private fun bindDuration(file: FileItem2, durationTv: TextView) {
        if (16 == file.fileType && file.duration != 0L) {
            durationTv.visibility = View.VISIBLE
            durationTv.text =
                StorageUtils.formatDuration(file.duration / 1000)
        } else {
            durationTv.visibility = View.GONE
        }
    }

    private fun loadThumbnail(
        context: Context,
        file: FileItem2,
        path: String,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager
    ) {
        // When the loaded info belongs to the path still in detailView's tag and carries a
        // non-empty version, the size text comes from StorageUtils.getSizeText. Otherwise,
        // including a null info, it falls back to bindFileSize.
        FileImageLoader.instance.loadApplicationIcon(
            file,
            thumbView,
            { info ->
                if (info?.mPath == detailView.tag as? String && !TextUtils.isEmpty(info?.mApkVersion)) {
                    detailView.visibility = View.VISIBLE
                    detailView.text = StorageUtils.getSizeText(file)
                } else {
                    bindFileSize(context, file, detailView, path, sizeCache, threadManager, false)
                }
            }, true
        )
    }

    /**
     * Counts a touch anywhere in the item's visible area as hitting the selection hotspot, by
     * comparing raw event coordinates with the global visible rectangle.
     */
    override fun isInSelectHotspot(event: MotionEvent): Boolean {
        val rect = Rect()
        itemView.getGlobalVisibleRect(rect)
        return rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    companion object {
        fun getLayoutId(): Int {
            return R.layout.file_browser_scan_grid_item
        }
    }


}

/**
 * Applies each animated ARGB value to the shared drawable and reassigns it as the background, so
 * the view is redrawn with the new color.
 */
internal class ColorUpdateListener(
    private val drawable: GradientDrawable,
    private val view: View
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        drawable.setColor(animator.animatedValue as Int)
        view.background = drawable
    }
}

/**
 * Runs the second phase of highlightView once the first fade ends, then calls onFadeEnd when the
 * return fade finishes; cancel and repeat are ignored.
 */
internal class ColorFadeListener(
    private val endColor: Int,
    private val oriColor: Int,
    private val drawable: GradientDrawable,
    private val view: View
) : AnimatorListener {
    /**
     * Set by highlightView to restore the original background; if left null, the GradientDrawable
     * stays on the view.
     */
    var onFadeEnd: (() -> Unit)? = null

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        drawable.setColor(endColor)
        // Alpha 82 of 255 softens the held color before the delayed fade back to oriColor.
        drawable.alpha = 82
        val animator =
            ValueAnimator.ofObject(ArgbEvaluator(), endColor, oriColor)
        animator.setDuration(250)
        animator.startDelay = 250
        animator.addUpdateListener(
            ColorUpdateListener(
                drawable,
                view
            )
        )
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onFadeEnd?.invoke()
            }
        })
        animator.start()
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
