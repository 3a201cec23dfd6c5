/*
 * A linear layout that reorders its storage cell children by their compareTo. Any sort requested
 * while an animation is flagged as running is deferred until setAnimating(false).
 */
package com.ixlalor.filemanager.view.design;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortableStorageCellLayout extends LinearLayout {

    public SortableStorageCellLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        sortCells(SortOrder.DESC);
    }

    public enum SortOrder {
        ASC, DESC
    }

    private boolean animating = false;
    /**
     * Holds only the most recent order requested during an animation; earlier ones are dropped.
     */
    private SortOrder pendingOrder = null;

    public void sortCells(final SortOrder sortOrder) {
        if (animating) {
            pendingOrder = sortOrder;
            return;
        }

        List<StorageCellLayout> cells = new ArrayList<>();
        // Remove all cells
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof StorageCellLayout) {
                cells.add((StorageCellLayout) child);
            }
        }
        for (View view : cells) {
            removeView(view);
        }

        // Sort
        Collections.sort(cells, new Comparator<Comparable>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Comparable c1, Comparable c2) {
                // DESC sorts ascending here because the re-adding below reverses the list. Example
                // with cells using 10, 30 and 20: they are sorted to 10, 20, 30, and inserting
                // each at index 0 gives 30, 20, 10.
                return sortOrder == SortOrder.DESC ? c1.compareTo(c2) : c2.compareTo(c1);
            }
        });

        // Add views
        for (View view : cells) {
            // Cells end up before any other children, which keep their relative order.
            addView(view, 0);
        }
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (!animating && pendingOrder != null) {
            sortCells(pendingOrder);
            pendingOrder = null;
        }
    }
}
