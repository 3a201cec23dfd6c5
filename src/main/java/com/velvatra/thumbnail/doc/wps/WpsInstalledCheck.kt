/*
 * Reports whether the named package is installed, as answered by the loader's isAppInstalled.
 */
package com.velvatra.thumbnail.doc.wps

import wpssupport.WpsThumbnailLoader

class WpsInstalledCheck(private val loader: WpsThumbnailLoader) : Function0<Boolean> {

    override fun invoke(): Boolean {
        return loader.isAppInstalled("cn.wps.moffice.lite")
    }

}
