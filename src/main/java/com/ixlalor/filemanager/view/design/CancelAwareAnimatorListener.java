/*
 * Animator listener that calls onAnimationFinished only when an animation ends without being
 * cancelled since its last start. Subclasses override that hook.
 */
package com.ixlalor.filemanager.view.design;

import android.animation.Animator;

public class CancelAwareAnimatorListener implements Animator.AnimatorListener {

    private boolean cancelled;

    public void onAnimationFinished(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
        cancelled = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled) {
            onAnimationFinished(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Cancel is reported before end, so the end that follows skips the hook.
        cancelled = true;
    }
}
