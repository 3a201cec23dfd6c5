/*
 * Fades a RecyclerView item's background from normalColor to highlightColor and back with two
 * ArgbEvaluator ValueAnimators. A caller first stores a target with setPendingPosition; when that
 * position is bound, addItemHighlight clears it, reloads the colors and starts a 100 ms fade-in.
 * The fade-in's end starts a 500 ms fade-out after a 250 ms delay. A view tag marks the item as
 * highlighted, so a fade-out runs at most once per fade-in. The holder stays unrecyclable from the
 * fade-in start to the fade-out end. Only the most recently created animators are kept, and
 * cancelAnimation and endAnimation act on those.
 */
package com.velvatra.common.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.ColorRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds

/**
 * 高亮util
 *  通过ValueAnimator实现颜色的动态渐变
 */
object HighlightUtil {

    private const val TAG = "HighlightUtil"

    /**
     * Each new highlight overwrites these fields, so cancelAnimation and endAnimation reach only
     * the latest pair.
     */
    private var fadeInAnimator: ValueAnimator? = null
    private var fadeOutAnimator: ValueAnimator? = null

    /**
     * Read from the application context when the object is first used; refreshColors replaces both
     * colors later.
     */
    @ColorInt
    private var highlightColor =
        MyApplication.getAppContext().getColor(ColorRes.highlight_color)

    @ColorInt
    private var normalColor =
        MyApplication.getAppContext().getColor(ColorRes.normal_color)

    // 待高亮的 Item 位置，-1 表示没有
    private var pendingPosition: Int = -1

    /**
     * Add highlight background.
     *
     * Creates a ValueAnimator to fade in item's background color.
     *
     * @param viewHolder the item view holder
     */
    @JvmStatic
    fun addHighlightBackground(viewHolder: RecyclerView.ViewHolder) {
        viewHolder.itemView.apply {
            // The tag is set before the animation starts, so the removeHighlight call at the
            // fade-in's end finds it true and runs the fade-out.
            setTag(ViewIdResIds.item_highlighted, true)

            fadeInAnimator = ValueAnimator.ofObject(ArgbEvaluator(), normalColor, highlightColor)
                .apply {
                    duration = 100
                    addUpdateListener { applyFadeInColor(viewHolder.itemView, it) }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // The end of the fade-in chains directly into the fade-out, so one
                            // highlight call produces the whole flash.
                            removeHighlight(viewHolder)
                            FileManagerLog.debugWithTag(
                                TAG,
                                "addHighlightBackground onAnimationEnd"
                            )
                        }
                    })
                    start()
                }
            FileManagerLog.debugWithTag(
                TAG,
                "AddHighlight: starting fade in animation"
            )
        }

        // This is undone only by setIsRecyclable(true) in the fade-out end listener, so the view
        // is not rebound to another position while its color animates.
        viewHolder.setIsRecyclable(false)
    }

    private fun applyFadeInColor(v: View, anim: ValueAnimator) {
        v.setBackgroundColor(anim.animatedValue as Int)
    }

    @JvmStatic
    fun addItemHighlight(
        context: Context, holder: RecyclerView.ViewHolder, position: Int
    ) {
        // Only the bind call whose position equals the stored value highlights; for example, after
        // setPendingPosition(5), binding position 4 returns here.
        if (pendingPosition != position) {
            return
        }
        FileManagerLog.debugWithTag(TAG, "addItemHighlight position:$position")
        // The reset comes before the animation, so a later rebind of the same position does not
        // highlight again.
        pendingPosition = -1
        refreshColors(context)
        // Apply highlight to the origin item.
        addHighlightBackground(holder)
    }

    /**
     * 移除高亮
     * 支持动画
     */
    @JvmStatic
    fun removeHighlight(vh: RecyclerView.ViewHolder) {
        removeHighlightBackground(vh)
    }


    /**
     * 取消动画
     */
    @JvmStatic
    fun cancelAnimation() {
        // ValueAnimator.cancel() still delivers onAnimationEnd, so cancelling a running fade-in
        // creates and starts a fade-out, which the next line reads from the field and cancels too.
        fadeInAnimator?.cancel()
        fadeOutAnimator?.cancel()
        fadeInAnimator = null
        fadeOutAnimator = null
        FileManagerLog.debugWithTag(TAG, "cancelAnimation")
    }

    /**
     * 结束动画
     */
    @JvmStatic
    fun endAnimation() {
        FileManagerLog.debugWithTag(
            TAG,
            "endAnimation fadeInLoop?.isStarted = ${fadeInAnimator?.isStarted}  fadeOutLoop?.isStarted = ${fadeOutAnimator?.isStarted}"
        )
        if ((fadeInAnimator?.isStarted == true) ||
            (fadeOutAnimator?.isStarted == true)
        ) {
            fadeInAnimator?.end()
            fadeOutAnimator?.end()
            FileManagerLog.debugWithTag(TAG, "endAnimation")
        }
    }


    /**
     * Remove highlight background.
     *
     * Creates a ValueAnimator to fade out item's background color.
     *
     * @param viewHolder the item view holder
     */
    @JvmStatic
    fun removeHighlightBackground(viewHolder: RecyclerView.ViewHolder) {
        viewHolder.itemView.apply {
            // A null or false tag means the item was never highlighted or is already fading out,
            // so repeated calls are ignored.
            if (getTag(ViewIdResIds.item_highlighted) != true) {
                FileManagerLog.debugWithTag(
                    TAG,
                    "RemoveHighlight: Not highlighted - skipping"
                )
                return // Return (skip) if it was not highlighted
            }

            // The fade always starts at highlightColor, not at whatever color the view shows at
            // that moment.
            val startColor = highlightColor
            val endColor = normalColor
            // The tag is cleared before the fade-out starts, so a second call during the 250 ms
            // delay returns early instead of stacking animators.
            setTag(ViewIdResIds.item_highlighted, false)

            fadeOutAnimator = ValueAnimator.ofObject(ArgbEvaluator(), startColor, endColor).apply {
                duration = 500
                startDelay = 250
                addUpdateListener { applyFadeOutColor(viewHolder.itemView, it) }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The selector drawable replaces the flat normalColor left by the last
                        // animation frame, and the holder becomes recyclable again.
                        setBackgroundResource(DrawableResIds.select_list_item_background_selector) // Return to background selector
                        viewHolder.setIsRecyclable(true)
                        FileManagerLog.debugWithTag(
                            TAG,
                            "removeHighlightBackground onAnimationEnd"
                        )
                    }
                })
                start()
            }
            FileManagerLog.debugWithTag(
                TAG,
                "Starting fade out animation"
            )
        }
    }

    private fun applyFadeOutColor(v: View, anim: ValueAnimator) {
        v.setBackgroundColor(anim.animatedValue as Int)
    }

    /**
     * 刷新颜色
     * 可以在onConfigChange中调用
     */
    @JvmStatic
    fun refreshColors(context: Context) {
        // Uses the supplied context rather than the application context, so colors match that
        // context's current theme or configuration.
        highlightColor = context.getColor(ColorRes.highlight_color)
        normalColor = context.getColor(ColorRes.normal_color)
    }

    /**
     * 设置当前处于高亮状态的Item索引
     * 可用于在onBindHolder时判断是否需要恢复高亮
     */
    fun setPendingPosition(position: Int) {
        this.pendingPosition = position
    }

}
