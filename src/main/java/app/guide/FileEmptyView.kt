/*
 * Shows an empty-state screen made of an optional effect animation, a main message, a description
 * and a guide link. setEmptyVisible toggles the inflated root and starts or stops the animation.
 * When the screen is shown, it also posts updateLayoutPosition to run after layout. That method
 * measures the message text, then walks the parent chain through computeVisibleBounds to find the
 * lowest visible view above the message, and turns that position into a top margin. The mVisible
 * and mBottle fields carry these positions between the two methods, and mVisibleTop also serves as
 * a once-only flag.
 */
package app.guide

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.velvatra.common.DimenRes
import com.velvatra.common.LayoutResIds
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.EmptyViewLayoutHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StatusBarUtils
import com.velvatra.common.utils.AndroidCompatUtils
import com.oplus.anim.EffectiveAnimationView
import com.coui.appcompat.textutil.COUIChangeTextUtil
import com.coui.appcompat.textviewcompatutil.COUITextViewCompatUtil

class FileEmptyView(context: Context) : ConstraintLayout(context) {

    private var rootView: View? = null

    private var contentLayout: LinearLayout? = null

    private var emptyAnimationView: AppCompatImageView? = null

    private var emptyBottleText: TextView? = null

    private var emptyDesText: TextView? = null

    private var guideText: TextView? = null

    private var layoutChangeListener: OnLayoutChangeListener? = null

    private var parentLayoutChangeListener: OnLayoutChangeListener? = null

    /**
     * Lowest bottom of a visible view found above the message, where -1 means not yet found. Once
     * it is set it is never reset.
     */
    private var mVisibleTop = -1

    /**
     * Upper limit for views counted above the message. It starts at the root's bottom and is
     * lowered to the top of any visible view found below the message.
     */
    private var mVisibleBottom = -1

    /**
     * Top and bottom of the message text, refreshed on every updateLayoutPosition call.
     */
    private var mBottleTop = -1

    private var mBottleBottom = -1

    /**
     * Last value given to setEmptyVisible, and GONE until the first call.
     */
    private var mEmptyVisibility = GONE

    init {
        initViews(context)
    }

    fun getEmptyVisibility(): Int = mEmptyVisibility

    fun initViews(context: Context) {
        // Inflating with a non-null root attaches the layout to this view and returns this view,
        // so rootView is the view itself.
        rootView = LayoutInflater.from(context).inflate(LayoutResIds.empty_layout, this)
        contentLayout = rootView?.findViewById(ViewIdResIds.empty_content_layout)
        emptyBottleText = rootView?.findViewById(ViewIdResIds.emptybottle)
        emptyDesText = rootView?.findViewById(ViewIdResIds.empty_des_tv)
        guideText = rootView?.findViewById(ViewIdResIds.guide_tv)
        guideText?.let {
            COUIChangeTextUtil.adaptFontSize(it, 4)
            COUITextViewCompatUtil.setPressRippleDrawable(it)
        }
        emptyAnimationView = rootView?.findViewById(ViewIdResIds.empty_eav)
    }

    /**
     * Does nothing unless the animation view is an EffectiveAnimationView and s() returns true. In
     * that case it calls l() and then A().
     */
    fun stopEmptyAnimation() {
        val animationView = emptyAnimationView as? EffectiveAnimationView
        if (animationView?.s() == true) {
            animationView.l()
            animationView.A()
        }
    }

    fun setEmptyAnimation(asset: String) {
        val animationView = emptyAnimationView as? EffectiveAnimationView
        // While s() is true no new asset is set and the call is only logged.
        if (animationView?.s() == true) {
            LogUtils.debugWithTag(TAG, "setEmptyAnimation: animation is already playing, skip")
        } else {
            animationView?.setAnimation(asset)
        }
    }

