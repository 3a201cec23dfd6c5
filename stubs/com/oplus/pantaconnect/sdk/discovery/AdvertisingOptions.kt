// Stand-in for the connection SDK's advertising options (outside code); the connection clients
// only pass them on.
package com.oplus.pantaconnect.sdk.discovery

class AdvertisingOptions
