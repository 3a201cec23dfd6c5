package com.oplus.filemanager.backuprestore

import androidx.annotation.Keep

/**
 * One saved value in a file manager backup: a setting, a page's scan mode or a sort mode, under
 * its preference key. The backup plugin builds it from the value it reads, the restore plugin
 * reads it back from the backup's JSON.
 */
@Keep
class BackupBean(
    bindsKey: String? = null,
    anyValue: Boolean? = null,
    intValue: Int = 0,
    fourthValueIntModel: Int = 0,
    isDesc: Boolean? = null
) {
    val key: String? = bindsKey

    /** A switch setting's value. */
    val settingValue: Boolean? = anyValue

    /** A page's scan mode. */
    val scanMode: Int = intValue

    /** A sort mode. */
    val recordSortMode: Int = fourthValueIntModel

    /** Whether the sort runs descending; null when the backup names no order. */
    val isDesc: Boolean? = isDesc
}
