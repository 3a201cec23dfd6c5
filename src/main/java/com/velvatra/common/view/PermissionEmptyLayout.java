/*
 * Lazily finds an animation child and plays a light or dark variant of an empty-file animation. It
 * also arbitrates touch between itself and its parent by drag direction. updateEmptyAnimation
 * calls initEmptyView itself, so callers need not order the two. dispatchTouchEvent keeps the
 * press position in downX and downY for the move events that follow.
 */
package com.velvatra.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.oplus.anim.EffectiveAnimationView;

import com.velvatra.common.R;

public final class PermissionEmptyLayout extends ConstraintLayout {

    public EffectiveAnimationView emptyView;
    /**
     * Press position in this view's coordinates, recorded on each press and compared against every
     * later move.
     */
    public int downX;
    public int downY;

    public PermissionEmptyLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PermissionEmptyLayout(Context context, AttributeSet attributeSet,
                                 int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public final void initEmptyView() {
        // R.id.empty_iv is looked up only while the field is null, so a layout without it leaves
        // the field null and updateEmptyAnimation does nothing.
        if (emptyView == null) {
            emptyView = findViewById(R.id.empty_iv);
        }
    }

    public final void updateEmptyAnimation() {
        initEmptyView();
        EffectiveAnimationView effectiveAnimationView = emptyView;
        if (effectiveAnimationView != null) {
            if (com.velvatra.common.utils.CommonUtils.isDarkMode(effectiveAnimationView.getContext())) {
                effectiveAnimationView.setAlpha(0.5f);
                effectiveAnimationView.setAnimation("empty_file_night.json");
            } else {
                effectiveAnimationView.setAnimation("empty_file.json");
                effectiveAnimationView.setAlpha(1f);
            }
            // Skipping playAnimation while it already runs keeps repeated calls from restarting
            // it.
            if (!effectiveAnimationView.isAnimating()) {
                effectiveAnimationView.playAnimation();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Horizontal drags go to the parent, vertical drags stay here
        switch (ev.getAction()) {
            // MotionEvent codes: 0 down, 2 move, 1 up, 3 cancel. On press the parent is barred
            // from intercepting until the drag direction is known.
            case 0:
                this.downX = (int) ev.getX();
                this.downY = (int) ev.getY();
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case 2:
                int moveX = (int) ev.getX();
                final int moveY = (int) ev.getY();
                // Example: press at (100,100), move to (130,110): 30 > 10, so the parent may take
                // the gesture; equal distances keep it here.
                if (Math.abs(moveX - this.downX) > Math.abs(moveY - this.downY)) {
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case 1:
            case 3:
                // Lifting the bar on up or cancel leaves the parent free to intercept the next
                // gesture.
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
