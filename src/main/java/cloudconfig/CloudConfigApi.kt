package cloudconfig

/**
 * The cloud configuration module's entry, registered with Koin by that module when it is present;
 * the settings ask it whether cloud storage is supported, the lists only look it up.
 */
interface CloudConfigApi {
    fun isCloudSupported(): Boolean
}
