package com.ixlalor.smart.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration{

    private final int spacing;
    private final int topSpacing;

    public GridSpacingItemDecoration(int spacing, int topSpacing) {
        this.spacing = spacing;
        this.topSpacing = topSpacing;
    }

    private boolean isRtl(View view){
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only grid layouts get offsets; other layout managers keep what super produced.
        if (parent.getLayoutManager() instanceof GridLayoutManager){
            int position = parent.getChildAdapterPosition(view);
            int spanCount = ((GridLayoutManager)parent.getLayoutManager()).getSpanCount();
            final GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)
                    view.getLayoutParams();
            // In RTL the span index is mirrored into the on-screen column. For example, with
            // spanCount 3, index 0 becomes column 2.
            int column = layoutParams.getSpanIndex();
            if (isRtl(parent)){
                column = spanCount - column - 1;
            }
            int viewType = parent.getAdapter().getItemViewType(position);
            // Type 16 items get half the spacing on each side, so two neighbours together are one
            // spacing apart.
            if (viewType == 16){
                outRect.left = spacing /2;
                outRect.right = spacing /2;
            }

            int top =0;
            // position - 1 - span index is the item just before this row's first cell; the span
            // index is in adapter order in either direction. For example, position 7 at span
            // index 2 checks position 4. If that item is type 18, the row gets no top offset.
            if (viewType == 16 &&
                    parent.getAdapter().getItemViewType(position-1- layoutParams.getSpanIndex()) ==
                            18){
                // no top spacing for the grid row right below a header
            }else if (viewType == 16){
                top = spacing;
            }else if (viewType == 18){
                top = topSpacing;
            }
            outRect.top = top;
        }
    }
}
