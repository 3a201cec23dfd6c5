/*
 * Adds a one-shot highlight animation to a COUI switch preference row. A caller sets
 * shouldAnimate. On the next bind, if the preference is visible and unchecked, the row's appear
 * animation is posted, and its callback then posts the disappear animation. onDetached removes the
 * most recently posted runnables if they are still pending.
 */
package com.velvatra.setting.ui.function

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceViewHolder
import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout
import com.coui.appcompat.preference.COUISwitchPreference
import com.velvatra.common.utils.FileManagerLog

class ThirdAppSearchSwitchPreference @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.preference.R.attr.switchPreferenceStyle,
    defStyleRes: Int = 0
) : COUISwitchPreference(context, attrs, defStyleAttr, defStyleRes) {

    private var rootView: COUICardListSelectedItemLayout? = null

    // 为true时在下次绑定视图时播放一次动画
    private var shouldAnimate = false

    /**
     * Hold only the most recently posted runnables, which are the only ones onDetached can cancel.
     */
    private var appearRunnable: Runnable? = null
    private var disappearRunnable: Runnable? = null

    fun setShouldAnimate(should: Boolean) {
       this.shouldAnimate = should
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Only item views of type COUICardListSelectedItemLayout can animate; otherwise rootView
        // is null and startAnim drops the request.
        rootView = holder?.itemView as? COUICardListSelectedItemLayout
        FileManagerLog.errorWithTag(TAG, "onBindVH item:${holder?.itemView}")
        startAnim()
    }

    override fun onDetached() {
        super.onDetached()
        rootView?.removeCallbacks(appearRunnable)
        rootView?.removeCallbacks(disappearRunnable)
    }

    fun startAnim() {
        // A hidden or checked preference returns before the flag is cleared, so the request stays
        // pending for a later bind.
        if (!isVisible || isChecked) {
            FileManagerLog.warnWithTag(TAG, "startAnim preference is gone or is Checked:$isChecked")
            return
        }

        FileManagerLog.warnWithTag(TAG, "startAnim anim: $shouldAnimate rootView:$rootView")
        if (!shouldAnimate) {
            return
        }

        // Cleared before the null check on rootView, so each request plays at most once, even when
        // there is no view to animate.
        shouldAnimate = false
        rootView?.let { view ->
            startAppearAnimation(view) { startDisappearAnimation(view) }
        }
    }

    /**
     * Runs the appear animation after 400 ms and then the callback. In startAnim, that callback runs the disappear animation 500 ms
     * later, about 900 ms after the start.
     */
    fun startAppearAnimation(view: COUICardListSelectedItemLayout, animEndCallback: () -> Unit) {
        FileManagerLog.debugWithTag(TAG, "startAppearAnimation start ....")
        val runnable = Runnable {
            FileManagerLog.debugWithTag(TAG, "startAppearAnimation running ....")
            view.startAppearAnimation()
            animEndCallback()
        }
        appearRunnable = runnable
        view.postDelayed(runnable, 400)
    }

    /**
     * Posted from the appear runnable, so its 500 ms delay counts from when the appear animation
     * starts.
     */
    fun startDisappearAnimation(view: COUICardListSelectedItemLayout) {
        FileManagerLog.debugWithTag(TAG, "startDisAppearAnimation start...")
        val runnable = Runnable {
            FileManagerLog.debugWithTag(TAG, "startDisAppearAnimation running ....")
            view.startDisappearAnimation()
        }
        disappearRunnable = runnable
        view.postDelayed(runnable, 500)
    }

    companion object {
        private const val TAG = "ThirdAppSearchSwitchPref"
    }
}
