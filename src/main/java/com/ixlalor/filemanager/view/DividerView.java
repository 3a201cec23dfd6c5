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

  public DividerView(Context paramContext)
  {
    super(paramContext);
    applyAttributes(null, 0);
  }

  public DividerView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    applyAttributes(paramAttributeSet, 0);
  }

  /**
   * Takes the initial fill state from the first attribute of the styleable array, defaulting to
   * false. The TypedArray is recycled after reading.
   */
  private void applyAttributes(AttributeSet paramAttributeSet, int paramInt)
  {
    TypedArray localTypedArray = getContext().obtainStyledAttributes(paramAttributeSet, R.styleable.DividerView, paramInt, 0);
    setDividerStateFill(localTypedArray.getBoolean(0, false));
    localTypedArray.recycle();
  }

  @Override
  protected int[] onCreateDrawableState(int paramInt)
  {
    int[] arrayOfInt = new int[1];
    // One spare slot is requested so that mergeDrawableStates can add the fill state.
    int[] baseState = super.onCreateDrawableState(paramInt + 1);
    arrayOfInt[0] = this.stateFill ? R.attr.state_fill : -R.attr.state_fill;
    return View.mergeDrawableStates(baseState, arrayOfInt);
  }

  public void setDividerStateFill(boolean paramBoolean)
  {
    // Drawable state is refreshed only when the value actually changes.
    if (this.stateFill != paramBoolean)
    {
      this.stateFill = paramBoolean;
      refreshDrawableState();
    }
  }
}
