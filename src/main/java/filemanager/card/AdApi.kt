package filemanager.card

/**
 * The ad card module's entry, registered with Koin by that module when it is present.
 * The application and the router only look it up; the settings' privacy page tells it the ad switch.
 */
interface AdApi {
    /** The settings' ad switch was turned on or off. */
    fun onAdSwitchChanged(isOn: Boolean)
}