    fun setEmptyText(text: CharSequence) {
        emptyBottleText?.apply {
            setText(text)
            // LinkMovementMethod makes any link spans in the text respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    fun setEmptyTextViewId(resId: Int) {
        emptyBottleText?.setText(resId)
    }

    fun setEmptyVisible(visibility: Int) {
        mEmptyVisibility = visibility
        // Visibility is written only when it differs from the current value.
        if (rootView?.visibility != visibility) {
            rootView?.visibility = visibility
        }
        if (visibility == VISIBLE) {
            // Posted so it runs after the pending layout pass, when the tops, bottoms and measured
            // heights read by updateLayoutPosition are set.
            rootView?.post {
                updateLayoutPosition()
            }
        }
        val animationView = emptyAnimationView as? EffectiveAnimationView
        if (animationView != null) {
            // When the view is shown, y() is called only if s() is false. When it is hidden, l()
            // runs only if s() is true, and A() runs in either case.
            if (visibility == VISIBLE) {
                if (!animationView.s()) {
                    animationView.y()
                }
            } else {
                if (animationView.s()) {
                    animationView.l()
                }
                animationView.A()
            }
        }
    }

    fun addChildView(view: View) {
        // Added after the children already inflated into the content layout.
        contentLayout?.addView(view)
    }

    override fun onDetachedFromWindow() {
        val animationView = emptyAnimationView as? EffectiveAnimationView
        if (animationView != null) {
            AndroidCompatUtils.clearAnimation(animationView)
        }
        layoutChangeListener = null
        parentLayoutChangeListener = null
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        if (emptyAnimationView != null) {
            // The helper decides the animation view's visibility from the measured height on every
            // pass, overriding any earlier setting.
            emptyAnimationView!!.visibility = EmptyViewLayoutHelper.getEmptyViewVisibility(context, height)
        }
        EmptyViewLayoutHelper.scaleEmptyContentImage(emptyAnimationView, width, height)
    }

    /**
     * Walks up the view hierarchy (until the content root) and records the lowest visible
     * child bottom above the bottle text and the highest visible child top below it.
     */
    fun computeVisibleBounds(parent: ViewGroup? = null) {
        // Without an argument the search starts at this view's parent, which must exist and be a
        // ViewGroup or the cast throws.
        val group = parent ?: (rootView?.parent as ViewGroup)
        val grandParent = group.parent
        // Recursing before scanning means outer ancestors are scanned first, stopping at the
        // activity content root. Each level compares child positions in its own coordinates.
        if ((grandParent != null) && (grandParent is ViewGroup && group.id != android.R.id.content)) {
            computeVisibleBounds(grandParent)
        }
        val count = group.childCount
        for (i in 0..count) {
            val childView = group.getChildAt(i)
            if (childView == null) {
                continue
            }
            if (childView.visibility != View.VISIBLE) {
                LogUtils.warnWithTag(
                    TAG,
                    "getVisibleTop childView do not need this view: top:${childView.top}  b:${childView.bottom} v:${childView.visibility} h:${childView.measuredHeight} y:${childView.y} ${childView} "
                )
                continue
            }
            val childBottom: Int = childView.top + childView.measuredHeight
            // Example: the message spans 300 to 340 and mVisibleBottom is 1000. A visible child at
            // top 0 with height 120 ends at 120, so mVisibleTop becomes 120. A later child ending
            // at 200 raises it to 200, because the largest qualifying bottom wins.
            if (childView.top < mBottleTop && childBottom < mVisibleBottom && (mVisibleTop <= childBottom)) {
                mVisibleTop = childBottom
                LogUtils.info(
                    TAG,
                    "update visibleTop  ${childBottom}  top:${childView.top}  H:${childView.measuredHeight}  y:${childView.y}  bottom:${childView.bottom} child:$childView"
                )
            }
            // A child that starts below the message bottom lowers mVisibleBottom to its top. For
            // example, a child at 900 with the message ending at 340 lowers it to 900, which then
            // caps later candidates for mVisibleTop.
            if ((mBottleBottom + 1) <= childView.top && childView.top < mVisibleBottom) {
                mVisibleBottom = childView.top
                LogUtils.info(TAG, "update visibleBottom  ${mVisibleBottom} child:$childView")
            }
        }
    }

    /**
     * Shifts the empty view by a top margin so that it starts right below the lowest visible
     * view found above the bottle text.
     */
    fun updateLayoutPosition() {
        if (emptyBottleText == null || rootView == null) {
            return
        }
        // These three values are read on every call, even after the margin has already been
        // applied.
        mVisibleBottom = rootView!!.bottom
        mBottleTop = emptyBottleText!!.top
        mBottleBottom = (emptyBottleText!!.top + emptyBottleText!!.measuredHeight)
        // Bounds are searched only while mVisibleTop is -1, so after one successful search the
        // margin is never recomputed.
        if (mVisibleTop == -1) {
            computeVisibleBounds()
            if (mVisibleTop == -1) {
                return
            }
            val root = rootView ?: return
            val appbarLayoutHeight = resources.getDimension(DimenRes.appbar_layout_height)
            val rootTop = root.top
            // If the root's top is less than the app bar height, as at top 0, the status bar
            // height is the reference. Otherwise the root's own top is the reference.
            val visibleTop =
                if (rootTop < appbarLayoutHeight) StatusBarUtils.getStatusBarHeight() else rootTop
            // Example: mVisibleTop 420 with a reference of 80 gives a top margin of 340.
            val topMargin = mVisibleTop - visibleTop
            val layoutParams: ViewGroup.LayoutParams = root.getLayoutParams()
            // Only coordinator and relative layout params receive the margin, and other types are
            // reassigned unchanged.
            if (layoutParams is CoordinatorLayout.LayoutParams) {
                layoutParams.topMargin = topMargin
            } else if (layoutParams is RelativeLayout.LayoutParams) {
                layoutParams.topMargin = topMargin
            }
            // Reassigning the params requests a new layout, so the margin takes effect.
            setLayoutParams(layoutParams)
        }
    }

    fun setGuideText(visibility: Int, text: String) {
        guideText?.apply {
            this.visibility = visibility
            setText(text)
        }
    }

    /**
     * A null listener clears any previous click handler.
     */
    fun setGuideText(visibility: Int, text: String, listener: OnClickListener?) {
        guideText?.let {
            it.visibility = visibility
            it.text = text
            it.setOnClickListener(listener)
        }
    }

    fun setEmptyDes(visibility: Int, text: String) {
        emptyDesText?.apply {
            setVisibility(visibility)
            setText(text)
        }
    }

    companion object {
        private const val TAG = "FileEmptyView"
    }
}
