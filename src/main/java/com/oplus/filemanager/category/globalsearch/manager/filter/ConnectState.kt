package com.oplus.filemanager.category.globalsearch.manager.filter

/**
 * Which extra search sources are reachable now: distributed (DFM) search, an OTG drive, an SD
 * card and a connected remote device.
 */
data class ConnectState(
    var supportDfmSearch: Boolean,
    var supportOtg: Boolean,
    var supportSdCard: Boolean,
    var supportRemoteDevice: Boolean,
)
