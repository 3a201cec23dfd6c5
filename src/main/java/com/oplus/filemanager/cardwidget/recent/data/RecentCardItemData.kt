/*
 * Immutable record of one card entry's text, image and file fields plus a hasData flag; toString
 * prints only title, date, img and filePath.
 */
package com.oplus.filemanager.cardwidget.recent.data

import androidx.annotation.Keep

@Keep
data class RecentCardItemData(
    val title: String,
    val date: String,
    val img: String,
    val filePath: String,
    val fileName: String,
    val fileExt: String,
    val imageType: String,
    val hasData: Boolean,
) {
    override fun toString(): String {
        return "RecentCardItemData(title='$title', date='$date', img='$img', filePath='$filePath')"
    }
}
