/*
 * Mutable pair of a type code and a name, printed by toString.
 */
package com.oplus.filemanager.cardwidget.recent.data

import androidx.annotation.Keep

@Keep
data class RecentPreviewItem(var type: Int, var name: String) {
    override fun toString(): String {
        return "RecentPreviewItem(type=$type, name=$name)"
    }
}
