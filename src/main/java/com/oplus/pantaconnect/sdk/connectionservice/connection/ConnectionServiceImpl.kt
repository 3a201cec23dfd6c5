/*
 * Adapts a ConnectionServiceClients backend to the ConnectionService interface, and the
 * constructor parameter is the only state it holds. Calls that give a status result are wrapped in
 * supplyAsync: SUCCESS becomes true, and any other code throws ServerRemoteException inside the
 * future. Calls that return a future have their payload bytes parsed on the async pool as protobuf
 * StringValue, Int32Value or GlobalDeviceConnections, and the result goes into a new future that
 * also receives upstream or parse failures. Discovery and advertising arguments are checked first,
 * and bad input fails the returned future with IllegalArgumentException without reaching the
 * client.
 */
package com.oplus.pantaconnect.sdk.connectionservice.connection

import android.os.Bundle
import com.google.protobuf.Int32Value
import com.google.protobuf.StringValue
import com.oplus.pantaconnect.connection.GlobalDeviceConnections
import com.oplus.pantaconnect.sdk.DeviceType
import com.oplus.pantaconnect.sdk.ResultCode
import com.oplus.pantaconnect.sdk.connection.ConnectionType
import com.oplus.pantaconnect.sdk.exception.ServerRemoteException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * @suppress
 */
