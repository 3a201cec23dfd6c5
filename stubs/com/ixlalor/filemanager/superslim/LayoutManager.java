package com.ixlalor.filemanager.superslim;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.support.v7.widget.RecyclerView;

/**
 * Stands in for the SuperSLiM sectioned grid layout manager, which can't be had: a grid of four
 * columns whose section headers (view type 1) take a whole row.
 */
public class LayoutManager extends GridLayoutManager {

    private static final int COLUMNS = 4;

    private static final int SECTION_VIEW_TYPE = 1;

    private RecyclerView recyclerView;

    /** The way a layout pass fills: towards the start or towards the end. */
    public enum Direction {
        START,
        END
    }

    /** An item's parameters: whether it is its section's header and the section's first position. */
    public static class LayoutParams extends GridLayoutManager.LayoutParams {

        public boolean isHeader;

        private int firstPosition;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public int getFirstPosition() {
            return firstPosition;
        }
    }

    public LayoutManager(Context context) {
        super(context, COLUMNS);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
                return adapter != null && adapter.getItemViewType(position) == SECTION_VIEW_TYPE ? COLUMNS : 1;
            }
        });
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }
}
