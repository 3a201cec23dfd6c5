package api

/** The icon of an external storage row by its kind (20 OTG, 21 SD card), from the module that provides it. */
interface StorageIconProvider {
    fun iconRes(type: Int): Int
}