internal class ConnectionServiceImpl constructor(
    private val connectionServiceClients: ConnectionServiceClients = createConnectionServiceClients()
) : ConnectionService {

    override fun enableDiscoverability(type: DeviceType, enable: Boolean, duration: Long): CompletableFuture<Boolean> {
        // supplyAsync with no executor runs the blocking client call on the common ForkJoinPool,
        // so the caller never waits on it. An exception thrown in the lambda completes the future
        // exceptionally, wrapped in a CompletionException.
        return CompletableFuture.supplyAsync {
            val result = connectionServiceClients.enableDiscoverability(type, enable, duration)
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                // The protobuf enum's numeric value and the server message are carried in the
                // exception, so callers can read the failure cause from the failed future.
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun getAvailableDevices(): CompletableFuture<List<DisplayDevice>> {
        // The client's future is returned as is, so its failure handling and completion thread are
        // whatever the client provides.
        return connectionServiceClients.availableDevices
    }

    override fun getBlacklist(): List<String> {
        // Unlike most methods here, this one returns synchronously and blocks the caller for as
        // long as the client call takes.
        return connectionServiceClients.blacklist
    }

    override fun getDisplayDeviceList(): CompletableFuture<List<DisplayDevice>> {
        return connectionServiceClients.displayDeviceList
    }

    override fun getLocalDeviceInfo(): CompletableFuture<DisplayDevice> {
        return connectionServiceClients.localDeviceInfo
    }

    override fun getModelId(): CompletableFuture<String> {
        val future = connectionServiceClients.modelId
        val result = CompletableFuture<String>()
        // exceptionally is attached to the thenAcceptAsync stage, not to the source future. It
        // therefore catches both an upstream failure and an InvalidProtocolBufferException thrown
        // by parseFrom, so result is always completed one way or the other.
        future.thenAcceptAsync {
            result.complete(StringValue.parseFrom(it.data).value)
        }.exceptionally {
            result.completeExceptionally(it)
            // The handler must return a value for the Void stage, so null is returned. The actual
            // outcome is delivered only through result.
            null
        }
        return result
    }

    override fun getModelIdResUri(modelId: Int, packageName: String, path: String): CompletableFuture<String> {
        // Uses the same unwrap-StringValue pattern as getModelId, but the request carries the
        // model id, package name and path.
        val future = connectionServiceClients.getModelIdResUri(modelId, packageName, path)
        val result = CompletableFuture<String>()
        future.thenAcceptAsync {
            result.complete(StringValue.parseFrom(it.data).value)
        }.exceptionally {
            result.completeExceptionally(it)
            null
        }
        return result
    }

    override fun getOSVersion(path: String): Int {
        // This is a synchronous pass-through, and the Int comes straight from the client with no
        // result-code check.
        return connectionServiceClients.getOSVersion(path)
    }

    override fun getP2pStatus(deviceId: String): CompletableFuture<P2pStatus> {
        val future = connectionServiceClients.getP2pStatus(deviceId)
        val result = CompletableFuture<P2pStatus>()
        future.thenAcceptAsync {
            // An empty payload is treated as IDLE without parsing. Parsing empty bytes would give
            // 0 anyway, which the when also maps to IDLE.
            val status = if (it.data.isEmpty()) {
                P2pStatus.IDLE
            } else {
                // Example: a payload encoding 5 gives EXTERNAL_P2P_USED. A payload encoding 0, 9
                // or a negative number falls to else and gives IDLE.
                when (Int32Value.parseFrom(it.data).value) {
                    1 -> P2pStatus.WLAN_UNAVAILABLE
                    2 -> P2pStatus.REMOTE_WLAN_UNAVAILABLE
                    3 -> P2pStatus.WLAN_TETHERING_ON
                    4 -> P2pStatus.REMOTE_WLAN_TETHERING_ON
                    5 -> P2pStatus.EXTERNAL_P2P_USED
                    6 -> P2pStatus.INTERNAL_P2P_USED
                    7 -> P2pStatus.REMOTE_EXTERNAL_P2P_USED
                    8 -> P2pStatus.REMOTE_INTERNAL_P2P_USED
                    else -> P2pStatus.IDLE
                }
            }
            result.complete(status)
        }.exceptionally {
            result.completeExceptionally(it)
            null
        }
        return result
    }

    override fun isP2pPhysicalSupported(deviceId: String): CompletableFuture<Bundle> {
        // The Bundle is returned untouched, and its keys are defined by the client side.
        return connectionServiceClients.isP2pPhysicalSupported(deviceId)
    }

    override fun registerDisplayDeviceStateListener(listener: DisplayDeviceChangedCallback) {
        connectionServiceClients.registerDisplayDeviceStateListener(listener)
    }

    override fun registerP2PPhysicalCallback(callback: P2PPhysicalCallback) {
        connectionServiceClients.registerP2PPhysicalCallback(callback)
    }

    override fun requestConnection(
        device: DisplayDevice,
        info: GlobalDeviceConnectOptions,
        callback: GlobalDeviceConnectionCallback
    ) {
        // This returns nothing, so progress and failure of the connection reach the caller only
        // through callback.
        connectionServiceClients.requestConnection(device, info, callback)
    }

    override fun startGlobalDeviceDiscovery(
        info: DeviceDiscoveryOptions,
        listener: GlobalDeviceDiscoveryCallback
    ): CompletableFuture<Boolean> {
        // A zero or negative duration is rejected before any client call. For example,
        // durationMillis = 0 yields a future that already failed with IllegalArgumentException.
        if (info.durationMillis <= 0L) {
            return CompletableFuture<Boolean>().apply {
                completeExceptionally(IllegalArgumentException("startDeviceDiscovery failed, scan duration time, less than or equal to 0"))
            }
        }

        return CompletableFuture.supplyAsync {
            val result = connectionServiceClients.startGlobalDeviceDiscovery(info, listener)
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun stopGlobalDeviceAdvertising(): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = connectionServiceClients.stopGlobalDeviceAdvertising()
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun stopGlobalDeviceDiscovery(): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = connectionServiceClients.stopGlobalDeviceDiscovery()
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun stopGlobalDeviceQrCode(): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            // Stopping QR-code advertising reuses the advertising stop call with the flag set to
            // true, and otherwise follows the same success and exception mapping.
            val result = connectionServiceClients.stopGlobalDeviceAdvertising(true)
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun unregisterDisplayDeviceStateListener(): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            // Only the unregister call for the display state listener checks a result code. The
            // P2P callback unregister below is fire-and-forget.
            val result = connectionServiceClients.unregisterDisplayDeviceStateListener()
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun unregisterP2PPhysicalCallback() {
        connectionServiceClients.unregisterP2PPhysicalCallback()
    }

    override fun cancelConnection(device: DisplayDevice): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = connectionServiceClients.cancelConnection(device)
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun closeConnection(
        device: DisplayDevice,
        info: GlobalDeviceConnectOptions
    ): CompletableFuture<Boolean> {
        return CompletableFuture.supplyAsync {
            val result = connectionServiceClients.closeConnection(device, info)
            if (result.resultCode == ResultCode.SUCCESS) {
                true
            } else {
                throw ServerRemoteException(result.errorCode.number, result.message)
            }
        }
    }

    override fun confirmConnection(device: DisplayDevice, action: PairAction, type: ConfirmType) {
        // This is fire-and-forget, and no result or error comes back to the caller.
        connectionServiceClients.confirmConnection(device, action, type)
    }

    override fun enableConnectionHolding(tag: String, type: ConnectionType, enable: Boolean): CompletableFuture<Boolean> {
        val future = connectionServiceClients.enableConnectionHolding(tag, type, enable)
        val result = CompletableFuture<Boolean>()
        future.thenAcceptAsync {
            // Here a non-SUCCESS code completes the future with false instead of failing it,
            // unlike the supplyAsync methods. Only transport or upstream failures make it
            // exceptional.
            result.complete(it.resultCode == ResultCode.SUCCESS)
        }.exceptionally {
            result.completeExceptionally(it)
            null
        }

        return result
    }

    override fun getConnectionList(tag: String, type: ConnectionType): CompletableFuture<List<GlobalDeviceConnectionInfo>> {
        val future = connectionServiceClients.getConnectionList(tag, type)
        val result = CompletableFuture<List<GlobalDeviceConnectionInfo>>()
        future.thenAcceptAsync {
            // The payload is a serialized GlobalDeviceConnections message. It is converted to the
            // public list type before completing, and a parse error fails result through the
            // exceptionally handler.
            val connectionList = GlobalDeviceConnections.parseFrom(it.data)
            result.complete(connectionList.toDeviceConnectionList())
        }.exceptionally {
            result.completeExceptionally(it)
            null
        }
        return result
    }

    override fun startGlobalDeviceAdvertising(
        option: QrCodeRequestOption,
        callback: GlobalDeviceConnectionCallback
    ): CompletableFuture<String> {
        // The QR variant always passes ConfirmType.CONFIRM_FOR_QR_CODE, and the completed value is
        // the string unwrapped from the StringValue payload.
        val future = connectionServiceClients.startGlobalDeviceAdvertising(
            option,
            callback,
            ConfirmType.CONFIRM_FOR_QR_CODE
        )
        val result = CompletableFuture<String>()
        future.thenAcceptAsync {
            val qrCodeInfo = StringValue.parseFrom(it.data)
            result.complete(qrCodeInfo.value)
        }.exceptionally {
            result.completeExceptionally(it)
            null
        }
        return result
    }

    override fun startGlobalDeviceAdvertising(
        options: DeviceAdvertisingOptions,
        callback: GlobalDeviceConnectionCallback
    ): CompletableFuture<Boolean> {
        // modelId is invalid, must be a hexadecimal string, converted into a ByteArray with a length of 3
        if (!options.modelId.isValidModelId) {
            // The check runs before the duration and ID checks, so an invalid modelId is reported
            // even if other options are also wrong.
            return CompletableFuture<Boolean>().apply {
                completeExceptionally(IllegalArgumentException("modelId is invalid, must be a hexadecimal string, converted into a ByteArray with a length of 3"))
            }
        }

        // advertise duration, less than or equal to 0 or greater than three hours
        if (options.durationMillis <= 0L
            || options.durationMillis > TimeUnit.HOURS.toMillis(3L)
        ) {
            // The upper bound is 3 hours, or 10,800,000 ms. For example, 10,800,000 passes and
            // 10,800,001 or 0 fails.
            return CompletableFuture<Boolean>().apply {
                completeExceptionally(IllegalArgumentException("startGlobalDeviceAdvertising failed, advertise duration, less than or equal to 0 or greater than three hours"))
            }
        }

        // if you want to auto reconnect to a specify list of Id, to ensure the Id is valid.
        // those valid means the Id is hexadecimal string and converted into a ByteArray has a length of 6.
        if (options.reconnectType == ReconnectType.SILENT_CUSTOM
            || options.reconnectType == ReconnectType.DIALOG_CUSTOM
        ) {
            // forEach is inline, so the return inside it exits startGlobalDeviceAdvertising
            // itself. The first invalid ID stops the scan and no client call is made. An empty
            // list passes, and other reconnect types skip this check entirely.
            options.reconnectDeviceIdList.forEach {
                if (!it.isValidDeviceId) {
                    return CompletableFuture<Boolean>().apply {
                        completeExceptionally(
                            IllegalArgumentException(
                                "deviceId of the device you want to connect back to is invalid, " +
                                        "must be a hexadecimal string, converted into a ByteArray with a length of 6"
                            )
                        )
                    }
                }
            }
        }

        // This point is reached only after all validation passes, so the client never sees
        // rejected options.
        val future = connectionServiceClients.startGlobalDeviceAdvertising(options, callback)
        val result = CompletableFuture<Boolean>()
        future.thenAcceptAsync {
            // The payload is ignored, and any normal completion of the client future counts as
            // success.
            result.complete(true)
        }.exceptionally {
            result.completeExceptionally(it)
            null
        }
        return result
    }
}
