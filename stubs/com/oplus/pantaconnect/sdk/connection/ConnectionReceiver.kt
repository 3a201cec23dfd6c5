// Stand-in for the connection SDK's connection receiver (outside code): what an app is told about
// the payloads of one connection and its close.
package com.oplus.pantaconnect.sdk.connection

interface ConnectionReceiver {
    fun onPayloadReceived(connection: RemoteConnection, payload: Any?)

    fun onPayloadRequest(connection: RemoteConnection, payload: Any?)

    fun onPayloadTransferUpdate(connection: RemoteConnection, update: Any?)

    fun onConnectionClosed(connection: RemoteConnection, reason: Any?)
}
