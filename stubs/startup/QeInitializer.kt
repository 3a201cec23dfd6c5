// Stands in for the QE (quality/experiment) SDK's start-up hook, which can't be had.
package startup

import android.content.Context

object QeInitializer {
    @JvmStatic
    fun init(context: Context) {
    }
}
