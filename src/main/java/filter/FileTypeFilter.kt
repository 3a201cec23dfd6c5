package filter

import java.util.Locale

/**
 * Picture formats the gallery counts and lists leave out: psd and the cad drawings, the same
 * suffixes MediaStoreCompat.appendExcludedSuffixes keeps out of its queries.
 */
object FileTypeFilter {

    private val EXCLUDED_SUFFIXES = setOf("psd", "dwg", "dxf")

    /** Whether a suffix (without the dot, any case) is one of the left-out formats. */
    @JvmStatic
    fun isExcluded(suffix: String?): Boolean {
        if (suffix.isNullOrEmpty()) {
            return false
        }
        return EXCLUDED_SUFFIXES.contains(suffix.lowercase(Locale.ROOT))
    }
}
