// Stands in for the loader of the program's native libraries, which the source tree doesn't hold: nothing to load.
package nativelib

import android.content.Context

object SoLibraryLoader {
    @JvmStatic
    fun load(context: Context?) {
    }
}
