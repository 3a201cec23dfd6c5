package storage2

import com.velvatra.common.utils.CommonUtils

/**
 * Folders, relative to a storage root and ending in "/", that hold the files of a category: the
 * share app's folders (the brand's own on realme), downloads and Bluetooth.
 */
object CategoryPaths {
    val defaultPaths = arrayOf(
        "OPPO Share/",
        "Documents/OPPO Share/",
        "Movies/OPPO Share/",
        "Music/OPPO Share/",
        "Pictures/OPPO Share/",
        "Download/OPPO Share/"
    )

    val realmePaths = arrayOf(
        "Realme Share/",
        "Documents/Realme Share/",
        "Movies/Realme Share/",
        "Music/Realme Share/",
        "Pictures/Realme Share/",
        "Download/Realme Share/"
    )

    val CATEGORY_PATH_DOWNLOAD = arrayOf("Download/")

    val CATEGORY_PATH_BT = arrayOf("bluetooth/", "Download/Bluetooth/")

    /** The share folders of this device's brand. */
    val PATHS: Array<String>
        get() = if (CommonUtils.isRealme()) realmePaths else defaultPaths
}
