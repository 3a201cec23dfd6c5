/*
 * Stacks a video TextureView, centred in a frame, above a PreviewVideoPlayBar, and hands both out
 * so player code can render into the surface and drive the bar. setVideoSize stores the video's
 * dimensions and asks for a new layout, and onMeasure turns them into the surface's height.
 */
package com.oplus.filemanager.preview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The video preview's player: the picture (a TextureView kept at the video's aspect ratio) over
 * its control bar.
 */
class PreviewVideoPlaySuite @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val surfaceFrame = FrameLayout(context)
    private val videoSurface = TextureView(context)
    private val playBar = PreviewVideoPlayBar(context)
    private var videoWidth = 0
    private var videoHeight = 0

    init {
        orientation = VERTICAL
        surfaceFrame.addView(videoSurface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(surfaceFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(playBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun getVideoPlayBar(): PreviewVideoPlayBar = playBar

    fun getVideoSurface(): TextureView = videoSurface

    /** The picture takes the frame's width at the video's aspect ratio. */
    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // If either side is 0 the surface keeps its last height, which is WRAP_CONTENT until a
        // size arrives.
        if (videoWidth > 0 && videoHeight > 0) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Set before super.onMeasure so this pass measures with it. For example, width 1080
            // and a 1920x1080 video give 1080*1080/1920 = 607 by integer division.
            videoSurface.layoutParams.height = width * videoHeight / videoWidth
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
