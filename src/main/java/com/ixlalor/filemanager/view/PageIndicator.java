/*
 * Shows one dot per page in a horizontal row and tints the current page's dot with the active
 * color. setNumPages adds or removes ImageView dots to match the count, then calls setPosition(0).
 * setPosition updates the accessibility description and retints the dots. onMeasure and onLayout
 * size each dot as a dotWidth square and space the dots by dotSpacing.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.ThemeColorRes;

/**
 * Simple page indicator.
 * 圆点指示器
 */
public class PageIndicator extends ViewGroup {

  /**
   * -1 means no page is current yet, so the first setPosition(0) always tints.
   */
  private int currentPosition = -1;

  /**
   * Field initializers run after the super constructor, so getContext is available here.
   */
  private final int dotWidth = getContext().getResources().getDimensionPixelSize(R.dimen.page_indicator_dot_width);
  private final int dotSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.page_indicator_dot_spacing);
  private final int dotColor = getContext().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.color_page_indicator_dot));
  private final int activeDotColor = getContext().getColor(ThemeColorRes.resolveThemeAttrRes(getContext(), R.attr.color_page_indicator_dot_active));

  public PageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int count = getChildCount();
    if (count == 0) {
      return;
    }
    for (int i = 0; i < count; i++) {
      // With dotWidth 6 and dotSpacing 4, dots start at 0, 10 and 20.
      int left = i * (dotWidth + dotSpacing);
      View child = getChildAt(i);
      child.layout(left, 0, left + dotWidth, dotWidth);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int count = getChildCount();
    if (count == 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(dotWidth, MeasureSpec.EXACTLY);
    int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(dotWidth, MeasureSpec.EXACTLY);
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
    // No spacing follows the last dot: three such dots measure 3*10-4 = 26 pixels wide.
    setMeasuredDimension((dotWidth + dotSpacing) * count - dotSpacing, dotWidth);
  }

  public void setNumPages(int numPages) {
    // Zero or one page hides the indicator but keeps its space.
    setVisibility(numPages > 1 ? VISIBLE : INVISIBLE);

    // Surplus dots are removed from the end.
    while (numPages < getChildCount()) {
      removeViewAt(getChildCount() - 1);
    }
    while (numPages > getChildCount()) {
      ImageView pageDot = new ImageView(getContext());
      pageDot.setImageResource(R.drawable.ic_page_indicator_dot);
      pageDot.setImageTintList(ColorStateList.valueOf(dotColor));
      addView(pageDot, new LayoutParams(dotWidth, dotWidth));
    }

    setPosition(0);
  }

  public void setPosition(int position) {
    // The description is updated even when the position is unchanged; it shows the page number
    // counted from 1 and the number of dots.
    setContentDescription(getContext().getString(R.string.op_accessibility_quick_settings_page, position + 1, getChildCount()));
    if (position == currentPosition) {
      return;
    }

    currentPosition = position;
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      ImageView dot = (ImageView) getChildAt(i);
      dot.setImageTintList(ColorStateList.valueOf(i == currentPosition ? activeDotColor : dotColor));
    }
  }
}
