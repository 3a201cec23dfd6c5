// Stand-in for the client of the system's removable-app (evsatix) service, whose binder interface
// can't be had. It binds the service EvsaTixEndpoints names and tells the listener when the
// connection opens or closes; without the service's interface no app can be restored, so a
// restore reports failure.
package com.velvatra.common.evsatix

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import evsatix.AppOpenListener
import evsatix.EvsaTixEndpoints

class EvsaTixController(private val context: Context) {
    private var connection: ServiceConnection? = null

    fun initService() {
        connection?.let { context.unbindService(it) }
        connection = null
    }

    fun connectService(listener: AppOpenListener) {
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                listener.onOpen()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                listener.onClose()
            }
        }
        val bound = try {
            context.bindService(EvsaTixEndpoints.getServiceIntent(), conn, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        if (bound) {
            connection = conn
        } else {
            listener.onClose()
        }
    }

    fun restore(packageName: String, callback: (Boolean) -> Unit) {
        callback(false)
    }
}
