/*
 * Holds the parsed version fields, all nullable strings plus buildDate in epoch milliseconds.
 * toString joins them with underscores and prints "null" for unset strings.
 */
package app.upgrade

import java.util.Locale

class VersionInfo {
    var product: String? = null
    var romVersion: String? = null
    var softVersion: String? = null
    var variant: String? = null
    var buildDate: Long = 0

    override fun toString(): String {
        return String.format(Locale.getDefault(),
                "%s_%s_%s_%s_%d",
                product,
                romVersion,
                softVersion,
                variant,
                buildDate)
    }
}
