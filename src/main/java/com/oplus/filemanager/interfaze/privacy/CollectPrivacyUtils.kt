package com.oplus.filemanager.interfaze.privacy

import app.privacy.collect.PrivacyRecorder

/**
 * Records what personal data the program collects, for the personal information list in the
 * settings: the other apps it looked up, and how many files of each category it counted.
 */
object CollectPrivacyUtils {
    private const val CATEGORY_INSTALLED_APP_LIST = "category_installed_app_list"

    private val collector: PrivacyCollector by lazy { PrivacyRecorder() }

    /** An installed app the program looked up or opened. */
    @JvmStatic
    fun collectPackage(packageName: String?) {
        collector.record(CATEGORY_INSTALLED_APP_LIST, packageName)
    }

    @JvmStatic
    fun collectPackageName(packageName: String?) = collectPackage(packageName)

    @JvmStatic
    fun recordPackage(packageName: String?) = collectPackage(packageName)

    @JvmStatic
    fun recordAccess(packageName: String?) = collectPackage(packageName)

    @JvmStatic
    fun g(packageName: String?) = collectPackage(packageName)

    /** The count of files of a category (1 images, 2 audio, 3 documents, 4 videos, 16 apks, 32 archives). */
    @JvmStatic
    fun collectCategoryCount(categoryType: Int, count: Long) {
        val category = when (categoryType) {
            1 -> "category_image_data"
            2 -> "category_audio_data"
            3 -> "category_document_data"
            4 -> "category_video_data"
            16 -> "category_apk_data"
            32 -> "category_compress_data"
            else -> return
        }
        collector.record(category, count.toString())
    }

    @JvmStatic
    fun collectItemCount(categoryType: Int, count: Long) = collectCategoryCount(categoryType, count)
}
