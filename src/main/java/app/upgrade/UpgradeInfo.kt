/*
 * Holds one update package's path, version, build details and flags. toString joins them into a
 * single underscore-separated identifier that ends with the build date as MMdd. buildInfo must be
 * set before toString is called, or the !! throws.
 */
package app.upgrade

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class UpgradeInfo {
    var path: String? = null
    var version: String? = null
    var buildInfo: VersionInfo? = null
    var wipe = false
    var enforced = false
    var tag: String? = null

    private fun formatDate(dateMillis: Long): String {
        val calendar = GregorianCalendar(Locale.CHINA)
        calendar.timeInMillis = dateMillis
        // Calendar months count from 0, hence the +1. A build date on March 5 formats as "0305".
        val month = calendar[Calendar.MONTH] + 1 // 1-12
        val day = calendar[Calendar.DAY_OF_MONTH] // 1-28/29/30/31
        return String.format(Locale.getDefault(), "%02d%02d", month, day)
    }

    override fun toString(): String {
        val ret = buildInfo!!.run {
            StringBuilder().apply {
                append(product).append('_')
                append(romVersion).append('_')
                append(softVersion).append('_')
                // The label makes sure the outer version is appended, not a member of the same
                // name on the receivers inside run and apply.
                append(this@UpgradeInfo.version)
                if (variant != null) {
                    append('_').append(variant)
                }
                if (wipe) {
                    append("_wipe")
                }
                // Example: product P, romVersion R, softVersion S, version V, no variant and a
                // March 5 build date give "P_R_S_V_0305" when the wipe segment is left out.
                append('_').append(formatDate(buildDate))
            }.toString()
        }
        return ret
    }
}
