// Stands in for the ad SDK's default splash-ad callback, which can't be had.
package com.oplus.filemanager.compat.brand.oppo

open class OpenAdvertCallbackDefaultImpl(val posId: String) {
    /** The SDK's answer when no ad is to be shown. */
    open fun onNoAd() {
    }
}
