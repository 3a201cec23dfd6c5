package com.velvatra.thumbnail

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Settings of the thumbnail module: the log tag, the document loaders (WPS, YoZo) with their switch
 * and priority, and the path-to-uri callback the document loaders use.
 */
object ThumbnailManager {
    private const val WPS_PACKAGE = "cn.wps.moffice.lite"

    @Volatile
    private var baseLogTag: String = "Thumbnail"

    @Volatile
    private var logEnabled: Boolean = false

    @Volatile
    private var pathToUriCallback: IPathToUriCallback? = null

    @Volatile
    private var application: Application? = null

    @JvmStatic
    fun getBaseLogTag(): String = baseLogTag

    @JvmStatic
    fun isLogEnabled(): Boolean = logEnabled

    @JvmStatic
    fun setBaseLogTag(tag: String) {
        baseLogTag = tag
    }

    @JvmStatic
    fun init(application: Application, logEnabled: Boolean, callback: IPathToUriCallback?) {
        this.application = application
        this.logEnabled = logEnabled
        pathToUriCallback = callback
    }

    @JvmStatic
    fun getFileProviderUri(path: String?): Uri? = pathToUriCallback?.getFileProviderUri(path)

    /**
     * Document thumbnails need an enabled loader whose app is installed.
     */
    @JvmStatic
    fun isDocThumbnailSupported(context: Context): Boolean {
        return WpsDocConfigs.getEnableThumbnail() && isAppInstalled(context, WPS_PACKAGE)
    }

    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    object WpsDocConfigs {
        @Volatile
        private var enableThumbnail = false

        @Volatile
        private var priority = 0

        val usagePriority: Int
            get() = priority

        @JvmStatic
        fun getEnableThumbnail(): Boolean = enableThumbnail

        @JvmStatic
        fun setEnableThumbnail(enable: Boolean) {
            enableThumbnail = enable
        }

        @JvmStatic
        fun setUsagePriority(priority: Int) {
            this.priority = priority
        }
    }

    object YoZoDocConfigs {
        @Volatile
        private var enableThumbnail = false

        @Volatile
        private var priority = 0

        val usagePriority: Int
            get() = priority

        @JvmStatic
        fun getEnableThumbnail(): Boolean = enableThumbnail

        @JvmStatic
        fun setEnableThumbnail(enable: Boolean) {
            enableThumbnail = enable
        }

        @JvmStatic
        fun setUsagePriority(priority: Int) {
            this.priority = priority
        }
    }
}
