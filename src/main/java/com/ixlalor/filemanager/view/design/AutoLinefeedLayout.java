/*
 * Lays children out left to right in rows, wrapping to a new row when a child no longer fits the
 * width left in the current one. onMeasure measures every child with the parent's specs. Unless
 * the height is EXACTLY, it replaces the height with the one computeContentHeight derives by
 * running the same wrapping rule. onLayout then places the children with that rule in
 * layoutChildren. Children marked GONE take no space.
 */
package com.ixlalor.filemanager.view.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoLinefeedLayout extends ViewGroup {

    /**
     * Row height is the tallest child in the row, and rows stack with no spacing. Example with 100
     * px of content width and children of 60x20, 50x30 and 30x10: the 60 leaves 40, and the 50
     * does not fit, so a new row starts at top 20. The 30 then fits beside it, giving a height of
     * top padding + 20 + 30 + bottom padding.
     */
    private int computeContentHeight(int containerWidth) {
        int availableContentWidth = containerWidth - getPaddingLeft() - getPaddingRight();
        int currentRowTop = getPaddingTop();
        int currentRowHeight = 0;
        int currentAvailableWidth = availableContentWidth;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // On an empty row currentRowHeight is 0, so a child wider than the whole content width
            // takes a row of its own without adding blank space.
            if (currentAvailableWidth < childWidth) {
                currentRowTop += currentRowHeight;
                currentRowHeight = 0;
                currentAvailableWidth = availableContentWidth;
            }
            currentAvailableWidth -= childWidth;
            currentRowHeight = Math.max(childHeight, currentRowHeight);
        }
        int containerHeight = currentRowTop + currentRowHeight;
        containerHeight += getPaddingBottom();
        return containerHeight;
    }

    private void layoutChild(View child, int left, int top, int childWidth, int childHeight) {
        child.layout(left, top, left + childWidth, top + childHeight);
    }

    private void layoutChildRight(View child, int left, int top, int childWidth, int childHeight,
            int containerWidth) {
        child.layout(containerWidth - childWidth, top, containerWidth, top + childHeight);
    }

    private void layoutChildren(int containerWidth) {
        int childCount = getChildCount();
        // Uses the measured width here, while the right-aligned child uses the containerWidth
        // passed in from onLayout.
        int availableContentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int currentRowTop = getPaddingTop();
        int currentChildLeft = getPaddingLeft();
        int currentRowHeight = 0;
        int currentAvailableWidth = availableContentWidth;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child == null)
                continue;

            if (child.getVisibility() == View.GONE)
                continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (currentAvailableWidth < childWidth) {
                currentRowTop += currentRowHeight;
                currentChildLeft = getPaddingLeft();
                currentRowHeight = 0;
                currentAvailableWidth = availableContentWidth;
            }

            // Only the child at the final index is pinned to the right edge of its row. If that
            // child is GONE it is skipped, and no child is pinned.
            if (i != childCount - 1) {
                layoutChild(child, currentChildLeft, currentRowTop, childWidth, childHeight);
            } else {
                layoutChildRight(
                        child, currentChildLeft, currentRowTop, childWidth, childHeight,
                        containerWidth);
            }
            currentChildLeft += childWidth;
            currentAvailableWidth -= childWidth;
            currentRowHeight = Math.max(currentRowHeight, childHeight);
        }
    }

    public AutoLinefeedLayout(Context context) {
        this(context, null);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Passes the width up to the right padding, which is the edge the last child is pinned to.
        layoutChildren(r - l - getPaddingRight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        if (heightMeasureSpecMode == MeasureSpec.AT_MOST
                || heightMeasureSpecMode == MeasureSpec.UNSPECIFIED) {
            int containerHeight = computeContentHeight(MeasureSpec.getSize(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    containerHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
