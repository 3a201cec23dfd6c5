/*
 * Draws a horizontal divider from the theme's listDivider drawable under each RecyclerView child.
 * getItemOffsets reserves the divider's intrinsic height at the bottom of every item. onDraw
 * paints the drawable into that strip, finding it from each child's bounds widened by its
 * decoration insets and margins. Without a divider both methods do nothing, and items get zero
 * offsets.
 */
package com.ixlalor.smart.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.ixlalor.filemanager.reflect.FieldAccessor;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    private Drawable divider;

    private final Rect bounds = new Rect();

    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        // Index 0 matches the single entry in ATTRS. A theme without listDivider yields null here,
        // which turns off both the offsets and the drawing.
        divider = styledAttributes.getDrawable(0);
        if (divider == null) {
            Log.w("DividerItem",
                    "@android:attr/listDivider was not set in the theme used for this "
                            + "DividerItemDecoration. Please set that attribute all call setDrawable()");
        }
        styledAttributes.recycle();
    }

    /**
     * Fills inset with the child's outer box: its bounds pushed out by its margins and by the
     * insets RecyclerView stored for all decorations, which are read by field name through
     * FieldAccessor.
     */
    static void getItemDecorInsets(View v, Rect inset) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        Rect insets = (Rect) FieldAccessor.of(lp).getFieldValue("mDecorInsets");
        inset.set(v.getLeft() -insets.left - lp.leftMargin,
                v.getTop() - insets.top - lp.topMargin,
                v.getRight() + insets.right + lp.rightMargin,
                v.getBottom() + insets.bottom + lp.bottomMargin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        c.save();
        final int left;
        final int right;
        // Dividers are clipped only when the list clips to padding, so they never draw into the
        // padding. The save and restore around this keep the clip from affecting later drawing.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            getItemDecorInsets(child, bounds);
            // Example: child bottom 200, bottom inset 2, no margin and no translation give bottom
            // 202. With a 2 px divider, top is 200, exactly the strip getItemOffsets reserved.
            // Adding translationY makes the divider follow animated items.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }
}
