/*
 * Image view that gives press feedback through PressFeedbackHelper: pressing down starts the
 * feedback, and lifting or cancelling releases it.
 */
package com.oplus.filemanager.recent.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.coui.appcompat.pressfeedback.PressFeedbackHelper
import com.velvatra.common.utils.LogUtils

class PressFeedBackImage : AppCompatImageView {
    /**
     * Delegates so both constructors attach the feedback.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LogUtils.debugWithTag(TAG, "init")
        attachPressFeedback(this)
    }

    private fun attachPressFeedback(view: View) {
        val feedbackUtils = PressFeedbackHelper(view, 0)
        // This takes the view's single OnTouchListener slot, so a later setOnTouchListener call
        // replaces the feedback. Returning false leaves the event unconsumed, so normal click
        // handling still runs.
        view.setOnTouchListener { view1: View?, motionEvent: MotionEvent? ->
            when (motionEvent?.action) {
                MotionEvent.ACTION_DOWN -> {
                    feedbackUtils.executeFeedback(true)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    feedbackUtils.executeFeedback(false)
                }
            }
            false
        }
    }
}

private const val TAG = "PressFeedBackImage"
