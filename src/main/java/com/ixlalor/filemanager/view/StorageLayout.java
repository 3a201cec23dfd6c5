/*
 * Lays the children out in a row when they fit the offered width, and stacks them vertically when
 * they do not.
 */
package com.ixlalor.filemanager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StorageLayout extends LinearLayout {

    private int widthThreshold = -1;

    public StorageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isVertical() {
        return getOrientation() == VERTICAL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // widthThreshold stays -1, so any vertical layout switches to horizontal here and every
        // measure pass starts from a row.
        if (specWidth > widthThreshold && isVertical()) {
            setOrientation(HORIZONTAL);
        }
        boolean remeasure = false;
        int firstWidthMeasureSpec = widthMeasureSpec;
        if (!isVertical() && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            remeasure = true;
            // The first pass uses AT_MOST so a row that does not fit reports
            // MEASURED_STATE_TOO_SMALL instead of being squeezed into the exact width. The second
            // pass then measures again with the original spec so the final width matches it.
            firstWidthMeasureSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.AT_MOST);
        }
        super.onMeasure(firstWidthMeasureSpec, heightMeasureSpec);
        if (!isVertical() && (getMeasuredWidthAndState() & MEASURED_STATE_MASK) == MEASURED_STATE_TOO_SMALL) {
            setOrientation(VERTICAL);
            remeasure = true;
        }
        if (remeasure) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
