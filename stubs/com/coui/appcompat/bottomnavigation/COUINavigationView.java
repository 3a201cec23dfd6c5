package com.coui.appcompat.bottomnavigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Stand-in for the com.coui widget kit's COUINavigationView: a material bottom navigation bar
 * that slides in from below and out again, telling a listener each step.
 */
public class COUINavigationView extends BottomNavigationView {
    private static final long ANIMATION_DURATION = 300L;

    /** Told of the show and hide slides: start, each step (offset in pixels) and end. */
    public interface OnAnimatorShowHideListener {
        void onAnimationShowStart();

        void onAnimationHideEnd();

        void onAnimationShowUpdate(int offset);

        void onAnimationHideUpdate(int offset);

        void onAnimationShowEnd();

        void onAnimationHideStart();
    }

    private OnAnimatorShowHideListener mShowHideListener;
    private ValueAnimator mAnimator;
    private int mItemLayoutType;

    public COUINavigationView(Context context) {
        super(context);
    }

    public COUINavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUINavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnAnimatorShowHideListener(OnAnimatorShowHideListener listener) {
        mShowHideListener = listener;
    }

    /** 0 lays an item's icon beside its label (wide bars), 1 stacks them. */
    public void setItemLayoutType(int type) {
        mItemLayoutType = type;
        setItemHorizontalTranslationEnabled(type == 0);
    }

    public int getItemLayoutType() {
        return mItemLayoutType;
    }

    /** Slides the bar up into place. */
    public void startShowAnimation() {
        slide(true);
    }

    /** Slides the bar down out of sight. */
    public void startHideAnimation() {
        slide(false);
    }

    /** Moves the bar below its place, sliding when [animate] is true. */
    public void moveOut(boolean animate) {
        if (animate) {
            slide(false);
        } else {
            cancelSlide();
            setTranslationY(getHeight());
        }
    }

    private void cancelSlide() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void slide(final boolean show) {
        cancelSlide();
        float target = show ? 0f : getHeight();
        mAnimator = ValueAnimator.ofFloat(getTranslationY(), target);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            setTranslationY(value);
            if (mShowHideListener != null) {
                if (show) {
                    mShowHideListener.onAnimationShowUpdate((int) value);
                } else {
                    mShowHideListener.onAnimationHideUpdate((int) value);
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mShowHideListener != null) {
                    if (show) {
                        mShowHideListener.onAnimationShowStart();
                    } else {
                        mShowHideListener.onAnimationHideStart();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mShowHideListener != null) {
                    if (show) {
                        mShowHideListener.onAnimationShowEnd();
                    } else {
                        mShowHideListener.onAnimationHideEnd();
                    }
                }
            }
        });
        mAnimator.start();
    }
}
