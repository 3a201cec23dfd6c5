/*
 * Hosts the recent-files empty state: an animation view and a tip text that are looked up lazily,
 * sized on layout and given a light or dark animation asset. Touch dispatch also arbitrates with
 * the parent, so vertical drags stay with this layout while mostly horizontal drags may be taken
 * by the parent.
 */
package com.oplus.filemanager.recent.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvatra.common.utils.EmptyViewLayoutHelper
import com.velvatra.common.utils.AppState
import com.oplus.anim.EffectiveAnimationView
import resources2.IdResources
import kotlin.math.abs

class MainRecentEmptyLayout : ConstraintLayout {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // The down point is the reference for every later move; until a move shows a
                // direction, the parent is kept from intercepting.
                downX = ev.x.toInt()
                downY = ev.y.toInt()
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val interval = ev.x.toInt() - downX
                val dy = ev.y.toInt() - downY
                // For example, down at (100, 200) and a move to (160, 220) give 60 against 20, so
                // the parent may intercept; a tie counts as vertical.
                if (abs(interval) > abs(dy)) {
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent.requestDisallowInterceptTouchEvent(false)
        }
        // The event always continues to this layout's children, whatever was decided for the
        // parent.
        return super.dispatchTouchEvent(ev)
    }

    private var downX = 0
    private var downY = 0
    constructor(context: Context, attrs: AttributeSet?) : this(
        context, attrs, 0
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )
    @VisibleForTesting
    var mEmptyImageView: EffectiveAnimationView? = null
    @VisibleForTesting
    var mEmptyTv: TextView? = null
    private fun findViews() {
        // Lookup is skipped once the image view is found; if that id is absent, lookup repeats on
        // every call.
        if (mEmptyImageView == null) {
            mEmptyImageView = findViewById(IdResources.empty_iv)
            mEmptyTv = findViewById(IdResources.emptybottle)
        }
    }

    fun playEmptyAnimation() {
        prepareAnimation()
        mEmptyImageView?.let {
            if (!it.s()) {
                it.y()
            }
        }
    }

    /** Loads the empty animation (the night asset in dark mode) without playing it. */
    fun prepareAnimation() {
        findViews()
        mEmptyImageView?.let {
            if (AppState.isDarkMode(it.context)) {
                it.setAnimation("empty_file_night.json")
            } else {
                it.setAnimation("empty_file.json")
            }
        }
    }

    fun playAnimation() = playEmptyAnimation()

    override fun onLayout(isChanged: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(isChanged, left, top, right, bottom)
        findViews()
        // Visibility and scaling are recomputed only when the bounds changed, from the new height
        // and width.
        if (isChanged) {
            val height = bottom - top
            val width = right - left
            mEmptyImageView?.visibility =
                EmptyViewLayoutHelper.getEmptyViewVisibility(context, height)
            EmptyViewLayoutHelper.scaleEmptyContentImage(mEmptyImageView, width, height)
        }
    }


    fun setTipResId(resId: Int) {
        // findViews runs first so the tip can be set before the first layout pass.
        findViews()
        mEmptyTv?.setText(resId)
    }

}
