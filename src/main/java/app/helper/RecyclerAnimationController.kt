/*
 * Runs a RecyclerView's layout animation in two stages. First, a fade-out layout animation plays.
 * When it ends, the view's layoutAnimation is swapped for a slide-up-and-fade-in controller, so
 * later layout animations bring items in. isAnimatingLayout is shared by both start methods and
 * their listeners. It is set before starting, read at start to hide or fade the placeholder child,
 * and read at end to choose between the caller's callback and downloadViewModel, then cleared.
 * Placeholder handling only applies when the adapter is a PlaceholderAdapter.
 */
package app.helper

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.GridLayoutAnimationController
import androidx.recyclerview.widget.RecyclerView
import app.guide.PlaceholderAdapter
import app.sidenav.animation.GridDelayAnimationController
import com.velvatra.common.utils.AnimationHelper

/**
 * RecyclerView动画控制器
 * 封装RecyclerView的布局动画逻辑
 *
 * 主要功能：
 * 1. 管理列表项的进场动画
 * 2. 处理占位符动画
 * 3. 管理布局动画回调
 *
 */
class RecyclerAnimationController(
    private val recyclerView: RecyclerView
) {

    /**
     * 动画进行中标志
     */
    private var isAnimatingLayout = false

    /**
     * 占位符适配器
     */
    private val placeholderAdapter: PlaceholderAdapter? by lazy {
        // The lazy value is fixed on first access: if the adapter is unset or not a
        // PlaceholderAdapter then, it stays null even after the adapter changes.
        recyclerView.adapter as? PlaceholderAdapter
    }

    /**
     * 普通进场动画控制器
     */
    private val itemSlideInAnim: GridDelayAnimationController by lazy {
        GridDelayAnimationController(
            AnimationSet(false).apply {
                addAnimation(AnimationHelper.createSlideUp())
                addAnimation(AnimationHelper.fadeInAnimation())
                // fillAfter keeps each item at the animation's end state instead of snapping back
                // when it finishes.
                fillAfter = true
            },
            30L
        ).apply {
            order = GridLayoutAnimationController.ORDER_NORMAL
            directionPriority = -1
            direction = GridLayoutAnimationController.DIRECTION_LEFT_TO_RIGHT or GridLayoutAnimationController.DIRECTION_TOP_TO_BOTTOM
        }
    }

    /**
     * 带延迟的进场动画控制器
     */
    private val delayedItemSlideInAnim: GridDelayAnimationController by lazy {
        GridDelayAnimationController(
            AnimationSet(false).apply {
                addAnimation(AnimationHelper.createSlideUp())
                addAnimation(AnimationHelper.fadeInAnimation())
                // This is the only difference from itemSlideInAnim: the whole set waits an extra
                // 100 ms before starting.
                startOffset = 100L
                fillAfter = true
            },
            30L
        ).apply {
            order = GridLayoutAnimationController.ORDER_NORMAL
            directionPriority = -1
            direction = GridLayoutAnimationController.DIRECTION_LEFT_TO_RIGHT or GridLayoutAnimationController.DIRECTION_TOP_TO_BOTTOM
        }
    }

    /**
     * 布局动画控制器
     */
    private val slideInAnimationController: GridLayoutAnimationController by lazy {
        // A fade-out with zero column and row delays, so every child fades at the same moment.
        GridLayoutAnimationController(
            AnimationSet(false).apply {
                addAnimation(AnimationHelper.fadeOutAnimation())
                fillAfter = true
            }
        ).apply {
            columnDelay = 0f
            rowDelay = 0f
            order = GridLayoutAnimationController.ORDER_NORMAL
            directionPriority = GridLayoutAnimationController.PRIORITY_NONE
            direction = GridLayoutAnimationController.DIRECTION_BOTTOM_TO_TOP
        }
    }

    /**
     * 开始布局动画
     * @param callback 回调接口，动画结束后回调
     */
    fun startLayoutAnimation(
        callback: AnimationFinishCallback?,
        downloadViewModel: AnimationEndCallback?
    ) {
        // With a null callback nothing happens at all: no flag change, no listener, no animation.
        if (callback != null) {
            // Set before starting so the start listener hides the placeholder rather than fading
            // it in.
            isAnimatingLayout = true
            recyclerView.layoutAnimation = slideInAnimationController
            recyclerView.layoutAnimationListener =
                createAnimationListener(callback, downloadViewModel)
            recyclerView.startLayoutAnimation()
        }
    }

    /**
     * 开始布局动画，结束后切换为带延迟的进场动画
     * @param callback 回调接口，动画结束后回调
     */
    fun startLayoutAnimationWithCallback(
        callback: AnimationEndCallback?,
        downloadViewModel: AnimationEndCallback?
    ) {
        // Unlike startLayoutAnimation, this runs even when callback is null; the end handler then
        // only swaps the controller.
        isAnimatingLayout = true
        recyclerView.layoutAnimation = slideInAnimationController
        recyclerView.layoutAnimationListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                animateVisibleItem()
            }

            override fun onAnimationEnd(animation: Animation?) {
                if (isAnimatingLayout) {
                    callback?.onComplete()
                    // The swap happens after the fade ends, so the next layout animation on this
                    // list uses the delayed slide-in.
                    recyclerView.layoutAnimation = delayedItemSlideInAnim
                } else {
                    downloadViewModel?.onComplete()
                }
                // Cleared in both branches, so a later end event without a new start reaches
                // downloadViewModel instead.
                isAnimatingLayout = false
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        }
        recyclerView.startLayoutAnimation()
    }

    /**
     * 创建动画监听器
     */
    private fun createAnimationListener(
        callback: AnimationFinishCallback,
        downloadViewModel: AnimationEndCallback?
    ): Animation.AnimationListener {
        return object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                animateVisibleItem()
            }

            override fun onAnimationEnd(animation: Animation) {
                runLayoutAnimation(callback, downloadViewModel)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }
    }

    /**
     * 处理可见项动画
     */
    private fun animateVisibleItem() {
        // Does nothing unless the adapter is a PlaceholderAdapter that is currently showing its
        // placeholder.
        placeholderAdapter?.let { adapter ->
            if (adapter.isPlaceholderShown) {
                // getChildAt indexes attached children, not adapter positions. It returns null
                // when the index is out of range, which the safe calls below allow for.
                val child = recyclerView.getChildAt(adapter.placeholderPosition)
                if (isAnimatingLayout) {
                    // The placeholder is only hidden here; nothing in this class makes it visible
                    // again.
                    child?.visibility = View.GONE
                } else {
                    if (adapter.isPlaceholderAnimated && child != null) {
                        child.startAnimation(AnimationHelper.fadeInAnimation())
                    }
                }
            }
        }
    }

    /**
     * 运行布局动画并执行回调
     */
    private fun runLayoutAnimation(
        callback: AnimationFinishCallback,
        downloadViewModel: AnimationEndCallback?
    ) {
        // Same end logic as the listener in startLayoutAnimationWithCallback, but it swaps in the
        // non-delayed slide-in and calls doSth.
        if (isAnimatingLayout) {
            // 把布局动画改为进场动画
            recyclerView.layoutAnimation = itemSlideInAnim
            callback.doSth()
        } else {
            downloadViewModel?.onComplete()
        }
        isAnimatingLayout = false
    }
}
