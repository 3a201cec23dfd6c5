package license

import android.view.ViewGroup

/**
 * The licence module's service, as RouterUtil looks it up by name; this program binds none.
 */
interface LicenseApi {
    /** Shows the ICP filing licence in the about screen's container. */
    fun showIcpLicense(container: ViewGroup)
}
