// Stand-in for the connection SDK's generated time sync wire messages (protobuf).
package com.oplus.pantaconnect.sdk.timesync

import com.google.protobuf.ByteString
import com.oplus.pantaconnect.sdk.decode
import com.oplus.pantaconnect.sdk.encode
import com.oplus.pantaconnect.sdk.readBytesField
import com.oplus.pantaconnect.sdk.writeBytesField

class SocketOptions private constructor(val ip: String, val port: Int) {
    /**
     * Written as a writeUTF string and a fixed four-byte int, not as protobuf's tagged varints.
     */
    fun toByteArray(): ByteArray = encode { writeUTF(ip); writeInt(port) }

    class Builder {
        private var ip = ""
        private var port = 0
        fun setIp(value: String) = apply { ip = value }
        fun setPort(value: Int) = apply { port = value }
        fun build() = SocketOptions(ip, port)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun parseFrom(bytes: ByteArray): SocketOptions = decode(bytes) { SocketOptions(readUTF(), readInt()) }
    }
}

class Options private constructor(val deviceId: String, val socketOptions: SocketOptions) {
    fun toByteArray(): ByteArray = encode {
        writeUTF(deviceId)
        writeBytesField(socketOptions.toByteArray())
    }

    class Builder {
        private var deviceId = ""
        private var socketOptions = SocketOptions.newBuilder().build()
        fun setDeviceId(value: String) = apply { deviceId = value }
        fun setSocketOptions(value: SocketOptions) = apply { socketOptions = value }
        fun build() = Options(deviceId, socketOptions)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun parseFrom(data: ByteString): Options = decode(data.toByteArray()) {
            Options(readUTF(), SocketOptions.parseFrom(readBytesField()))
        }
    }
}

class Offset(val wallTimeOffset: Long, val bootTimeOffset: Long, val rttTime: Long, val deviation: Long) {
    /**
     * Each value always takes eight fixed big-endian bytes here, where protobuf would write a
     * tagged varint.
     */
    fun toByteArray(): ByteArray = encode {
        writeLong(wallTimeOffset)
        writeLong(bootTimeOffset)
        writeLong(rttTime)
        writeLong(deviation)
    }

    companion object {
        @JvmStatic
        fun parseFrom(data: ByteString): Offset = decode(data.toByteArray()) {
            Offset(readLong(), readLong(), readLong(), readLong())
        }
    }
}
