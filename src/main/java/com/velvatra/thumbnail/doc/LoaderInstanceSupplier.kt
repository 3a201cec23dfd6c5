/*
 * Supplies the shared doc loader from the config's context, or null when nothing is supported.
 */
package com.velvatra.thumbnail.doc

import com.velvatra.thumbnail.ThumbnailConfig

class LoaderInstanceSupplier(private val context: ThumbnailConfig) :
    Function0<IDocThumbnailLoader?> {

    override fun invoke(): IDocThumbnailLoader? =
        DocThumbnailLoaderFactory.getInstance(context.context)

}
