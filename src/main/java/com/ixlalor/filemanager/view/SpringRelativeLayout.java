/*
 * Shifts chosen children up or down while a list over-scrolls and springs them back. The edge
 * effects from createEdgeEffectFactory turn each pull into a stored shift, drawChild translates
 * the registered children by it, and a release, a fling or a later touch scroll starts a spring
 * that drives the shift back to 0. The last pulled edge is remembered so that a touch scroll can
 * end a shift no release handled.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.RelativeLayout;

import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

/**
 * A layout whose registered lists spring back after an over-scroll instead of showing the glow:
 * the list's edge effects (from {@link #createEdgeEffectFactory()}) shift the registered children
 * while pulled, and a spring brings them back on release or fling.
 */
public class SpringRelativeLayout extends RelativeLayout {

    /**
     * 850, the mean of the library's medium (1500) and low (200) stiffness.
     */
    private static final float STIFFNESS = (SpringForce.STIFFNESS_MEDIUM + SpringForce.STIFFNESS_LOW) / 2;

    private static final float DAMPING_RATIO = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY;

    /**
     * Scales a fling's speed into the spring's start velocity and a pull into the shift; its sign
     * gives the direction.
     */
    private static final float VELOCITY_MULTIPLIER = 0.3f;

    /**
     * The animated property is the shift itself, so each spring frame goes through
     * setDampedScrollShift and redraws.
     */
    private static final FloatPropertyCompat<SpringRelativeLayout> DAMPED_SCROLL =
            new FloatPropertyCompat<SpringRelativeLayout>("dampedScroll") {
                @Override
                public float getValue(SpringRelativeLayout layout) {
                    return layout.dampedScrollShift;
                }

                @Override
                public void setValue(SpringRelativeLayout layout, float value) {
                    layout.setDampedScrollShift(value);
                }
            };

    /**
     * Ids of the children that follow the shift; other children stay in place.
     */
    private final SparseBooleanArray springViews = new SparseBooleanArray();

    private final SpringAnimation spring;

    private float dampedScrollShift;

    private SpringEdgeEffect activeEdge;

    public SpringRelativeLayout(Context context) {
        this(context, null);
    }

    public SpringRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpringRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The spring rests at 0, the unshifted position.
        spring = new SpringAnimation(this, DAMPED_SCROLL, 0);
        spring.setSpring(new SpringForce(0).setStiffness(STIFFNESS).setDampingRatio(DAMPING_RATIO));
    }

    /** The child with this id moves with the over-scroll. */
    public void addSpringView(int id) {
        springViews.put(id, true);
    }

    public EdgeEffectFactory createEdgeEffectFactory() {
        return new SpringEdgeEffectFactory();
    }

    /**
     * Makes the edge effects of a list or grid (direction 1 is its top, 3 its bottom), and of a
     * RecyclerView through the same method.
     */
    public static class EdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

        public EdgeEffect createEdgeEffect(View view, int direction) {
            return new EdgeEffect(view.getContext());
        }

        @Override
        protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
            // Forwarding to the View overload lets one override serve lists, grids and
            // RecyclerViews.
            return createEdgeEffect((View) view, direction);
        }
    }

    /** A list scrolled by touch while shifted: the shift springs back from where it is. */
    public void onListTouchScroll() {
        // Acts only while a pulled shift is left standing with no spring running; clearing
        // activeEdge keeps further scroll events from restarting the spring.
        if (activeEdge != null && !spring.isRunning() && dampedScrollShift != 0) {
            activeEdge = null;
            finishScrollWithVelocity(0);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Unregistered children, and every child while there is no shift, draw normally.
        if (dampedScrollShift != 0 && springViews.get(child.getId())) {
            // The translation is undone after this child so it does not carry over to the next
            // one.
            int saved = canvas.save();
            canvas.translate(0, dampedScrollShift);
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(saved);
            return result;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private void setDampedScrollShift(float shift) {
        if (shift != dampedScrollShift) {
            dampedScrollShift = shift;
            // Invalidating only on a change spares a redraw when a spring frame leaves the value
            // unchanged.
            invalidate();
        }
    }

    private void finishScrollWithVelocity(float velocity) {
        // The velocity and start value are set before start, so the spring leaves from the current
        // shift at the given speed.
        spring.setStartVelocity(velocity);
        spring.setStartValue(dampedScrollShift);
        spring.start();
    }

    private class SpringEdgeEffectFactory extends EdgeEffectFactory {

        @Override
        public EdgeEffect createEdgeEffect(View view, int direction) {
            switch (direction) {
                case DIRECTION_TOP:
                    return new SpringEdgeEffect(getContext(), VELOCITY_MULTIPLIER);
                case DIRECTION_BOTTOM:
                    return new SpringEdgeEffect(getContext(), -VELOCITY_MULTIPLIER);
                default:
                    // Left and right edges get a plain glowing effect.
                    return super.createEdgeEffect(view, direction);
            }
        }
    }

    private class SpringEdgeEffect extends EdgeEffect {

        private final float velocityMultiplier;

        private float distance;

        SpringEdgeEffect(Context context, float velocityMultiplier) {
            super(context);
            this.velocityMultiplier = velocityMultiplier;
        }

        @Override
        public boolean draw(Canvas canvas) {
            // Nothing is drawn, so no glow appears, and false asks for no further frame.
            return false;
        }

        @Override
        public void onAbsorb(int velocity) {
            // A fling into the edge hands its speed to the spring: 2000 px/s starts it at 600 from
            // the top edge, at -600 from the bottom.
            distance = 0;
            finishScrollWithVelocity(velocity * velocityMultiplier);
        }

        @Override
        public void onPull(float deltaDistance, float displacement) {
            activeEdge = this;
            // A new pull stops a running spring so the shift follows the finger.
            spring.cancel();
            // Each pull adds a third of the multiplier: a top pull of 0.05 adds 0.005, which on a
            // 1000 px tall layout shifts the children 5 px down; the bottom edge's negative
            // multiplier shifts them up.
            distance += deltaDistance * (velocityMultiplier / 3f);
            setDampedScrollShift(distance * getHeight());
        }

        @Override
        public void onRelease() {
            // The next pull counts from zero again, while the spring takes the shift back from
            // where it stands.
            distance = 0;
            finishScrollWithVelocity(0);
        }
    }
}
