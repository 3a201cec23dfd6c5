/*
 * Compares preview item types, treating two type-512 items as the same only when both or neither
 * are named "qq", ignoring case.
 */
package app.recent

import com.oplus.filemanager.cardwidget.recent.data.RecentPreviewItem

fun RecentPreviewItem.isSameType(item: RecentPreviewItem): Boolean {
    if (type == 512 && item.type == 512) {
        val name1 = name.equals("qq",true)
        val name2 = item.name.equals("qq",true)
        return !(name1 xor name2)
    }
    return type == item.type
}
