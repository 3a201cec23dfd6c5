package com.oplus.pantaconnect.sdk

/**
 * Outcome of a request to the connection service, with the number it carries on the wire.
 */
enum class ResultCode(val number: Int) {
    SUCCESS(0),
    FAILURE(1),
    SERVICE_UNAVAILABLE(2);

    companion object {
        @JvmStatic
        fun forNumber(number: Int): ResultCode = values().firstOrNull { it.number == number } ?: FAILURE
    }
}
