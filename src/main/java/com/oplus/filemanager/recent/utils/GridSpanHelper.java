/*
 * Gives each grid position an edge code so items can be styled by where they sit. A single row
 * uses getFirstLastType. Two rows or fewer, or any landscape grid, use getRowEdgeType, and
 * otherwise getEdgeType marks the corners of the first two rows.
 */
package com.oplus.filemanager.recent.utils;

/**
 * 最近使用的列表宫格布局帮助类
 */

public final class GridSpanHelper {

    public static final GridSpanHelper INSTANCE = new GridSpanHelper();

    public static final int getGridItemType(int position, int size, boolean isLandGrid, int spanCount) {
        if (size <= spanCount) {//只有一行的情况宫格四个角位置该如何设置
            return getFirstLastType(size, position);
        } else {
            int rowCount = (int) Math.ceil((double) size / spanCount);//向上取正,小数点后大于0就取正
            if (size <= spanCount << 1 || isLandGrid) { //3行以下的竖屏宫格布局或横屏宫格布局边角边距
                return getRowEdgeType(position, spanCount, rowCount, size);
            } else { //3行及以上的竖屏宫格布局边角边距
                return getEdgeType(position, spanCount);
            }
        }
    }

    public static final int getFirstLastType(int size, int position) {
        // 0 means a lone item, 5 the first and 6 the last item of a single row, and 7 anything
        // else.
        return size == 1 ? 0 : position == 0 ? 5 : position == size - 1 ? 6 : 7;
    }

    public static final int getRowEdgeType(int position, int spanCount, int rowCount, int size) {
        // Example: size 7 with spanCount 4 gives rowCount 2. Position 4 returns 3, and position 6
        // returns 7, because code 4 needs a full last row (6 ≠ 7).
        return position == 0 ? 1 : position == spanCount - 1 ? 2 : position == (rowCount - 1) * spanCount ? 3 : position == size - 1 && size - 1 == rowCount * spanCount - 1 ? 4 : 7;
    }

    public static final int getEdgeType(int position, int spanCount) {
        return position == 0 ? 1 : position == spanCount - 1 ? 2 : position == spanCount ? 3 : position == (spanCount << 1) - 1 ? 4 : 7;
    }
}
