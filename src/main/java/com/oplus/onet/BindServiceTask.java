/*
 * Runs on the owner's handler to bind the client to the service for the extended backend. It drops
 * any earlier binding and installs a fresh ServiceBindingConnection that carries this task's
 * delegate and callback wrapper. It then arms the shared reconnect timer and asks the platform to
 * bind. A SecurityException from binding cancels the timer and reports failure code 4 to the
 * delegate.
 */
package com.oplus.onet;

import android.content.Intent;
import android.os.Process;

import app.logging.Logger2;

public final class BindServiceTask implements Runnable {
    public final ConnectionDelegate connectionDelegate;
    public final LinkCallbackWrapper linkCallbackWrapper;
    public final ONetSdkExtendImpl owner;

    public BindServiceTask(ONetSdkExtendImpl owner, ConnectionDelegate connectionDelegate, LinkCallbackWrapper linkCallbackWrapper) {
        this.owner = owner;
        this.connectionDelegate = connectionDelegate;
        this.linkCallbackWrapper = linkCallbackWrapper;
    }

    @Override
    public final void run() {
        Logger2.debug("SdkONetImplExtend", "register() client pid=" + Process.myPid() + ", delegate=" + this.connectionDelegate);
        Intent intent = new Intent();
        intent.setAction("com.oplus.onet.service.INTENT_SDK_BIND_SERVICE");
        intent.setPackage("com.oplus.onet");
        // Only one binding is kept. The platform throws IllegalArgumentException for a connection
        // that was never bound, and that case is only logged.
        if (this.owner.serviceConnection != null) {
            try {
                this.owner.context.unbindService(this.owner.serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger2.debug("SdkONetImplExtend", "register: previous connection not bound");
            }
        }
        // The field is replaced before binding so that the new connection's callbacks can
        // recognise stale bindings by identity.
        this.owner.serviceConnection = new ServiceBindingConnection(this);
        try {
            this.owner.handler.removeCallbacks(ONetSdkImpl.reconnectTask);
            // reconnectTask is static and shared, so it is removed before reposting to leave a
            // single pending run, due 10000 ms later unless onServiceConnected cancels it.
            this.owner.handler.postDelayed(ONetSdkImpl.reconnectTask, 10000L);
            // Flag 1 is Context.BIND_AUTO_CREATE.
            this.owner.context.bindService(intent, this.owner.serviceConnection, 1);
        } catch (SecurityException se) {
            this.owner.handler.removeCallbacks(ONetSdkImpl.reconnectTask);
            Logger2.errorWithThrowable("SdkONetImplExtend", "register , SecurityException", se);
            this.connectionDelegate.onFailure(4);
        }
    }
}
