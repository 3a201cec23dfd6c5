package com.velvatra.thumbnail

import android.content.Context
import com.velvatra.thumbnail.doc.IDocThumbnailLoader
import com.velvatra.thumbnail.doc.wps.IWpsThumbnailLogger
import docsupport.DocLoaderProvider

/**
 * Document thumbnails made by the WPS app, through the WPS factory when it can be loaded.
 */
class WpsDocLoaderProvider(priority: Int, private val context: Context) : DocLoaderProvider(priority) {

    private val loader: IDocThumbnailLoader? by lazy {
        WpsDocThumbnailDelegate.loadFactory()?.createWpsThumbnailLoader(context, object : IWpsThumbnailLogger {})
    }

    override fun isSupported(): Boolean =
        ThumbnailManager.WpsDocConfigs.getEnableThumbnail() && loader?.isSupported() == true

    override fun createLoader(): IDocThumbnailLoader? = loader
}
