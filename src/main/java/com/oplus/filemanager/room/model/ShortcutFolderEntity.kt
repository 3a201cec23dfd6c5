/*
 * Holds a shortcut folder's id, name and path plus open statistics; equality and copy cover only
 * constructor properties.
 */
package com.oplus.filemanager.room.model

import androidx.annotation.Keep

@Keep
data class ShortcutFolderEntity(
    var id: Long = 0L,
    var name: String,
    var path: String,
) {
    var openCount: Int = 0
    var openTime: Long = 0L
    var modifyTime: Long = 0L
    var temp1: String? = null
    var temp2: String? = null
}
