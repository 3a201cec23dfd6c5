/*
 * Tracks a binding to a remote IDMPService and hands the proxy to coroutines queued as
 * continuations. On connect, the listener stores the proxy, sets bound and then resumes every
 * queued waiter with it. On disconnect, binding death or a null binding, the state is cleared and
 * waiters are resumed with null.
 */
package com.oplus.dmp.sdk

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.oplus.dmp.sdk.common.log.Logger
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DmpServiceConnector {
    private var service: IDMPService? = null
    /**
     * True only from onServiceConnected until the next reset, so resetConnection releases waiters
     * at most once per connection and does nothing while unbound.
     */
    private var bound = false
    private val scope = MainScope()
    private var weakRef = WeakReference<IDMPService?>(null)
    /**
     * Continuations suspended until a connection result arrives; notifyWaiters drains the list.
     */
    private val waiters = ArrayList<Continuation<IDMPService?>>()
    private val connection: ServiceConnection = ConnectionListener()

    private fun resetConnection() {
        Logger.d("DMPAbilityService", "onServiceUnbound")
        if (bound) {
            notifyWaiters(null)
            bound = false
            service = null
        }
    }

    private fun notifyWaiters(service: IDMPService?) {
        for (cont in waiters) {
            // Continuations whose context is no longer active are skipped, and the clear below
            // drops them too, so each waiter is resumed at most once.
            if (cont.context.isActive) {
                cont.resume(service)
            }
        }
        waiters.clear()
    }

    private inner class ConnectionListener : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Logger.d("DMPAbilityService", "onServiceConnected")
            val connected = IDMPService.Stub.asInterface(binder)
            service = connected
            bound = true
            // service and bound are set before this launch, so resumed waiters see the new state.
            scope.launch {
                notifyWaiters(connected)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.d("DMPAbilityService", "onServiceDisconnected")
            resetConnection()
        }

        override fun onBindingDied(name: ComponentName?) {
            Logger.d("DMPAbilityService", "onBindingDied")
            resetConnection()
        }

        override fun onNullBinding(name: ComponentName?) {
            Logger.d("DMPAbilityService", "onNullBinding")
            resetConnection()
        }
    }

    companion object DmpServiceCompanion {
    }
}
