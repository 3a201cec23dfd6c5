/*
 * Connection that BindServiceTask installs for the extended backend. On connect it stores the
 * binder and service on the owner, cancels the reconnect task, publishes a wrapper to a shared
 * holder, and registers a link manager built from the task's callback wrapper and the static
 * delegate. On disconnect it resets the owner through cleanUp. Both callbacks return early unless
 * this object is still the owner's current connection.
 */
package com.oplus.onet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.logging.Logger2;

public final class ServiceBindingConnection implements ServiceConnection {
    public final BindServiceTask bindServiceTask;

    public ServiceBindingConnection(BindServiceTask bindServiceTask) {
        this.bindServiceTask = bindServiceTask;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger2.debug("SdkONetImplExtend", "onServiceConnected , IBinder is " + iBinder);
        // A connection that a later register unbound is no longer this client's.
        if (this != this.bindServiceTask.owner.serviceConnection) {
            return;
        }
        this.bindServiceTask.owner.binder = iBinder;
        this.bindServiceTask.owner.service = IONetService.Stub.asInterface(iBinder);
        this.bindServiceTask.owner.handler.removeCallbacks(ONetSdkImpl.reconnectTask);
        // The holder gets a wrapper even when asInterface returned null. Only the registration
        // below is skipped in that case.
        ExtendServiceHolder.InstanceHolder.INSTANCE.service = new IONetServiceExtendImpl(this.bindServiceTask.owner.service);
        if (this.bindServiceTask.owner.service != null) {
            try {
                // initialized is set before registerLinkManager so the value passed in is true. A
                // RemoteException is cleaned up, which reports the failure to the delegate.
                this.bindServiceTask.owner.initialized = true;
                this.bindServiceTask.owner.service.registerLinkManager(new ILinkManagerExtendImpl(this.bindServiceTask.linkCallbackWrapper, this.bindServiceTask.owner.initialized, ONetSdkImpl.delegate));
            } catch (RemoteException re) {
                Logger2.error("SdkONetImplExtend", "onServiceConnected:RemoteException=" + re);
                this.bindServiceTask.owner.cleanUp(false);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Logger2.debug("SdkONetImplExtend", "onServiceDisconnected , ComponentName is " + componentName);
        if (this != this.bindServiceTask.owner.serviceConnection) {
            return;
        }
        this.bindServiceTask.owner.binder = null;
        // needUnregisterCallback is false, so cleanUp does not attempt deInit on the lost service.
        this.bindServiceTask.owner.cleanUp(false);
    }
}
