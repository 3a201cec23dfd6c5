/*
 * Measures a GridView whose height is forced to exactly one third of its measured width.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/** A grid view that will always have two rows.
 */
public class FixedTwoRowsGridView
  extends GridView
{
  public FixedTwoRowsGridView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int hack1 = GridView.getDefaultSize(0, widthMeasureSpec);
    int hack2 = GridView.getDefaultSize(0, heightMeasureSpec);
    // A provisional dimension is set so getMeasuredWidth below reads the width allowed by the
    // parent.
    setMeasuredDimension(hack1, hack2);
    int hw_ratio = 3;
    int measuredWidth = getMeasuredWidth();
    // A 900 pixel width yields an exact 300 pixel height.
    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(measuredWidth/hw_ratio, View.MeasureSpec.EXACTLY));
  }
}
