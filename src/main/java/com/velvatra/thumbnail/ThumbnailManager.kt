/*
 * Holds the thumbnail module's settings in volatile fields, so any thread reads the latest write
 * without locking. init must run before loaders that need the application or the path-to-uri
 * callback; until then getApplication and getFileProviderUri return null. The two nested objects
 * each keep a document loader's on/off switch and its priority, and the providers' isSupported
 * reads the switch.
 */
package com.velvatra.thumbnail

import android.app.Application
import android.content.Context
import android.net.Uri
import com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory

/**
 * Settings of the thumbnail module: the log tag, the document loaders (WPS, YoZo) with their switch
 * and priority, and the path-to-uri callback the document loaders use.
 */
object ThumbnailManager {
    @Volatile
    private var baseLogTag: String = "Thumbnail"

    @Volatile
    private var logEnabled: Boolean = false

    /**
     * Null until init runs; getFileProviderUri then returns null for any path.
     */
    @Volatile
    private var pathToUriCallback: IPathToUriCallback? = null

    @Volatile
    private var application: Application? = null

    @JvmStatic
    fun getApplication(): Application? = application

    @JvmStatic
    fun getBaseLogTag(): String = baseLogTag

    @JvmStatic
    fun isLogEnabled(): Boolean = logEnabled

    /**
     * Stays "Thumbnail" until changed here; init does not touch it.
     */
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
     * Document thumbnails need a supported loader (an enabled office app's service).
     */
    @JvmStatic
    fun isDocThumbnailSupported(context: Context): Boolean {
        // True whenever the factory yields a loader instance for this context.
        return DocThumbnailLoaderFactory.getInstance(context) != null
    }

    /**
     * Off, with priority 0, until the setters run. usagePriority only reads priority.
     */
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

    /**
     * Works the same way as WpsDocConfigs. YoZoDocLoaderProvider also requires the office service
     * to be installed.
     */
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
