/*
 * Supplies vendor broadcast action strings. The prefix is chosen once per process by SDK level
 * through ApiSelector.selectByFeatureFlag: level 31 or higher gets the oplus form and lower levels
 * get the oppo form.
 */
package app.compat

object IntentActions {
    fun getMediaScanAction(): String {
        return mediaScanAction
    }

    /**
     * The renamed JVM getter keeps this private property from clashing with the public
     * getMediaScanAction() function, which has the same JVM signature.
     */
    @get:JvmName("mediaScanActionValue")
    private val mediaScanAction: String by lazy {
        ApiSelector.selectByFeatureFlag(
            { oplusMediaScanAction() },
            { oppoMediaScanAction() }
        ) as String
    }

    fun getSkinChangedAction(): String {
        return skinChangedAction
    }

    /**
     * Same rename as mediaScanAction, here to avoid a clash with getSkinChangedAction().
     */
    @get:JvmName("skinChangedActionValue")
    private val skinChangedAction: String by lazy {
        ApiSelector.selectByFeatureFlag(
            { oplusSkinChangedAction() },
            { oppoSkinChangedAction() }
        ) as String
    }

    private fun oplusMediaScanAction(): String {
        return "oplus.intent.action.MEDIA_SCAN_ALL"
    }

    private fun oppoMediaScanAction(): String {
        return "oppo.intent.action.MEDIA_SCAN_ALL"
    }

    private fun oplusSkinChangedAction(): String {
        return "oplus.intent.action.SKIN_CHANGED"
    }

    private fun oppoSkinChangedAction(): String {
        return "oppo.intent.action.SKIN_CHANGED"
    }
}
