/*
 * Lazily creates one AbstractDecompressor and reuses it, calling f() on it at every getClient call
 * and g() on release. Support requires a minimum version code for the rensalia package and, for
 * ocs, for either of two packages.
 */
package ai

import android.content.Context
import com.velvatra.common.utils.PackageUtils

class AiManager(
    private val context: Context,
) {

    private var client: AbstractDecompressor? = null

    fun getClient(): AbstractDecompressor? {
        if (client == null) {
            client = AbstractDecompressor(context, true, 110)
        }
        return client?.apply {
            f()
        }
    }

    fun isRensaLiaAvailable(): Boolean {
        return PackageUtils.getVersionCodeByPackage("com.oplus.rensalia")>= 1300006
    }

    fun isOcsAvailable(): Boolean {
        return PackageUtils.getVersionCodeByPackage("com.oplus.ocs") >= 2001004 || PackageUtils.getVersionCodeByPackage("com.coloros.ocs.opencapabilityservice") >= 2001004
    }

    fun isSupported(): Boolean {
        return isOcsAvailable() && isRensaLiaAvailable()
    }

    fun release(){
        client?.g()
        // Clearing the field makes the next getClient call build a fresh instance.
        client = null
    }

    companion object Companion
}
