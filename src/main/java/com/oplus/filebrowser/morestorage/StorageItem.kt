package com.oplus.filebrowser.morestorage

/**
 * One row of the storage list: the volume's root path, its label and its icon.
 */
data class StorageItem(val path: String, val name: String, val iconResId: Int)
