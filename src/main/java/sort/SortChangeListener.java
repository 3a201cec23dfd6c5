package sort;

import android.widget.PopupWindow;

/**
 * Dismissal arrives through the inherited onDismiss, separately from onSortChanged.
 */
public interface SortChangeListener extends PopupWindow.OnDismissListener {

    /**
     * @param isChanged    Is it changed?
     * @param sortType     Sort type passed out
     * @param isDescending true for descending order, false for ascending
     */
    void onSortChanged(boolean isChanged, int sortType, boolean isDescending);
}
