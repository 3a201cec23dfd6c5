/*
 * A circular progress widget with two phases. In state 0 a rotation drawable spins and a percent
 * label shows the progress value. Any other state runs a chain of animations: a 350 ms fade swaps
 * the rotation for the circle drawable, the circle's own animation then starts, and its start
 * triggers a cross-fade from the percent group and first view to the second view. When the circle
 * animation ends, the check drawable is revealed and played. The rotation runs only while the view
 * is visible and in state 0. A listener hears when the cross-fade ends or is cancelled.
 */
package com.ixlalor.smart.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.view.design.CancelAwareAnimatorListener;

import java.text.DecimalFormat;
import java.text.Format;

public class CleanProgressView extends FrameLayout {
    /**
     * Gives two decimals. For example, 12.3456 shows as "12.35" and 0.5 shows as "0.50".
     */
    private static final Format percentFormat = new DecimalFormat("#0.00");

    /**
     * Last visibility seen by onVisibilityAggregated, used so that only real changes start or stop
     * the rotation.
     */
    private boolean visible;

    private float progress;
    private TextView percentText;
    /**
     * 0 is the in-progress phase. Any other value triggers the finish animation, and setViews
     * treats 4 as the finished layout.
     */
    private int state = 0;

    private OnPeacefulTimeListener peacefulTimeListener;

    /**
     * Views supplied from outside through setViews. They stay null until then, and every use of
     * them checks for null.
     */
    private View firstView;
    private View secondView;

    private ImageView progressImage;
    private AnimatedVectorDrawable rotationDrawable;
    private AnimatedVectorDrawable circleDrawable;
    private AnimatedVectorDrawable checkDrawable;
    private View percentGroup;

