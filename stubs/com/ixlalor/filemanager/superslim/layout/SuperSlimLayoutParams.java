package com.ixlalor.filemanager.superslim.layout;

import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;

/**
 * Stands in for the layout parameters of the SuperSLiM sectioned grid library, which can't be had:
 * an item's span in its section's columns, its gravity and its dividers. The stand-in
 * LayoutManager lays headers over the whole row and other items over their span.
 */
public class SuperSlimLayoutParams extends GridLayoutManager.LayoutParams {

    public int gravity;

    public boolean showTopDivider;

    public boolean showBottomDivider;

    private int sectionLayoutType;

    private int columnCount = 1;

    private int spanSize = 1;

    public SuperSlimLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    public static SuperSlimLayoutParams from(ViewGroup.LayoutParams params) {
        return params instanceof SuperSlimLayoutParams ? (SuperSlimLayoutParams) params : new SuperSlimLayoutParams(params);
    }

    /** Covers every column of its row. */
    public boolean isFullSpan() {
        return spanSize >= columnCount;
    }

    /** May take only the width of its content. */
    public boolean isWrapAllowed() {
        return !isFullSpan();
    }

    public void setSectionLayoutType(int type) {
        sectionLayoutType = type;
    }

    public int getSectionLayoutType() {
        return sectionLayoutType;
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setSpanSize(int span) {
        spanSize = span;
    }

    public int getSpanSize() {
        return spanSize;
    }
}
