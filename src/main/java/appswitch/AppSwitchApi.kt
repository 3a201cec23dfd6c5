package appswitch

import java.util.function.Consumer

/**
 * The app-switch feature (third-party app file search through DMP), as the settings, the global
 * search and the application start use it; bound in Koin by ExportAppSwitchLibDI.
 */
interface AppSwitchApi {
    fun isFeatureOn(): Boolean

    fun setConsumer(consumer: Consumer<*>?)

    fun onAppSwitchChanged(z: Boolean)

    fun setEnabled(z: Boolean)
}
