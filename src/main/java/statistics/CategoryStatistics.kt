package statistics

/**
 * The page name recorded (StatisticsUtils.statisticsPageExposure) when the side list opens a
 * category page: the file categories under the names their own entries record, the storages and
 * the recent and recycle bin pages by name; any other type as "category_<type>".
 */
object CategoryStatistics {

    fun getCategoryName(categoryType: Int): String = when (categoryType) {
        1 -> "category_image_set"
        2 -> "category_audio"
        3 -> "category_doc"
        4 -> "category_video"
        16 -> "category_apk"
        32 -> "category_compress"
        1001 -> "recycle_bin"
        1003 -> "recent"
        1006 -> "phone_storage"
        1007, 10071 -> "otg"
        1009 -> "sdcard"
        2054 -> "dfm"
        else -> "category_$categoryType"
    }
}
