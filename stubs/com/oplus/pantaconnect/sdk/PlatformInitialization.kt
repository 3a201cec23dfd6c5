// Stand-in for the connection SDK's initialisation holder (outside code): the application context
// the host app hands the SDK before using it.
package com.oplus.pantaconnect.sdk

import android.content.Context

object PlatformInitialization {
    lateinit var context: Context
}
