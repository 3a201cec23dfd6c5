/*
 * Orders category items by ascending iconResId; items that share an icon compare as equal.
 */
package com.oplus.filemanager.main.ui.category

import category.MainCategoryItem
import java.util.Comparator

internal object LabelComparator : Comparator<MainCategoryItem> {
    override fun compare(o1: MainCategoryItem, o2: MainCategoryItem): Int {
        return compareValues(o1.iconResId, o2.iconResId)
    }
}
