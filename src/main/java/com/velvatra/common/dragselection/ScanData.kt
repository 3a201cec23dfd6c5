package com.velvatra.common.dragselection

/**
 * Scanned drag data: the items, their clip types, the DRM file count and a status code.
 */
data class ScanData(
    val items: ArrayList<Any>,
    val clipTypes: ArrayList<Any>,
    var drmCount: Int,
    var statusCode: Int = 0
)
