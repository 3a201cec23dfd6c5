// Stand-in for the connection SDK's DisplayDevice (outside code, not served by a registry): a device
// the connection service shows, with the name it is displayed under and its kind. Only the members called.
package com.oplus.pantaconnect.sdk.connectionservice.connection

class DisplayDevice(val displayName: String, val deviceType: DeviceType)
