/*
 * Chains animations: when the animation it observes ends, this listener starts the first set and
 * strips every listener from the second set.
 */
package com.oplus.filemanager.parentchild.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

class AnimatorChainEndListener(private val first: AnimatorSet, private val second: AnimatorSet) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        first.start()
        second.removeAllListeners()
    }
}
