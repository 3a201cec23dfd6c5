/*
 * Holds a recycled shortcut-folder item's id and path plus type data; equality and copy cover only
 * id and filePath.
 */
package com.oplus.filemanager.room.model

import androidx.annotation.Keep

@Keep
data class ShortcutFolderRecycleEntity(
    var id: Long = 0L,
    var filePath: String,
) {
    var mimeType: String = ""
    var localType: Int = 0
    var temp1: String? = null
    var temp2: String? = null
    var deleteFilePath: String? = null
}
