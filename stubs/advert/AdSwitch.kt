// Stands in for the ad SDK's switch (advert.AdSwitch), which can't be had: no ad loader is set up.
package advert

import android.content.Context

object AdSwitch {
    fun initSplashAdLoader(context: Context) {
    }

    /** Ads are off: no ad SDK. */
    fun isEnabled(): Boolean = false

    fun isOpen(): Boolean = false
}
