package com.oplus.filemanager.category.remotedevice

/**
 * A shared stateless instance; any list passed in, even an empty one, is ignored.
 */
object DeviceListCallback : (List<*>) -> Unit {
    // The received list is not used.
    override fun invoke(result: List<*>) {
    }
}
