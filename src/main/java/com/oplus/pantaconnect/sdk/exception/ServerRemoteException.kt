package com.oplus.pantaconnect.sdk.exception

/**
 * A request the connection service answered with a failure: its code and message.
 */
class ServerRemoteException(val code: Int, message: String?) : Exception(message)
