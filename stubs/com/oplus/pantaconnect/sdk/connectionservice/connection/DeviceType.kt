// Stand-in for the connection SDK's device kinds (outside code): the kinds DisplayDeviceExtension maps to
// device class codes, in the SDK's order.
package com.oplus.pantaconnect.sdk.connectionservice.connection

enum class DeviceType {
    ALL,
    SMART_WATCH,
    TWS_HEADPHONES,
    NECK_MOUNTED_HEADPHONES,
    TV,
    PC,
    BRACELET,
    PHONE,
    PAD,
    UNSPECIFIED
}
