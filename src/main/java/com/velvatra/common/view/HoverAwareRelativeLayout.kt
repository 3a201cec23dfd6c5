/*
 * Adds a fading hover overlay to a RelativeLayout: while a pointer is over it, a translucent
 * rounded shape is drawn on top of the children. Hover input first updates isHovered and the
 * hoverActive latch in dispatchHoverEvent. Because the view intercepts hover, onHoverEvent then
 * runs the animators. Those write the alpha field and hoverPaint on each frame, and dispatchDraw
 * paints only when alpha is positive.
 */
package com.velvatra.common.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.velvatra.common.ColorRes
import com.velvatra.common.StyleableIds
import com.velvatra.common.utils.FileManagerLog
import roundrect.RoundRectUtil

class HoverAwareRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "HoverAwareRelativeLayout"
    }

    private val hoverPaint = Paint().apply {
        color = ContextCompat.getColor(context, ColorRes.hover_color)
        isAntiAlias = true
    }

    private var cornerRadius: Float = 0f
    private var alpha = 0
    private var maxAlpha = 0
    private lateinit var fadeInAnimator: ValueAnimator
    private lateinit var fadeOutAnimator: ValueAnimator
    /**
     * Latched on enter and released only by an exit outside the bounds; hover moves reassert
     * isHovered while it is set.
     */
    private var hoverActive = false

    init {
        context.obtainStyledAttributes(attrs, StyleableIds.HoverAwareLayout, defStyleAttr, 0).apply {
            cornerRadius = getDimension(StyleableIds.HoverAwareLayout_hover_radius, cornerRadius)
            recycle()
        }
        // Builds the animators before any hover can arrive; they are lateinit, and onHoverEvent
        // would throw without them.
        updateHoverAlpha()
        initHoverState()
    }

    fun initHoverState() {
        isHovered = false
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun updateHoverAlpha() {
        // The night bit of uiMode selects 50 and day selects 40; the animators are rebuilt to
        // match.
        maxAlpha = if (
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES)
        ) {
            50
        } else {
            40
        }
        createAnimators()
    }

    fun createAnimators() {

        ValueAnimator.ofInt(0, maxAlpha).apply {
            duration = 100L
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                alpha = animator.animatedValue as Int
                hoverPaint.alpha = alpha
                invalidate()
            }
        }.also { fadeInAnimator = it }

        // Uses the same frame listener as the fade-in; onHoverEvent resets its start value each
        // time, so maxAlpha here is only the initial range.
        ValueAnimator.ofInt(maxAlpha, 0).apply {
            duration = 100
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                alpha = animator.animatedValue as Int
                hoverPaint.alpha = alpha
                invalidate()
            }
        }.also { fadeOutAnimator = it }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // 只有在悬停时才绘制
        if (alpha > 0) {
            // Covers the whole view with all four corners at cornerRadius; drawn after super so it
            // lies above the children.
            val path = RoundRectUtil.getPath(
                0f, 0f,
                width.toFloat(),
                height.toFloat(),
                cornerRadius,
                true, true, true, true
            )
            canvas.drawPath(path, hoverPaint)
        }
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                // Force dark is off while hovered and back on at exit; the opposite animator is
                // cancelled before each start.
                isForceDarkAllowed = false
                isHovered = true
                fadeOutAnimator.cancel()
                fadeInAnimator.start()
                true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isForceDarkAllowed = true
                isHovered = false
                fadeInAnimator.cancel()
                // Fade-out starts at the live value: exiting at alpha 30 of 40 fades 30 to 0 over
                // the full 100 ms.
                fadeOutAnimator.setIntValues(alpha, 0)
                fadeOutAnimator.start()
                true
            }
            else -> super.onHoverEvent(event)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Stops both old animators before they are replaced, then sets the paint to maxAlpha or 0
        // by isHovered and redraws; alpha itself is untouched.
        fadeInAnimator.cancel()
        fadeOutAnimator.cancel()
        updateHoverAlpha()
        if (isHovered) {
            hoverPaint.alpha = maxAlpha
        } else {
            hoverPaint.alpha = 0
        }
        invalidate()
    }

    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                // 当手指进入视图时，立即锁定悬停状态
                hoverActive = true
                isHovered = true
                FileManagerLog.debugWithTag(TAG, "${hashCode()} Hover enter triggered")
            }

            MotionEvent.ACTION_HOVER_MOVE -> {
                // 仅当已锁定时维持
                if (hoverActive) isHovered = true
            }

            // An exit inside the bounds leaves the flags set here, but onHoverEvent, reached via
            // super, still clears isHovered.
            MotionEvent.ACTION_HOVER_EXIT -> {
                // 检查是否真的离开边界
                if (!isInside(this, event.x, event.y)) {
                    FileManagerLog.debugWithTag(TAG, "${hashCode()} release hover")
                    hoverActive = false
                    isHovered = false
                } else {
                    FileManagerLog.debugWithTag(TAG, "${hashCode()} Keep hovering")
                    // 在边界内则保持状态
                }
            }
        }
        return super.dispatchHoverEvent(event)
    }

    fun isInside(view: View, x: Float, y: Float): Boolean {
        // Edges at 0 count as inside; edges at width or height do not.
        return x >= 0f && x < view.width && y < view.height && y >= 0f
    }

    // 必须重写此方法以接收HOVER事件
    override fun onInterceptHoverEvent(event: MotionEvent): Boolean = true
}
