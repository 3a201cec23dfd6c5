// Stand-in for the connection SDK's connection options (outside code); the connection clients only
// pass them on.
package com.oplus.pantaconnect.sdk.connection

class ConnectionOptions
