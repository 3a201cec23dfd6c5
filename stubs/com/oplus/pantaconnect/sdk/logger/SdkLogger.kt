// Stand-in for the connection SDK's logger (outside code): a tagged logger writing to the
// platform log.
package com.oplus.pantaconnect.sdk.logger

import android.util.Log

class SdkLogger private constructor(private val tag: String) {
    fun info(message: String?) {
        Log.i(tag, message ?: "")
    }

    fun warning(message: String?) {
        Log.w(tag, message ?: "")
    }

    fun error(message: String?) {
        Log.e(tag, message ?: "")
    }

    companion object {
        @JvmStatic
        fun getDefault(tag: String) = SdkLogger(tag)
    }
}
