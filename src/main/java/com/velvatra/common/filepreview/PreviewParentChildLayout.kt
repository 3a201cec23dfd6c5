/*
 * Hosts a list pane and a preview pane side by side, each a fragment container, with a thin
 * divider between them, mirrored in right-to-left layouts. Once the preview is shown the list
 * shrinks to a fixed collapsed width and the preview fills the rest of the screen; when hidden the
 * list spans the full width and the other two sit past the edge. setPreviewVisible and hidePreview
 * set pendingVisibility and the showing or hiding flag, which onMeasure reads through
 * getCurrentListWidth, then start the slide animations. While a flag is set, onLayout leaves
 * children where FrameLayout put them and the animations move them by translationX. The end
 * listeners clear the flag and reset translation, so the next layout places the panes in a row.
 */
package com.velvatra.common.filepreview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.transition.Transition
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.utils.LogUtils

import color.ColorUtils
import app.ui.theme.DarkModeUtils
import com.coui.appcompat.animation.COUIEaseInterpolator as EaseInterpolator
import com.coui.appcompat.animation.COUIStandardInterpolator as StandardInterpolator

import kotlin.math.min

class PreviewParentChildLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Fragment hosts; the ids set in initViews are what the fragment transactions and lookups
     * below target.
     */
    private var listContainer: FragmentContainerView? = null
    private var contentContainer: FragmentContainerView? = null
    private var divider: View? = null
    private var dividerColor: Int = 0

    /**
     * Its current height becomes the content pane's top padding; assigning the field directly
     * skips setHeaderView, so the padding only catches up on the next onLayout.
     */
    @JvmField
    var headerView: View? = null
    /**
     * Width of the list pane while the preview is shown, read once at construction from the
     * MyApplication context.
     */
    private val collapsedWidth: Int = MyApplication.getContext()
        .resources.getDimensionPixelSize(R.dimen.dimen_280dp)
    /**
     * Based on the display width, not this view's size: a 1600 px screen with a 560 px collapsed
     * width gives 1040 px, with no room kept for the gap.
     */
    private val currentChildContentWidth: Int
        get() = getScreenWidth() - collapsedWidth
    /**
     * Used as the divider's measured width and as the extra offset between the divider and content
     * translations.
     */
    private var fragmentGapWidth: Int = 0
    /**
     * List width that getCurrentListWidth hands to onMeasure during an animation; the width
     * animator overwrites it every frame.
     */
    private var listWidth: Int = collapsedWidth
    /**
     * Set by setPreviewVisible and cleared by hidePreview, which does nothing while it is false.
     */
    private var pendingVisibility: Boolean = false
    /**
     * hiding and showing are true only while the matching slide animation runs; each end listener
     * clears its own flag.
     */
    private var hiding: Boolean = false
    private var showing: Boolean = false

    val isAnimating: Boolean
        get() = showing || hiding

    /**
     * Children are added in the order list, divider, content, which is also their drawing order.
     */
    init {
        initViews(context)
    }

    /**
     * The container ids must be set before any fragment transaction targets them; force dark is
     * turned off for the divider so its color comes only from the theme attribute.
     */
    fun initViews(context: Context) {
        listContainer = FragmentContainerView(context)
        contentContainer = FragmentContainerView(context)
        divider = View(context)
        addView(listContainer)
        addView(divider)
        addView(contentContainer)
        listContainer?.id = R.id.preview_list_container
        contentContainer?.id = R.id.preview_content_container
        ColorUtils.getAttrColor(this.context, R.attr.couiColorBackgroundWithCard).let { backgroundColor ->
            contentContainer?.setBackgroundColor(backgroundColor)
        }
        dividerColor = ColorUtils.getAttrColor(this.context, R.attr.couiColorDivider)
        setDividerColor(dividerColor)
        DarkModeUtils.allowForceDark(divider, false)
        fragmentGapWidth = context.resources.getDimensionPixelSize(R.dimen.coui_fragment_gap_width)
    }

    // Width of the list pane, depending on whether the preview is shown and which animation runs
    private fun getCurrentListWidth(): Int = when {
        // The four cases: showing gives the animated or collapsed listWidth, shown at rest gives
        // collapsedWidth, hidden at rest gives the full measured width, and hiding gives
        // listWidth, which is animated for an empty list and otherwise already the full width from
        // hidePreview.
        pendingVisibility && showing -> listWidth
        pendingVisibility && !showing -> collapsedWidth
        !pendingVisibility && !hiding -> measuredWidth
        else -> listWidth
    }

    private fun getScreenWidth(): Int {
        // Falls back to 0 when resources are missing; a value below 1 is only logged and still
        // returned.
        val width = resources?.displayMetrics?.widthPixels ?: 0
        if (width < 1) {
            LogUtils.warnWithTag(TAG, "getScreenWidth, width is less than 1")
        }
        return width
    }

    private fun setDividerColor(color: Int) {
        dividerColor = color
        divider?.setBackgroundColor(color)
    }

    /**
     * Returns unchanged when there is no header or content pane; a header not yet laid out has
     * height 0. setPadding is called only on a change because it requests another layout, and
     * onLayout calls this method each pass.
     */
    fun applyHeaderPadding() {
        val headerHeight = headerView?.height ?: return
        val currentPadding = contentContainer?.paddingTop ?: return
        if (currentPadding != headerHeight) {
            contentContainer?.setPadding(0, headerHeight, 0, 0)
        }
    }

    fun setHeaderView(view: View?) {
        headerView = view
        applyHeaderPadding()
    }

    /**
     * isFromHiding true grows listWidth from collapsedWidth to the full measured width, for
     * example 560 to 1600; false shrinks it back. Each frame requests layout, and onMeasure uses
     * the value only while showing or hiding is set. It returns null without a list pane and is
     * started by the caller's slide set, not here; on end it drops its own listeners.
     */
    fun createWidthAnimator(isFromHiding: Boolean): Animator? {
        val fromWidth = if (isFromHiding) collapsedWidth else measuredWidth
        val toWidth = if (isFromHiding) measuredWidth else collapsedWidth

        return listContainer?.let {
            ValueAnimator.ofInt(fromWidth, toWidth).apply {
                this.duration = 350L
                interpolator = EaseInterpolator()
                addUpdateListener { animation ->
                    listWidth = animation.animatedValue as Int
                    requestLayout()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        this@apply.removeAllUpdateListeners()
                        this@apply.removeAllListeners()
                    }
                })
            }
        }
    }

    fun isRtl(): Boolean = ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL

    /**
     * Moves the divider and content pane by translationX from their current value to the targets.
     * The set's 350 ms duration applies to every child, so an optional width animator ends
     * together with the slide. The set is returned unstarted.
     */
    fun createSlideAnimator(
        dividerTarget: Float,
        contentTarget: Float,
        animator: Animator?,
    ): Animator {
        val keyFrame = EaseInterpolator()
        val dividerAnim = divider?.let {
            val d = ObjectAnimator.ofFloat(
                it,
                "translationX",
                it.translationX,
                dividerTarget
            )
            d.interpolator = keyFrame
            d
        }
        val contentAnim = contentContainer?.let {
            val c = ObjectAnimator.ofFloat(
                it,
                "translationX",
                it.translationX,
                contentTarget
            )
            c.interpolator = keyFrame
            c
        }
        return AnimatorSet().apply {
            interpolator = keyFrame
            duration = 350L
            if (animator != null) {
                playTogether(animator, dividerAnim, contentAnim)
            } else {
                playTogether(dividerAnim, contentAnim)
            }
        }
    }

    /**
     * Cross-fades the list instead of animating its width. The item animator is removed so item
     * animations do not run during the transition, and onTransitionEnd restores it.
     * beginDelayedTransition captures the state before the change.
     */
    fun fadeRecyclerView(recyclerView : RecyclerView?)  {
        if (recyclerView == null) {
            LogUtils.debugWithTag(TAG, "createRecycleViewFadeAnim recyclerView is null")
            return
        }
        with(recyclerView) {
            val backupItemAnim: RecyclerView.ItemAnimator? = itemAnimator
            val fade: Transition =
                FadeTransition().apply {
                    duration = 133L
                    interpolator = StandardInterpolator()
                }
            val transitionSet: TransitionSet = TransitionSet().apply {
                addTransition(fade)
            }
            transitionSet.addListener(object : Transition.TransitionListener {
                override fun onTransitionCancel(transition: Transition?) {
                    LogUtils.debugWithTag(TAG, "createRecycleViewFadeAnim onTransitionCancel")
                }

                override fun onTransitionEnd(transition: Transition?) {
                    LogUtils.debugWithTag(TAG, "createRecycleViewFadeAnim onTransitionEnd 1")
                    this@with.itemAnimator = backupItemAnim
                    transitionSet.removeListener(this)
                }

                override fun onTransitionPause(transition: Transition?) {
                    LogUtils.debugWithTag(TAG, "createRecycleViewFadeAnim onTransitionPause")
                }

                override fun onTransitionResume(transition: Transition?) {
                    LogUtils.debugWithTag(TAG, "createRecycleViewFadeAnim onTransitionResume")
                }

                override fun onTransitionStart(transition: Transition?) {
                    LogUtils.debugWithTag(TAG, "createRecycleViewFadeAnim onTransitionStart")
                }
            })
            itemAnimator = null
            TransitionManager.beginDelayedTransition(this, transitionSet)
            val layoutManager = this.layoutManager
            // Managers other than LinearLayoutManager fall back to position 0, so such lists
            // return to the top.
            val firstVisibleItemPosition: Int = if (layoutManager is LinearLayoutManager) {
                layoutManager.findFirstVisibleItemPosition()
            } else  {
                0
            }
            LogUtils.debugWithTag(TAG, "createRecycleViewFadeAnim firstVisibleItemPosition=" + firstVisibleItemPosition)
            // Setting the same adapter again rebinds every item at the new width, and the scroll
            // below keeps the first visible item in place.
            this.adapter = this.adapter
            this.scrollToPosition(firstVisibleItemPosition)
        }
    }

    /**
     * An empty list widens through the width animator; otherwise the list jumps to full width,
     * which hidePreview set, and its rows fade. The divider and content then slide from the
     * collapsed edge off screen: with 560 px collapsed, a 24 px gap and a 1600 px screen, the
     * divider moves 560 to 1600 and the content 584 to 1624. The offsets are absolute because,
     * while hiding, onLayout leaves the children at FrameLayout's start edge.
     */
    fun hidePreviewContent(recyclerView: RecyclerView?, isEmptyList: Boolean) {
        LogUtils.debugWithTag(TAG, "doHidePreviewContentAnim isEmptyList: $isEmptyList")
        val animator: Animator? = if (isEmptyList) createWidthAnimator(true) else {
            fadeRecyclerView(recyclerView)
            null
        }
        val screenWidth = getScreenWidth()
        val (dividerEnd, contentEnd) = if (isRtl()) {
            divider?.translationX = -collapsedWidth.toFloat()
            contentContainer?.translationX = -(collapsedWidth.toFloat() + fragmentGapWidth)
            -screenWidth.toFloat() to -(screenWidth.toFloat() + fragmentGapWidth)
        } else {
            divider?.translationX = collapsedWidth.toFloat()
            contentContainer?.translationX = collapsedWidth.toFloat() + fragmentGapWidth
            screenWidth.toFloat() to screenWidth.toFloat() + fragmentGapWidth
        }
        createSlideAnimator(dividerEnd, contentEnd, animator).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    LogUtils.debugWithTag(TAG, "doHidePreviewContentAnim onAnimationEnd")
                    super.onAnimationEnd(animation)
                    this@apply.removeAllListeners()
                    // Clearing the flag before requestLayout lets the next onLayout place the
                    // panes in a row, with the content beyond the full-width list.
                    hiding = false
                    divider?.translationX = 0f
                    contentContainer?.translationX = 0f
                    requestLayout()
                }
            })
        }.start()
    }

    /**
     * The mirror of hidePreviewContent: the divider and content start a screen width away and
     * slide in to the collapsed edge, negated for right-to-left. setPreviewVisible passes its
     * animation argument here as isEmptyList, which chooses width animation over the fade.
     */
    fun showPreviewContent(recyclerView: RecyclerView?, isEmptyList: Boolean) {
        LogUtils.debugWithTag(TAG, "doShowPreviewContentAnim isEmptyList: $isEmptyList")
        val animator: Animator? = if (isEmptyList) createWidthAnimator(false) else {
            fadeRecyclerView(recyclerView)
            null
        }
        val screenWidth = getScreenWidth()
        val (dividerEnd, contentEnd) = if (isRtl()) {
            divider?.translationX = -screenWidth.toFloat()
            contentContainer?.translationX = -(screenWidth.toFloat() + fragmentGapWidth)
            -(collapsedWidth.toFloat()) to -(collapsedWidth.toFloat() + fragmentGapWidth)
        } else {
            divider?.translationX = screenWidth.toFloat()
            contentContainer?.translationX = screenWidth.toFloat() + fragmentGapWidth
            collapsedWidth.toFloat() to collapsedWidth.toFloat() + fragmentGapWidth
        }
        createSlideAnimator(dividerEnd, contentEnd, animator).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    LogUtils.debugWithTag(TAG, "doShowPreviewContentAnim onAnimationEnd")
                    super.onAnimationEnd(animation)
                    this@apply.removeAllListeners()
                    showing = false
                    divider?.translationX = 0f
                    contentContainer?.translationX = 0f
                    requestLayout()
                }
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    LogUtils.debugWithTag(TAG, "doShowPreviewContentAnim onAnimationStart")
                }
            })
        }.start()
    }

    /**
     * Reads the divider attribute again so a theme change in the new configuration reaches the
     * divider.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        dividerColor = ColorUtils.getAttrColor(context, R.attr.couiColorDivider)
        setDividerColor(dividerColor)
    }

    /**
     * While animating, the FrameLayout positions are kept so translationX works from the start
     * edge. At rest the panes sit in a row from the start edge using their measured sizes: a 560
     * px list, a 24 px divider at 560 to 584, and content from 584. A missing child skips this
     * layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (showing || hiding) {
            applyHeaderPadding()
            return
        }
        val totalWidth = measuredWidth
        val listWidth = (listContainer ?: return).width
        val listHeight = (listContainer ?: return).height
        val dividerWidth = (divider ?: return).width
        val dividerHeight = (divider ?: return).height
        val contentWidth = (contentContainer ?: return).width
        val contentHeight = (contentContainer ?: return).height
        if (isRtl()) {
            listContainer?.layout(
                totalWidth - listWidth, 0,
                totalWidth, listHeight
            )
            divider?.layout(
                totalWidth - listWidth - dividerWidth, 0,
                totalWidth - listWidth, dividerHeight
            )
            contentContainer?.layout(
                totalWidth - listWidth - dividerWidth - contentWidth, 0,
                totalWidth - listWidth - dividerWidth, contentHeight
            )
        } else {
            listContainer?.layout(0, 0, listWidth, listHeight)
            divider?.layout(listWidth, 0, listWidth + dividerWidth, dividerHeight)
            contentContainer?.layout(
                listWidth + dividerWidth, 0,
                listWidth + dividerWidth + contentWidth, contentHeight
            )
        }
        applyHeaderPadding()
    }

    /**
     * The first pass uses FrameLayout's rules; each child is then measured again. A positive size
     * passed to getChildMeasureSpec yields an exact spec: the list is capped at this view's width,
     * and the content always gets its screen-based width, even when hidden, so it can slide in.
     * Heights keep the parent's spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val totalWidth = measuredWidth
        val listWidth = getCurrentListWidth()
        val contentWidth = currentChildContentWidth
        val dividerWidth = fragmentGapWidth

        measureChild(listContainer,
            ViewGroup.getChildMeasureSpec(
            widthMeasureSpec, 0, min(totalWidth, listWidth)
        ), heightMeasureSpec)

        measureChild(contentContainer, ViewGroup.getChildMeasureSpec(
            widthMeasureSpec,
            0,
            contentWidth
        ),
            heightMeasureSpec
        )
        measureChild(divider, ViewGroup.getChildMeasureSpec(
            widthMeasureSpec,
            0,
            dividerWidth
        ),
            heightMeasureSpec
        )
    }

    /**
     * listWidth is set to the full width before the flags change, so a non-empty list jumps at
     * once. Without animation hiding stays false, and after pendingVisibility clears,
     * getCurrentListWidth returns the measured width.
     */
    fun hidePreview(withAnim: Boolean, recyclerView: RecyclerView? = null, isEmptyList: Boolean = false) {
        if (!pendingVisibility) {
            return
        }
        hiding = withAnim
        listWidth = measuredWidth
        if (hiding) {
            hidePreviewContent(recyclerView, isEmptyList)
        }
        requestLayout()
        requestTabLayoutLayout()
        pendingVisibility = false
    }

    /**
     * commitAllowingStateLoss lets the transaction run after the state is saved, at the cost of
     * losing it if the activity is recreated.
     */
    fun addListFragment(
        fragmentManager: FragmentManager,
        fragment: Fragment,
        tags: String,
    ) {
        listContainer?.let { fragmentManager.beginTransaction().replace(it.id, fragment, tags).commitAllowingStateLoss() }
    }

    /**
     * Shows the preview even when visible is false: the list collapses at once, and only a true
     * value starts the slide animation.
     */
    fun setPreviewVisible(visible: Boolean = false, recyclerView: RecyclerView? = null, animation: Boolean = false) {
        pendingVisibility = true
        listWidth = collapsedWidth
        showing = visible
        if (showing) {
            showPreviewContent(recyclerView, animation)
        }
        requestLayout()
    }

    fun replaceContentFragment(fragmentManager: FragmentManager, fragment: Fragment) {
        contentContainer?.let { fragmentManager.beginTransaction().replace(it.id, fragment).commitAllowingStateLoss() }
    }

    /**
     * Looks the fragment up by the content pane's id, so it finds whatever replaceContentFragment
     * last placed there.
     */
    fun findContentFragment(fragmentManager: FragmentManager): Fragment? =
        contentContainer?.let { fragmentManager.findFragmentById(it.id) }

    /**
     * Finds the tab layout inside the list fragment's view and posts its relayout so it runs after
     * the current pass; it does nothing if the fragment or view is missing.
     */
    fun requestTabLayoutLayout() {
        listContainer?.getFragment<Fragment?>()?.view?.findViewById<View>(R.id.tab_layout)?.let { tabLayout ->
            tabLayout.post {
                tabLayout.requestLayout()
            }
        }
    }

    companion object {
        private const val TAG = "PreviewParentChildLayout"
    }
}
