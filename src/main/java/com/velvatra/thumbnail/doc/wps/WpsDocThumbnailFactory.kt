/*
 * Implements IWpsDocThumbnailFactory by building a new WpsThumbnailLoader from the given context
 * and logger on each call.
 */
package com.velvatra.thumbnail.doc.wps

import android.content.Context

import androidx.annotation.Keep

import com.velvatra.thumbnail.doc.IDocThumbnailLoader

import wpssupport.WpsThumbnailLoader

/**
 * Creates the WPS based [IDocThumbnailLoader].
 */
@Keep
class WpsDocThumbnailFactory : IWpsDocThumbnailFactory {

    override fun createWpsThumbnailLoader(
        context: Context,
        logger: IWpsThumbnailLogger
    ): IDocThumbnailLoader = WpsThumbnailLoader(context, logger)

}
