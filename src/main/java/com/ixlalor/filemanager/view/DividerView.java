/*
 * Draws as a plain View whose drawable state carries one extra custom flag, state_fill. The flag
 * is read from the DividerView styleable at construction and changed with setDividerStateFill, so
 * state-list drawables can style the filled and unfilled forms differently.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.filemanager.R;

/** A divider view with a "fill" drawable state.
 */
public class DividerView
  extends View
{
  private boolean stateFill;

  public DividerView(Context context)
  {
    super(context);
    applyAttributes(null, 0);
  }

  public DividerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    applyAttributes(attrs, 0);
  }

  private void applyAttributes(AttributeSet attrs, int defStyleAttr)
  {
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DividerView, defStyleAttr, 0);
    // Index 0 is the first attribute of the styleable; absent means not filled.
    setDividerStateFill(typedArray.getBoolean(0, false));
    typedArray.recycle();
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace)
  {
    int[] fillState = new int[1];
    // Asking for one more slot leaves room for the fill state merged below.
    int[] baseState = super.onCreateDrawableState(extraSpace + 1);
    // A negative attribute id marks the state as off for state lists.
    fillState[0] = this.stateFill ? R.attr.state_fill : -R.attr.state_fill;
    return View.mergeDrawableStates(baseState, fillState);
  }

  public void setDividerStateFill(boolean fill)
  {
    // Drawable state is refreshed only when the value changes.
    if (this.stateFill != fill)
    {
      this.stateFill = fill;
      refreshDrawableState();
    }
  }
}
