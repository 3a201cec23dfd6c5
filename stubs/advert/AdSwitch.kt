// Stands in for the ad SDK's switch (advert.AdSwitch), which can't be had: no ad loader is set up.
package advert

import android.content.Context

object AdSwitch {
    fun initSplashAdLoader(context: Context) {
    }

    /** Ads are off: no ad SDK. */
    fun isEnabled(): Boolean = false

    fun isOpen(): Boolean = false

    /** The ad entries among a list's items: none, no ad is ever put into a list. */
    fun getAdCount(items: List<*>?): Int = 0
}
