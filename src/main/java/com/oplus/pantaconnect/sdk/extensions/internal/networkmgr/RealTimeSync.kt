/*
 * Runs time synchronization with the network manager over IPC. Each of calibrate, start and stop
 * serializes SocketOptions into protobuf Options bytes and sends them through AppIpc.remoteRequest
 * inside a CompletableFuture. The reply is parsed as a SealedResult, and any non-SUCCESS code
 * fails the future with ServerRemoteException. On success the reply data becomes an Offset for
 * calibrate, SocketOptions for start, or a boolean from the first byte for stop. The methods share
 * no state, and all three need options to be a SocketOptions, or the cast fails the future.
 */
package com.oplus.pantaconnect.sdk.extensions.internal.networkmgr

import com.google.protobuf.ByteString
import com.oplus.pantaconnect.sdk.RequestScope
import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.SealedResult
import com.oplus.pantaconnect.sdk.exception.ServerRemoteException
import com.oplus.pantaconnect.sdk.extensions.networkmgr.Offset
import com.oplus.pantaconnect.sdk.extensions.networkmgr.Options
import com.oplus.pantaconnect.sdk.extensions.networkmgr.SocketOptions
import com.oplus.pantaconnect.sdk.extensions.networkmgr.TimeSync
import com.oplus.pantaconnect.sdk.ipc.AppIpc
import java.util.concurrent.CompletableFuture

class RealTimeSync : TimeSync {

    /**
     * Nests ip and port in the protobuf SocketOptions and wraps that with deviceId in protobuf
     * Options; these bytes are the request body for every call here.
     */
    private fun SocketOptions.toByteArray(): ByteArray {
        val options = com.oplus.pantaconnect.sdk.timesync.SocketOptions.newBuilder()
            .setIp(ip)
            .setPort(port)
            .build()

        return com.oplus.pantaconnect.sdk.timesync.Options.newBuilder()
            .setDeviceId(deviceId)
            .setSocketOptions(options)
            .build()
            .toByteArray()
    }

    private fun ByteString.toOffset(): Offset {
        val offset = com.oplus.pantaconnect.sdk.timesync.Offset.parseFrom(this)
        // Copies the four protobuf fields in constructor order: wall-time offset, boot-time
        // offset, round-trip time, deviation.
        return Offset(offset.wallTimeOffset, offset.bootTimeOffset, offset.rttTime, offset.deviation)
    }

    private fun ByteString.toOptions(): SocketOptions {
        val options = com.oplus.pantaconnect.sdk.timesync.Options.parseFrom(this)
        // Reverses toByteArray by flattening the nested socket options back into one
        // SocketOptions.
        return SocketOptions(options.deviceId, options.socketOptions.ip, options.socketOptions.port)
    }

    override fun calibrate(options: Options, byBroadcast: Boolean): CompletableFuture<Offset> {
        return CompletableFuture.supplyAsync {
            val socketOptions = options as SocketOptions
            // Serialized before the flag is prepended, so with byBroadcast true and 20 bytes of
            // options the request is 21 bytes, the first being 1.
            val data = socketOptions.toByteArray()
            // Flag byte first, followed by the serialized options
            val requestBytes = byteArrayOf((if (byBroadcast) 1 else 0).toByte()) + data
            val result = SealedResult.parseFrom(
                AppIpc.remoteRequest(RequestScope.NETWORK_MANAGER, "calibrateTimeSync", reqData = requestBytes)
            )

            // Any code other than SUCCESS completes the future exceptionally with the numeric code
            // and the server message, and result.data is not read.
            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.resultCode.number, result.message)
            }

            result.data.toOffset()
        }
    }

    override fun start(options: Options): CompletableFuture<Options> {
        return CompletableFuture.supplyAsync {
            val result = SealedResult.parseFrom(
                AppIpc.remoteRequest(RequestScope.NETWORK_MANAGER, "startTimeSync", reqData = (options as SocketOptions).toByteArray())
            )

            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.resultCode.number, result.message)
            }

            result.data.toOptions()
        }
    }

    override fun stop(options: Options): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = SealedResult.parseFrom(
                AppIpc.remoteRequest(RequestScope.NETWORK_MANAGER, "stopTimeSync", reqData = (options as SocketOptions).toByteArray())
            )

            if (result.resultCode != ResultCode.SUCCESS) {
                throw ServerRemoteException(result.resultCode.number, result.message)
            }

            // Only the first byte is read: 1 gives true and any other value gives false. Empty
            // data fails the future with an index exception.
            result.data.toByteArray()[0] == 1.toByte()
        }
    }
}
