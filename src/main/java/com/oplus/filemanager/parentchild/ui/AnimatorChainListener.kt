/*
 * Links two animator sets: once the watched animation finishes, the first set is started and all
 * listeners on the second set are removed.
 */
package com.oplus.filemanager.parentchild.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

class AnimatorChainListener(private val first: AnimatorSet, private val second: AnimatorSet) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        first.start()
        second.removeAllListeners()
    }
}
