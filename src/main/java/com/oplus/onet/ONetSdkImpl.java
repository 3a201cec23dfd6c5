/*
 * Standard backend that binds to the service, keeps the resulting IONetService and relays link
 * events through a LinkManagerStub. register stores the listeners and delegate, then either calls
 * onReady at once or posts a bind on the handler. The connection callbacks set up or tear down
 * state, and a reconnect task stays armed for 10 seconds until the service connects. cleanUp
 * resets the flags, clears the shared service holders and reports failure to the delegate; after
 * that, service calls fail softly through isServiceAvailable.
 */
package com.oplus.onet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.oplus.onet.callback.INearbyDevicesCallback;

import java.util.ArrayList;
import java.util.List;

import env.OnetEnableChecker;
import app.logging.Logger2;
import platform.PlatformVersionChecker;
import version.SdkVersionReporter;

public class ONetSdkImpl extends FileOpener {
    /**
     * Gets every LinkCallback passed to register, including null and repeated ones. A listener
     * registered twice is called twice in multi-callback mode.
     */
    public final ArrayList callbacks = new ArrayList<>();
    public Context context;
    /**
     * Static, so the latest register on any instance replaces it. cleanUp sets it to null after
     * reporting.
     */
    public static ConnectionDelegate delegate = null;
    /**
     * One task shared by all instances and both bind paths. Each place that posts it removes it
     * first.
     */
    public static ReconnectTask reconnectTask = new ReconnectTask();
    /**
     * The current binding. Connection callbacks compare themselves to it and ignore events from
     * replaced bindings.
     */
    public ServiceConnection serviceConnection = null;
    public IBinder binder = null;
    public LinkCallback linkCallback = null;
    public boolean reconnecting = false;
    public IONetService service = null;
    public boolean registered = false;
    public boolean pending = false;
    /**
     * volatile so that other threads see the value the connection callbacks write.
     */
    public volatile boolean connected = false;
    /**
     * When true, LinkManagerStub fans events out to callbacks instead of using the single
     * linkCallback.
     */
    public boolean multiCallbackEnabled = false;

    /**
     * Returns null when the service is not ready, when compareVersion against 1020052 is negative,
     * or when the remote call throws.
     */
    @Override
    public List getCachedDevices(Bundle config) {
        Logger2.debug("try", "get Cached Devices");
        if (!isServiceAvailable()) {
            return null;
        }
        int version = PlatformVersionChecker.compareVersion(1020052);
        if (version >= 0) {
            try {
                return this.service.getCachedDevices(config);
            } catch (Exception e) {
                Logger2.error("try", "getCachedDeviceList Exception=" + e.toString());
                return null;
            }
        }
        Logger2.warn("try", "getCachedDevicesWithBundle() not supported!");
        return null;
    }

