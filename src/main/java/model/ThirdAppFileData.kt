package model

/**
 * A row of the third_app_file_data table (ThirdAppFileDao): a file another app received or made,
 * with the app, the screen it came from and what the parser found in it.
 */
data class ThirdAppFileData(
    var id: Int?,
    var name: String,
    var size: Long?,
    var uid: String?,
    var packageName: String,
    var pkgVersion: String?,
    var sourceType: Int,
    var sourceName: String,
    var sourceActivity: String,
    var previewActivity: String,
    var fileTime: Long?,
    var detectTime: Long,
    var metaData: String,
    var indexChecksum: Long,
    var identification: String?,
    var parseVersion: Int
)
