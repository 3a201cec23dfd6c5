// Stand-in for the connection SDK's payload (outside code): data sent over a connection; the
// connection clients only pass it on.
package com.oplus.pantaconnect.sdk.connection

class Payload
