/*
 * Shows MainActivity's coverLayout only while an animation runs. On start it is stretched to match
 * its parent and made visible, and on end it is shrunk to zero size and hidden. Repeat and cancel
 * do nothing.
 */
package com.oplus.filemanager.main.ui

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

class ViewToggleListener(private val mActivity: MainActivity) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        mActivity.coverLayout?.layoutParams?.let {
            it.width = 0
            it.height = 0
        }
        mActivity.coverLayout?.visibility = View.INVISIBLE
    }

    override fun onAnimationStart(animation: Animator) {
        mActivity.coverLayout?.layoutParams?.let {
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        mActivity.coverLayout?.visibility = View.VISIBLE
    }
}
