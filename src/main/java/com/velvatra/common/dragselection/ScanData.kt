package com.velvatra.common.dragselection

import android.content.ClipData

/**
 * Scanned drag data: the items, their clip types, the DRM file count and a status code.
 */
data class ScanData(
    val items: ArrayList<ClipData.Item>,
    val clipTypes: ArrayList<String>,
    var drmCount: Int,
    var statusCode: Int = 0
)
