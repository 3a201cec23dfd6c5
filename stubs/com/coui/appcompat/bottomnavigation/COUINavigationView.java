package com.coui.appcompat.bottomnavigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.R;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarMenuView;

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
        // The kit's tool bars title every item, however many.
        setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
    }

    public COUINavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The kit's tool bars title every item, however many.
        setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
    }

    public COUINavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The kit's tool bars title every item, however many.
        setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
    }

    /** The kit's bar holds up to seven items (NavigationController's large-screen count), not material's five. */
    @Override
    public int getMaxItemCount() {
        return 7;
    }

    /** Material's bar measures at most five items; this one shares the width evenly among the shown items. */
    @Override
    protected NavigationBarMenuView createNavigationBarMenuView(Context context) {
        return new BottomNavigationMenuView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = getResources().getDimensionPixelSize(R.dimen.design_bottom_navigation_height);
                int shown = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getVisibility() != GONE) {
                        shown++;
                    }
                }
                int childWidth = MeasureSpec.makeMeasureSpec(shown == 0 ? 0 : width / shown, MeasureSpec.EXACTLY);
                int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getVisibility() != GONE) {
                        getChildAt(i).measure(childWidth, childHeight);
                    }
                }
                setMeasuredDimension(width, height);
            }
        };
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
