// Stand-in for the connection SDK's generated wire messages (protobuf): a plain field-by-field
// encoding with the same builder, toByteArray and parseFrom surface.
package com.oplus.pantaconnect.sdk

import com.google.protobuf.ByteString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Fields are written in order with no tags: fixed-width big-endian numbers and writeUTF strings,
 * whose two-byte length makes a string over 65535 encoded bytes throw. Protobuf's format is tagged
 * varints and has no such limit. decode must read the same fields in the same order.
 */
internal fun encode(block: DataOutputStream.() -> Unit): ByteArray {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use { it.block() }
    return bytes.toByteArray()
}

/**
 * Short or malformed input throws EOFException or UTFDataFormatException here, not protobuf's
 * InvalidProtocolBufferException.
 */
internal fun <T> decode(bytes: ByteArray, block: DataInputStream.() -> T): T =
    DataInputStream(ByteArrayInputStream(bytes)).use { it.block() }

internal fun DataOutputStream.writeBytesField(value: ByteArray) {
    writeInt(value.size)
    write(value)
}

internal fun DataInputStream.readBytesField(): ByteArray = ByteArray(readInt()).also { readFully(it) }

/**
 * The service's answer to a request: the result code, an error code and message when it failed,
 * and the answer's data.
 */
class SealedResult private constructor(
    val resultCode: ResultCode,
    val errorCode: ErrorCode,
    val message: String,
    val data: ByteString
) {
    fun toByteArray(): ByteArray = encode {
        writeInt(resultCode.number)
        writeInt(errorCode.number)
        writeUTF(message)
        writeBytesField(data.toByteArray())
    }

    class Builder {
        private var resultCode = ResultCode.SUCCESS
        private var errorCode = ErrorCode.NONE
        private var message = ""
        private var data: ByteString = ByteString.EMPTY

        fun setResultCode(value: ResultCode) = apply { resultCode = value }
        fun setErrorCode(value: ErrorCode) = apply { errorCode = value }
        fun setMessage(value: String) = apply { message = value }
        fun setData(value: ByteString) = apply { data = value }
        fun build() = SealedResult(resultCode, errorCode, message, data)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun parseFrom(bytes: ByteArray): SealedResult = decode(bytes) {
            SealedResult(
                ResultCode.forNumber(readInt()),
                ErrorCode.forNumber(readInt()),
                readUTF(),
                ByteString.copyFrom(readBytesField())
            )
        }
    }
}

enum class ErrorCode(val number: Int) {
    NONE(0),
    SERVICE_NOT_FOUND(1001);

    companion object {
        /**
         * An unknown number gives NONE in this stub, unlike a generated protobuf enum's forNumber,
         * which gives null.
         */
        @JvmStatic
        fun forNumber(number: Int): ErrorCode = values().firstOrNull { it.number == number } ?: NONE
    }
}

class InternalTopic private constructor(val name: String, val tag: Int) {
    fun toByteArray(): ByteArray = encode { writeUTF(name); writeInt(tag) }

    class Builder {
        private var name = ""
        private var tag = 0
        fun setName(value: String) = apply { name = value }
        fun setTag(value: Int) = apply { tag = value }
        fun build() = InternalTopic(name, tag)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun parseFrom(bytes: ByteArray): InternalTopic = decode(bytes) { InternalTopic(readUTF(), readInt()) }
    }
}

class DataBusOption private constructor(val pid: Int, val clientId: Int, val topic: InternalTopic) {
    fun toByteArray(): ByteArray = encode {
        writeInt(pid)
        writeInt(clientId)
        writeBytesField(topic.toByteArray())
    }

    class Builder {
        private var pid = 0
        private var clientId = 0
        private var topic = InternalTopic.newBuilder().build()
        fun setPid(value: Int) = apply { pid = value }
        fun setClientId(value: Int) = apply { clientId = value }
        fun setTopic(value: InternalTopic) = apply { topic = value }
        fun build() = DataBusOption(pid, clientId, topic)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun parseFrom(bytes: ByteArray): DataBusOption = decode(bytes) {
            DataBusOption(readInt(), readInt(), InternalTopic.parseFrom(readBytesField()))
        }
    }
}

/**
 * A state event of a topic, such as "state_sub_available" with "true" or "false".
 */
class InternalDataBusEvent(val topic: InternalTopic, val event: String, val param: String) {
    fun toByteArray(): ByteArray = encode {
        writeBytesField(topic.toByteArray())
        writeUTF(event)
        writeUTF(param)
    }

    companion object {
        @JvmStatic
        fun parseFrom(bytes: ByteArray): InternalDataBusEvent = decode(bytes) {
            InternalDataBusEvent(InternalTopic.parseFrom(readBytesField()), readUTF(), readUTF())
        }
    }
}

/**
 * A message published on a topic, with the id of the device that published it.
 */
class InternalDataBusPayload(val topic: InternalTopic, val message: String, val pubDeviceId: String) {
    fun toByteArray(): ByteArray = encode {
        writeBytesField(topic.toByteArray())
        writeUTF(message)
        writeUTF(pubDeviceId)
    }

    companion object {
        @JvmStatic
        fun parseFrom(bytes: ByteArray): InternalDataBusPayload = decode(bytes) {
            InternalDataBusPayload(InternalTopic.parseFrom(readBytesField()), readUTF(), readUTF())
        }
    }
}
