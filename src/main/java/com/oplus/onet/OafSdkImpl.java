/*
 * Fallback backend used when the platform service is absent. It drives the accessory framework's
 * central, peripheral and P2P managers instead of binding. register stores the delegate, listener
 * and application context, then starts initialisation on a background thread. The delegate gets
 * onReady when all three managers initialise; otherwise it gets onFailure(1) after the managers
 * are released. Cached devices return null, and nearby-device registration only logs.
 */
package com.oplus.onet;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.heytap.accessory.bean.DeviceInfo;
import com.heytap.accessory.bean.SdkUnsupportedException;
import com.heytap.accessory.discovery.CentralManager;
import com.heytap.accessory.discovery.P2pManager;
import com.heytap.accessory.discovery.PeripheralManager;
import com.oplus.onet.callback.INearbyDevicesCallback;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.Logger2;
import version.SdkVersionReporter;

public final class OafSdkImpl extends FileOpener {
    private static final String TAG = "SdkOafImpl";
    public Context context;
    public ConnectionDelegate delegate;
    public LinkCallback linkCallback;
    public final ConcurrentHashMap deviceCallbacks = new ConcurrentHashMap<>();
    /**
     * Guarded by this object's monitor. It is true while a background init is queued or running,
     * so repeated register calls start only one.
     */
    private boolean initInProgress;

    public abstract static class OafSdkImplHolder {
        public static final OafSdkImpl INSTANCE = new OafSdkImpl();
    }

    @Override
    public final List getCachedDevices(Bundle config) {
        return null;
    }

    @Override
    public final void registerNearbyDevicesChanged(INearbyDevicesCallback callback) {
        Logger2.warn(TAG, "registerNearbyDevicesChanged() not supported!");
    }

    @Override
    public final void unregisterNearbyDevicesChanged() {
        Logger2.warn(TAG, "unRegisterNearbyDevicesChanged() not supported!");
    }

    @Override
    public final void register(Context context, ConnectionDelegate delegate, LinkCallback linkCallback) {
        SdkVersionReporter.getInstance();
        Logger2.info(TAG, "register() ONetSdkVersion=14.4.60");
        this.delegate = delegate;
        this.linkCallback = linkCallback;
        this.context = context.getApplicationContext();
        initOafAsync();
    }

    /**
     * Synchronized with the finally block below, so the flag checks and updates cannot interleave.
     * Two quick register calls launch one task, while a call after a failed attempt launches
     * another. runAsync uses CompletableFuture's default executor.
     */
    public final synchronized void initOafAsync() {
        if (this.initialized) {
            Logger2.debug(TAG, "oaf already inited");
        } else if (!this.initInProgress) {
            this.initInProgress = true;
            CompletableFuture.runAsync(new Runnable() {
                @Override
                public final void run() {
                    try {
                        OafSdkImpl.this.initOaf();
                    } finally {
                        synchronized (OafSdkImpl.this) {
                            OafSdkImpl.this.initInProgress = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs off the caller's thread. The managers are initialised in order, and
     * SdkUnsupportedException or RemoteException from any of them skips the rest and goes to
     * releaseAndReportFailure.
     */
    public final void initOaf() {
        try {
            Logger2.info(TAG, "init oaf");
            boolean initCentral = CentralManager.getInstance().init(this.context);
            boolean initPeri = PeripheralManager.getInstance().init(this.context);
            boolean initP2p = P2pManager.getInstance().init(this.context,
                    (DeviceInfo deviceInfo, int preState, int nowState) ->
                            Logger2.debug(OafSdkImpl.TAG, "P2pManager onStateChange preState=" + preState + ",nowState=" + nowState));
            // All three must succeed: true, true, false leaves initialized false and takes the
            // release path below.
            this.initialized = initCentral && initPeri && initP2p;
            Logger2.info(TAG, "init oaf finished");
            ConnectionDelegate connectionDelegate = this.delegate;
            // With no delegate it returns here, before the failure branch and its release step.
            if (connectionDelegate == null) {
                return;
            }
            // Releases all three managers and reports code 1. Exceptions here are not caught,
            // unlike in releaseAndReportFailure.
            if (!this.initialized) {
                CentralManager.getInstance().release();
                PeripheralManager.getInstance().release();
                P2pManager.getInstance().release();
                this.delegate.onFailure(1);
                return;
            }
            try {
                connectionDelegate.onReady();
            } catch (Exception e) {
                Logger2.debug(TAG, "initOaf: Exception:" + e.toString());
            }
        } catch (SdkUnsupportedException unsupportedException) {
            Logger2.error(TAG, "init oaf failed" + unsupportedException);
            releaseAndReportFailure();
        } catch (RemoteException remoteException) {
            Logger2.error(TAG, "init oaf failed" + remoteException);
            releaseAndReportFailure();
        }
    }

    /**
     * The three releases share one try, so a throw from one skips those after it. Code 1 then goes
     * to the delegate, and any exception the delegate throws is logged.
     */
    private void releaseAndReportFailure() {
        try {
            CentralManager.getInstance().release();
            PeripheralManager.getInstance().release();
            P2pManager.getInstance().release();
        } catch (Exception e) {
            Logger2.error(TAG, "release oaf failed" + e);
        }
        ConnectionDelegate connectionDelegate = this.delegate;
        if (connectionDelegate != null) {
            try {
                connectionDelegate.onFailure(1);
            } catch (Exception e) {
                Logger2.debug(TAG, "initOaf: Exception:" + e.toString());
            }
        }
    }
}
