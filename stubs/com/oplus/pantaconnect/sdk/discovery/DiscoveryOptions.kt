// Stand-in for the connection SDK's discovery options (outside code); the connection clients only
// pass them on.
package com.oplus.pantaconnect.sdk.discovery

class DiscoveryOptions
