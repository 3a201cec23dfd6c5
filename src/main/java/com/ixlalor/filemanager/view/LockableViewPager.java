/*
 * Wraps a ViewPager whose swiping can be switched off: while it is locked, it neither intercepts
 * nor handles touch events, so they stay with its children or go back up to its parents.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A view pager that can be locked from swiping.
 */
public class LockableViewPager
  extends ViewPager
{

  private boolean swipingLocked;

  public LockableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Short-circuit: the base handler is not called at all while locked.
    return !swipingLocked && super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return !swipingLocked && super.onTouchEvent(event);
  }

  public void setSwipingLocked(boolean locked) {
    swipingLocked = locked;
  }
}
