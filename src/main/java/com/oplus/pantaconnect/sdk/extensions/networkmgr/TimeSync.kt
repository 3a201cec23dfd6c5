package com.oplus.pantaconnect.sdk.extensions.networkmgr

import java.util.concurrent.CompletableFuture

/**
 * Clock calibration against a peer device.
 */
interface TimeSync {
    fun calibrate(options: Options, byBroadcast: Boolean): CompletableFuture<Offset>

    fun start(options: Options): CompletableFuture<Options>

    fun stop(options: Options): CompletableFuture<Boolean>
}

/**
 * Where the time sync runs.
 */
sealed class Options(open val deviceId: String)

data class SocketOptions(override val deviceId: String, val ip: String, val port: Int) : Options(deviceId)

/**
 * How far the peer's clocks are from ours, in milliseconds, with the round trip and its deviation.
 */
data class Offset(val wallTimeOffset: Long, val bootTimeOffset: Long, val rttTime: Long, val deviation: Long)
