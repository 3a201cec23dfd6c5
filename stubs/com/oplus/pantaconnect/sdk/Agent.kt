// Stand-in for the connection SDK's Agent (outside code): the remote end of a connection, by the
// service it offers and the name it is shown under, with the wire encoding the requests carry.
package com.oplus.pantaconnect.sdk

class Agent(val serviceId: String, val displayName: String) {
    fun toByteArray(): ByteArray = encode {
        writeUTF(serviceId)
        writeUTF(displayName)
    }
}
