package market

import android.content.Context

/**
 * The app store module's entry, registered with Koin by that module when it is present: whether
 * the store can be opened to download an app.
 */
interface IMarketAccess {
    fun isAvailable(context: Context): Boolean
}
