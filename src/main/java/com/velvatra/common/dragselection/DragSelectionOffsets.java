/*
 * Reads the left and right drag-selection offsets from dimension resources once and caches them in
 * static fields that all callers share.
 */
package com.velvatra.common.dragselection;

import android.content.Context;
import android.content.res.Resources;

import com.velvatra.common.DimenRes;

public final class DragSelectionOffsets {

    /**
     * The value -1 means not yet read; with a null context or null resources, the getter returns
     * this -1 unchanged.
     */
    public static int leftOffset = -1;

    public static int rightOffset = -1;

    public static final DragSelectionOffsets INSTANCE = new DragSelectionOffsets();

    public final int getLeftOffset(Context context) {
        Resources resources;
        if (context != null) {
            resources = context.getResources();
            if (resources != null) {
                // The first successful read holds for the whole process, so later calls with
                // another context or configuration get the cached pixel value.
                if (leftOffset == -1) {
                    leftOffset = resources.getDimensionPixelOffset(DimenRes.coui_listview_scrollchoice_left_offset);
                }
            }
        }
        return leftOffset;
    }

    public final int getRightOffset(Context context) {
        Resources resources;
        if (context != null) {
            resources = context.getResources();
            if (resources != null) {
                if (rightOffset == -1) {
                    rightOffset = resources.getDimensionPixelOffset(DimenRes.coui_listview_scrollchoice_right_offset);
                }
            }
        }
        return rightOffset;
    }
}
