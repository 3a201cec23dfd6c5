/*
 * Extends SwipeRefreshLayout, shifting its refresh spinner through reflection at construction and
 * first passing each touch event to an optional child view. A reflection failure is printed and
 * leaves the default offsets. An IllegalArgumentException thrown while handling a touch is
 * swallowed, and the event is then reported as not consumed.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixlalor.filemanager.reflect.FieldAccessor;

public class FixBugSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * child need OverScroll
     */
    private View overScrollChild = null;

    public FixBugSwipeRefreshLayout(@NonNull Context context) {
        this(context, null);
    }

    public FixBugSwipeRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            // Move the spinner's start offsets up and its end offset down by 3dp through reflection
            int offset = (int) (getResources().getDisplayMetrics().density * 3);
            // These names must match the base class's private fields; the current top is set to
            // the same shifted start, so the spinner begins at the new position.
            int originStartOffset = FieldAccessor.on(this).field("mOriginalOffsetTop").get();
            FieldAccessor.on(this).set("mOriginalOffsetTop", originStartOffset - offset);
            FieldAccessor.on(this).set("mCurrentTargetOffsetTop", originStartOffset - offset);
            int originEndOffset = FieldAccessor.on(this).field("mSpinnerOffsetEnd").get();
            FieldAccessor.on(this).set("mSpinnerOffsetEnd", originEndOffset + offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            // The child sees every event before the layout, whether or not the layout consumes it,
            // and its return value is ignored.
            if(overScrollChild!=null){
                overScrollChild.onTouchEvent(ev);
            }
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Stays false when the base handler threw.
        return result;
    }

    /**
     * set child view that need OverScroll
     */
    public void setOverScrollChild(View overScrollChild){
        this.overScrollChild = overScrollChild;
    }
}
