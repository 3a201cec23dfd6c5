package com.oplus.filemanager.preview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import app.selection.model.SourceFile
import previewdata.ThumbnailData

/**
 * The pile of thumbnails of the first selected files (SelectionFilesHeapUpImpl): the first file
 * lies on top, each one under it a little turned.
 */
class SelectionHeapUpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Shows the thumbnails of a map of SourceFile to ThumbnailData, in the files' order. */
    fun showHeapUp(heapUpMap: Map<*, *>) {
        removeAllViews()
        val items = heapUpMap.entries.sortedByDescending { (it.key as? SourceFile)?.level ?: 0 }
        // Added bottom first, so the first file ends on top.
        items.asReversed().forEachIndexed { index, entry ->
            val data = entry.value as? ThumbnailData ?: return@forEachIndexed
            val imageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
                setImageDrawable(data.drawable)
                rotation = (items.size - 1 - index) * ANGLE_STEP
            }
            addView(imageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    /** The pile shrinks and fades out; onEnd runs once it is gone, and the pile is restored. */
    fun playAnimation(onEnd: () -> Unit) {
        animate().cancel()
        animate().alpha(0f).scaleX(SCALE_END).scaleY(SCALE_END).setDuration(DURATION).withEndAction {
            alpha = 1f
            scaleX = 1f
            scaleY = 1f
            onEnd()
        }.start()
    }

    private companion object {
        const val ANGLE_STEP = -6f
        const val SCALE_END = 0.8f
        const val DURATION = 200L
    }
}
