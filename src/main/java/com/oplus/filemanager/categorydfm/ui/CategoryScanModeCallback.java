/*
 * Declares the callback a scan-mode screen uses to refresh its mode icon, toggle the sort entry,
 * and push sort state or a sorted type list. DefaultImpls lets callers omit isListMode through a
 * bit mask.
 */
package com.oplus.filemanager.categorydfm.ui;

import java.util.ArrayList;

import app.filelist.FileItem2;

public interface CategoryScanModeCallback {
    void refreshScanModeItemIcon(boolean isListMode);

    void setSortEntryVisible(boolean visible);

    void updateSortState(int sortType, boolean isDescend, boolean showScanMode);

    void updateTypeSortList(int sortType, boolean isDescend, int orderType, int currentNavIndex, ArrayList<FileItem2> list);

    /**
     * Static helper that resolves an omitted isListMode argument before delegating to the instance
     * method.
     */
    abstract class DefaultImpls {

        // Uses true for isListMode when bit 0 of the default mask is set.
        public static void refreshScanModeItemIcon(CategoryScanModeCallback categoryScanModeCallback, boolean isListMode, int defaultMask, Object handler) {
            // Only a null handler is accepted; any non-null value throws before the callback is
            // reached.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: refreshScanModeItemIcon");
            }
            // With mask 2, bit 0 is clear, so a caller's false is passed through unchanged.
            if ((defaultMask & 1) != 0) {
                isListMode = true;
            }
            categoryScanModeCallback.refreshScanModeItemIcon(isListMode);
        }
    }
}
