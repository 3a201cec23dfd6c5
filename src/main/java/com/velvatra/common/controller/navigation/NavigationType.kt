package com.velvatra.common.controller.navigation

/**
 * Which set of bottom navigation (tool bar) menu items a screen shows.
 */
enum class NavigationType {
    DEFAULT,
    FILE_PICK,
    FILE_LABEL,
    FILE_DRIVE,
    DFM,
    REMOTE_MAC,
    RECYCLE_NORMAL,
    RECYCLE_EDIT,
    DECOMPRESS_PREVIEW
}
