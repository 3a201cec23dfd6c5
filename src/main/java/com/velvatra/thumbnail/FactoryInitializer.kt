package com.velvatra.thumbnail

import com.velvatra.thumbnail.doc.wps.IWpsDocThumbnailFactory

/**
 * Builds the WPS thumbnail factory the first time [WpsDocThumbnailDelegate.lazyFactory] is read.
 */
object FactoryInitializer : () -> IWpsDocThumbnailFactory? {
    override fun invoke(): IWpsDocThumbnailFactory? = WpsDocThumbnailDelegate.loadFactory()
}
