/*
 * Reports support only when the loader's config is enabled and wpsAvailable is true; the config
 * check runs first and short-circuits.
 */
package com.velvatra.thumbnail.doc.wps

import wpssupport.WpsThumbnailLoader

class WpsSupportedCheck(private val loader: WpsThumbnailLoader) : Function0<Boolean> {

    override fun invoke(): Boolean {
        return with(loader) {
            config().isEnabled() && wpsAvailable.value
        }
    }

}
