// Stand-in for the connection SDK's payload (outside code): a file or stream sent over a
// connection, by its id, with the wire encoding the requests carry.
package com.oplus.pantaconnect.sdk.connection

import android.net.Uri
import com.oplus.pantaconnect.sdk.encode

class Payload(val type: Type, val uri: Uri? = null, val id: Int = 0) {
    enum class Type {
        FILE,
        STREAM
    }

    fun toByteArray(): ByteArray = encode {
        writeInt(type.ordinal)
        writeUTF(uri?.toString() ?: "")
        writeInt(id)
    }
}
