/*
 * A ViewPager whose paging can be turned off at runtime. It takes a gesture away from its children
 * once one move step goes more than 10 pixels sideways and under 10 vertically. Otherwise it hands
 * events to ViewPager, and treats any IllegalArgumentException from it as not handled.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ControlledViewPager extends ViewPager {
    /**
     * When false, onInterceptTouchEvent never intercepts, so child views receive every gesture.
     */
    private boolean mCanSlip = true;
    private int mPreX = 0;
    private int mPreY = 0;

    public ControlledViewPager(Context context) {
        this(context, null);
    }

    public ControlledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSlip(boolean canSlip) {
        this.mCanSlip = canSlip;
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.mCanSlip) {
            return false;
        }
        // ACTION_DOWN records the starting point that later moves are measured against.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.mPreX = (int) ev.getX();
            this.mPreY = (int) ev.getY();
        } else if (Math.abs(((int) ev.getX()) - this.mPreX) <= 10 || Math.abs(((int) ev.getY()) - this.mPreY) >= 10) {
            this.mPreX = (int) ev.getX();
            this.mPreY = (int) ev.getY();
        } else {
            // Mostly horizontal movement: take over the gesture for paging
            return true;
        }
        // An IllegalArgumentException from ViewPager is printed and returns false instead of
        // propagating.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Touch handling uses the same guard as interception.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