    public CleanProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clean_progress_finish_avd, this, true);
        percentGroup = findViewById(R.id.percent_group);
        percentText = findViewById(R.id.clean_percentage);
        progressImage = findViewById(R.id.circle_progress_animation);
        ImageView avdAnimation = findViewById(R.id.avd_animation);
        // The rotation and circle drawables are loaded separately and layered in setupLayers,
        // while the check drawable comes from the inflated ImageView. setupLayers must run after
        // all three are set.
        rotationDrawable = (AnimatedVectorDrawable) getContext().getDrawable(R.drawable.clean_progress_rotation_animation);
        circleDrawable = (AnimatedVectorDrawable) getContext().getDrawable(R.drawable.clean_progress_circle_animation);
        checkDrawable = (AnimatedVectorDrawable) avdAnimation.getDrawable();
        setupLayers();
    }

    private void startShowAnimation() {
        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
        animator.setDuration(350);
        animator.setInterpolator(new LinearInterpolator());

        // fade the rotation out during the first half while the circle fades in
        animator.addUpdateListener(animation -> {
            int alpha = (int) animation.getAnimatedValue();
            // Fades the rotation out twice as fast, so it is gone by the halfway point. For
            // example, 0 gives 255, 64 gives 127, 127 gives 1, and anything above 127 gives 0.
            rotationDrawable.setAlpha(alpha > 127 ? 0 : (128 - alpha) * 2 - 1);
            circleDrawable.setAlpha(alpha);
        });

        // Both the normal end and a cancel continue into the finish animation, so the sequence
        // completes even if this fade is cut short.
        animator.addListener(new CancelAwareAnimatorListener() {
            @Override
            public void onAnimationFinished(Animator animation) {
                super.onAnimationFinished(animation);
                startFinishAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                startFinishAnimation();
            }
        });

        animator.start();
    }

    private void setStateInternal(int newState, boolean forceUpdate) {
        // Repeated calls with the same state do nothing unless forced. A change from one non-zero
        // state to another replays the whole finish animation.
        if (state != newState || forceUpdate) {
            state = newState;
            if (newState == 0) {
                setPercentVisible(false);
                setDrawableVisible(rotationDrawable, true);
                setDrawableVisible(circleDrawable, false);
                setDrawableVisible(checkDrawable, false);
                // If the view or its window is hidden now, the rotation is started later by
                // onVisibilityAggregated.
                if (getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE) {
                    startRotation();
                }
            } else {
                startShowAnimation();
            }
        }
    }

    private void setDrawableVisible(Drawable drawable, boolean visible) {
        if (visible) {
            drawable.setAlpha(255);
            // Sets both alpha and visibility. The second argument false asks the drawable not to
            // restart.
            drawable.setVisible(true, false);
        } else {
            drawable.setAlpha(0);
            drawable.setVisible(false, false);
        }
    }

    private void setPercentVisible(boolean visible) {
        // true gives the finished layout: the percent group is gone and the second view is shown.
        // false gives the in-progress layout with the percent group and first view. Alphas are
        // reset in both branches to clear any values left by the cross-fade.
        if (visible) {
            percentGroup.setVisibility(GONE);
            percentGroup.setAlpha(1f);
            if (firstView != null && secondView != null) {
                firstView.setVisibility(INVISIBLE);
                secondView.setVisibility(VISIBLE);
                firstView.setAlpha(1f);
                secondView.setAlpha(1f);
            }
        } else {
            percentGroup.setVisibility(VISIBLE);
            percentGroup.setAlpha(1f);
            if (firstView != null && secondView != null) {
                firstView.setVisibility(VISIBLE);
                secondView.setVisibility(INVISIBLE);
                firstView.setAlpha(1f);
                secondView.setAlpha(0f);
            }
        }
    }

    private void setupLayers() {
        // The circle is the first layer, so the rotation is drawn on top of it.
        Drawable[] drawables = {circleDrawable, rotationDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        progressImage.setImageDrawable(layerDrawable);
        // Forced because state is already 0 here, and a normal call would do nothing.
        setStateInternal(state, true);
    }

    private void startFinishAnimation() {
        // Clearing first keeps repeated finish runs from stacking duplicate callbacks on the
        // shared circle drawable.
        circleDrawable.clearAnimationCallbacks();
        circleDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                setDrawableVisible(checkDrawable, true);
                checkDrawable.start();
            }

            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
                ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
                animator.setDuration(getResources().getInteger(R.integer.shrinkAnimTime));
                animator.setInterpolator(new LinearInterpolator());

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        // The value runs from 1 to 0, so the percent group and first view fade out
                        // over the first half and the second view fades in over the second half.
                        // For example, 0.75 gives the first view 0.5 and the second 0; 0.25 gives
                        // the first 0 and the second 0.5.
                        percentGroup.setAlpha(Float.compare(alpha, 0.5f) < 0 ? 0 : (alpha - 0.5f) * 2);
                        if (firstView != null) {
                            firstView.setAlpha(Float.compare(alpha, 0.5f) < 0 ? 0 : (alpha - 0.5f) * 2);
                        }
                        if (secondView != null) {
                            secondView.setVisibility(VISIBLE);
                            secondView.setAlpha(Float.compare(alpha, 0.5f) <= 0 ? (0.5f - alpha) * 2 : 0);
                        }
                    }
                });

                animator.addListener(new CancelAwareAnimatorListener() {
                    @Override
                    public void onAnimationFinished(Animator animation) {
                        super.onAnimationFinished(animation);
                        // The final layout is applied on both end and cancel; the listener is told
                        // which one happened.
                        setPercentVisible(true);
                        if (peacefulTimeListener != null) {
                            peacefulTimeListener.onPeacefulTimeReached(CleanProgressView.this);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        setPercentVisible(true);
                        if (peacefulTimeListener != null) {
                            peacefulTimeListener.onPeacefulTimeCancelled(CleanProgressView.this);
                        }
                    }
                });
                animator.start();
            }
        });
        // Started after the callback is registered so that onAnimationStart fires and launches the
        // cross-fade.
        circleDrawable.start();
    }

    private void startRotation() {
        if (!rotationDrawable.isRunning()) {
            rotationDrawable.start();
        }
    }

    private void stopRotation() {
        if (rotationDrawable.isRunning()) {
            rotationDrawable.stop();
        }
    }

    public void setViews(View view1, View view2) {
        if (view1 == null || view2 == null) {
            // Both views are required, because the cross-fade and layout code swap them as a pair.
            throw new IllegalArgumentException("View1 or view2 is null!");
        }
        this.firstView = view1;
        this.secondView = view2;
        // Applies the layout that matches the current state straight away, the finished one only
        // when the state is 4.
        setPercentVisible(state == 4);
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Reacts only to changes. The rotation is stopped whenever the view is hidden, and
        // restarted on show only in state 0.
        if (isVisible != visible) {
            visible = isVisible;
            if (visible) {
                if (state == 0) {
                    startRotation();
                }
            } else {
                stopRotation();
            }
        }
    }

    public void setPeacefulTimeListener(@Nullable OnPeacefulTimeListener listener) {
        this.peacefulTimeListener = listener;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Only the number is displayed; no percent sign is added here.
        percentText.setText(percentFormat.format(progress));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        percentText.setText(Integer.toString(progress));
    }

    public void setState(int state) {
        setStateInternal(state, false);
    }

    public interface OnPeacefulTimeListener {
        void onPeacefulTimeReached(CleanProgressView progressView);

        /**
         * Optional; implementers that do not care about cancellation can skip it.
         */
        default void onPeacefulTimeCancelled(CleanProgressView progressView) {

        }
    }
}
