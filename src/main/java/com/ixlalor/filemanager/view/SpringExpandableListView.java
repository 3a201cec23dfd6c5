/*
 * Turns each vertical over-scroll into a pull on its top or bottom spring edge effect and releases
 * both when the gesture ends. The list itself never moves past its ends, so any springing is drawn
 * by the parent layout. Until setEdgeEffectFactory is called the list behaves as a plain
 * expandable list.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EdgeEffect;
import android.widget.ExpandableListView;

/**
 * An expandable list whose over-scroll pulls the edge effects of its SpringRelativeLayout (set with
 * setEdgeEffectFactory), so the list springs back instead of glowing.
 */
public class SpringExpandableListView extends ExpandableListView {

    private SpringRelativeLayout.EdgeEffectFactory edgeEffectFactory;

    private EdgeEffect topEdgeEffect;

    private EdgeEffect bottomEdgeEffect;

    /**
     * Off by default, so only touch drags pull the edges.
     */
    private boolean overScrollNested;

    public SpringExpandableListView(Context context) {
        super(context);
    }

    public SpringExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEdgeEffectFactory(SpringRelativeLayout.EdgeEffectFactory factory) {
        this.edgeEffectFactory = factory;
        // Both edges come from the same factory, which gives the top and bottom their opposite
        // directions.
        topEdgeEffect = factory.createEdgeEffect(this, SpringRelativeLayout.EdgeEffectFactory.DIRECTION_TOP);
        bottomEdgeEffect = factory.createEdgeEffect(this, SpringRelativeLayout.EdgeEffectFactory.DIRECTION_BOTTOM);
    }

    /** Whether an over-scroll that a nested scroll hands on also pulls the edges. */
    public void setOverScrollNested(boolean overScrollNested) {
        this.overScrollNested = overScrollNested;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The pull is the over-scroll as a share of the view height: deltaY -30 on a 600 px list
        // pulls the top edge by 0.05, since a negative delta goes past the top.
        if (edgeEffectFactory != null && (isTouchEvent || overScrollNested) && deltaY != 0 && getHeight() > 0) {
            EdgeEffect edge = deltaY < 0 ? topEdgeEffect : bottomEdgeEffect;
            edge.onPull(Math.abs(deltaY) / (float) getHeight(), 0.5f);
        }
        // Horizontal values and the maximum over-scroll are passed as 0, so the list never scrolls
        // past its content; the visible shift comes only from the edge effects.
        return super.overScrollBy(0, deltaY, 0, scrollY, 0, scrollRangeY, 0, 0, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Lifting or cancelling the gesture releases both edges, which springs the shift back to
        // rest.
        if (edgeEffectFactory != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            topEdgeEffect.onRelease();
            bottomEdgeEffect.onRelease();
        }
        return super.onTouchEvent(event);
    }
}
