/*
 * Wraps another comparator and breaks its ties by comparing the locale collation keys of the item
 * names.
 */
package com.oplus.filemanager.main.ui.category

import category.MainCategoryItem
import java.text.Collator
import java.util.Comparator

internal class CollationComparator(
    private val comparator: Comparator<MainCategoryItem>,
    private val collator: Collator
): Comparator<MainCategoryItem> {

    /**
     * 比较两个元素
     */
    override fun compare(o1: MainCategoryItem, o2: MainCategoryItem): Int {
        var result = comparator.compare(o1, o2)
        // For example, two items the wrapped comparator ranks equal are then ordered by name;
        // equal names still give 0.
        if (result == 0) {
            result = compareValues(
                collator.getCollationKey(o1.getName()),
                collator.getCollationKey(o2.getName())
            )
        }
        return result
    }
}