    @Override
    public void register(Context context, ConnectionDelegate connectionDelegate, LinkCallback linkCallback) {
        if (!OnetEnableChecker.isEnable(context)) {
            connectionDelegate.onFailure(3);
            Logger2.error("try", "checkOnetEnable, return!");
            return;
        }
        SdkVersionReporter.getInstance();
        this.linkCallback = linkCallback;
        this.callbacks.add(linkCallback);
        Logger2.debug("try", "register() ONetSdkVersion=14.4.60");
        this.context = context.getApplicationContext();
        delegate = connectionDelegate;
        // An already attached service skips binding, and onReady runs synchronously on the
        // caller's thread.
        if (this.service != null) {
            Logger2.debug("try", "open callback now");
            try {
                connectionDelegate.onReady();
            } catch (Exception e) {
                Logger2.debug("try", "register: Exception:" + e.toString());
            }
        } else {
            // The bind runs later on the handler. A second register before the first bind connects
            // posts another task, which unbinds the first connection.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Logger2.debug("try", "register() client pid=" + Process.myPid() + ",delegate=" + connectionDelegate);
                    Intent intent = new Intent();
                    intent.setAction("com.oplus.onet.service.INTENT_SDK_BIND_SERVICE");
                    intent.setPackage("com.oplus.onet");
                    // Unbinding throws IllegalArgumentException for a connection that was never
                    // bound, which is only logged.
                    if (ONetSdkImpl.this.serviceConnection != null) {
                        try {
                            ONetSdkImpl.this.context.unbindService(ONetSdkImpl.this.serviceConnection);
                        } catch (IllegalArgumentException e) {
                            Logger2.debug("try", "register: previous connection not bound");
                        }
                    }
                    ONetSdkImpl.this.serviceConnection = new ServiceConnection() {
                        @Override
                        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                            Logger2.debug("try", "onServiceConnected , IBinder is " + iBinder);
                            // A connection that a later register unbound is no longer this client's.
                            if (this != ONetSdkImpl.this.serviceConnection) {
                                return;
                            }
                            ONetSdkImpl.setConnected(ONetSdkImpl.this, true);
                            ONetSdkImpl.this.binder = iBinder;
                            // Cancelling here stops the reconnect task once the bind has succeeded
                            // inside its 10-second window.
                            ONetSdkImpl.this.handler.removeCallbacks(ONetSdkImpl.reconnectTask);
                            ONetSdkImpl.this.initONetService(iBinder);
                        }

                        @Override
                        public final void onServiceDisconnected(ComponentName componentName) {
                            Logger2.debug("try", "onServiceDisconnected , ComponentName is " + componentName);
                            if (this != ONetSdkImpl.this.serviceConnection) {
                                return;
                            }
                            // A lost service resets all state through cleanUp. deInit is not
                            // attempted, because needUnregisterCallback is false.
                            ONetSdkImpl.setConnected(ONetSdkImpl.this, false);
                            ONetSdkImpl.this.binder = null;
                            ONetSdkImpl.this.cleanUp(false);
                        }
                    };
                    try {
                        ONetSdkImpl.this.handler.removeCallbacks(ONetSdkImpl.reconnectTask);
                        // Arms the reconnect task 10000 ms ahead. It fires only if
                        // onServiceConnected has not removed it by then.
                        ONetSdkImpl.this.handler.postDelayed(ONetSdkImpl.reconnectTask, 10000L);
                        ONetSdkImpl.this.context.bindService(intent, ONetSdkImpl.this.serviceConnection, 1);
                    } catch (SecurityException se) {
                        // Only a SecurityException from bindService is handled here. The reconnect
                        // task is removed so it does not run, and the delegate gets code 4.
                        ONetSdkImpl.this.handler.removeCallbacks(ONetSdkImpl.reconnectTask);
                        se.printStackTrace();
                        connectionDelegate.onFailure(4);
                    }
                }
            });
        }
    }

    @Override
    public final void registerNearbyDevicesChanged(INearbyDevicesCallback callback) {
        Logger2.debug("try", "register Nearby Devices Changed");
        if (!isServiceAvailable()) {
            return;
        }
        try {
            this.service.registerNearbyDevicesCallback(callback);
        } catch (Exception e) {
            Logger2.error("try", "registerNearbyDevicesChanged Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public final void unregisterNearbyDevicesChanged() {
        Logger2.debug("try", "unRegisterNearbyDevicesChanged");
        if (!isServiceAvailable()) {
            return;
        }
        try {
            this.service.unregisterNearbyDevices();
        } catch (Exception e) {
            Logger2.error("try", "registerNearbyDevicesChanged Exception=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Static helper for the connection callbacks. It returns the value it stored.
     */
    public static boolean setConnected(ONetSdkImpl sdk, boolean connected) {
        sdk.connected = connected;
        return connected;
    }

    /**
     * Returns this instance to the unbound state. handleDeInit must run first, while service and
     * initialized still hold, because it calls deInit only if isServiceAvailable is true. The
     * delegate then receives code 3 if the enable check now fails, or code 1 otherwise, and is
     * cleared, so a second cleanUp reports nothing.
     */
    public final void cleanUp(boolean needUnregisterCallback) {
        Logger2.debug("try", "cleanUp:isDeInit=" + needUnregisterCallback);
        handleDeInit(needUnregisterCallback);
        this.service = null;
        this.initialized = false;
        // The shared holders drop the handle too, so they stop using the old service.
        DragDataInfo.getInstance().setONetService(null);
        DataBusClient.getInstance().setONetService(null);
        this.reconnecting = false;
        this.registered = false;
        this.pending = false;
        this.handler.removeCallbacks(reconnectTask);
        if (delegate != null) {
            if (OnetEnableChecker.isEnable(this.context)) {
                delegate.onFailure(1);
            } else {
                delegate.onFailure(3);
            }
            delegate = null;
        }
    }

    /**
     * initialized is set before registerLinkManager. A failed registration is logged and cleaned up,
     * which reports the failure to the delegate.
     */
    private void initONetService(final IBinder iBinder) {
        // Generated AIDL asInterface returns null for a null binder. In that case nothing is
        // registered and initialized keeps its previous value.
        this.service = IONetService.Stub.asInterface(iBinder);
        if (this.service != null) {
            try {
                this.initialized = true;
                LinkManagerStub linkManager = new LinkManagerStub(this);
                Logger2.debug("try", "onServiceConnected_test_iLinkmanager_obj = " + System.identityHashCode(linkManager) + ", Current_threadID = " + Thread.currentThread().getId());
                this.service.registerLinkManager(linkManager);
            } catch (Exception e) {
                Logger2.error("try", "initONetService() Exception: " + e.getLocalizedMessage());
                cleanUp(false);
            }
        }
    }

    /**
     * Calls deInit only when it is requested and the service is ready, and only if the platform
     * compares at or above either threshold; otherwise it just logs. Exceptions are logged, so
     * cleanUp continues.
     */
    private void handleDeInit(boolean isDeInit) {
        Logger2.debug("try", "handleDeInit:isDeInit=" + isDeInit);
        if (isServiceAvailable() && isDeInit) {
            try {
                int version = PlatformVersionChecker.compareVersion(2000021);
                // The second comparison runs only when the first is negative: results of -1 and
                // then 0 still call deInit.
                if (version >= 0 || (version = PlatformVersionChecker.compareVersion(13001000)) >= 0) {
                    this.service.deInit();
                } else {
                    Logger2.warn("try", "deInit() not supported!");
                }
            } catch (Exception e) {
                Logger2.error("try", "cleanUp() Exception: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Both a service handle and initialized are required. Every service-backed method here checks
     * this first, so a missing service becomes a logged null or no-op rather than an exception.
     */
    public final boolean isServiceAvailable() {
        if (this.service != null && this.initialized) {
            return true;
        }
        Logger2.error("try", "ONET Service is not initialized:" + this.initialized);
        return false;
    }

    public abstract static class ONetSdkImplHolder {
        public static final ONetSdkImpl INSTANCE = new ONetSdkImpl();
    }
}
