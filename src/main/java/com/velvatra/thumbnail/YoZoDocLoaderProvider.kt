package com.velvatra.thumbnail

import android.content.Context
import android.content.Intent
import com.velvatra.thumbnail.doc.IDocThumbnailLoader
import docsupport.DocLoaderProvider

/**
 * Document thumbnails made by the YoZo office service ("com.yozo.aidl.IOfficeAidlInterface").
 * The tree holds only the service's callback registration, no loader that renders through it, so
 * this provider is supported only where that service answers and creates no loader.
 */
class YoZoDocLoaderProvider(priority: Int, private val context: Context) : DocLoaderProvider(priority) {

    override fun isSupported(): Boolean {
        if (!ThumbnailManager.YoZoDocConfigs.getEnableThumbnail()) {
            return false
        }
        val intent = Intent(SERVICE_ACTION)
        return context.packageManager.queryIntentServices(intent, 0).isNotEmpty()
    }

    override fun createLoader(): IDocThumbnailLoader? = null

    private companion object {
        const val SERVICE_ACTION = "com.yozo.aidl.IOfficeAidlInterface"
    }
}
