/*
 * Binder stub handed to the service by initONetService, which relays each incoming call to the
 * owner's client listeners. When multi-callback mode is off it uses the single owner.linkCallback.
 * When it is on, it walks owner.callbacks and skips null entries. Incoming Bundles are not passed
 * on: each listener gets a fresh empty Bundle. Each method's LinkCallback target is noted at that
 * method.
 */
package com.oplus.onet;

import android.os.Bundle;

import com.oplus.onet.callback.ILinkManager;

import java.util.Iterator;

import device.ONetDevice;
import app.logging.Logger2;

class LinkManagerStub extends ILinkManager.Stub {
    public final ONetSdkImpl owner;

    public LinkManagerStub(ONetSdkImpl owner) {
        this.owner = owner;
    }

    /**
     * Calls the delegate's onReady, but only once the owner has set initialized and while a
     * delegate is set. That delegate is the static field shared by every SDK instance. Exceptions
     * from onReady are logged and dropped.
     */
    @Override
    public final void reset() {
        if (!this.owner.initialized || ONetSdkImpl.delegate == null) {
            return;
        }
        try {
            ONetSdkImpl.delegate.onReady();
        } catch (Exception e) {
            Logger2.debug("try", "onLinkManagerReady: Exception:" + e.toString());
        }
    }

    /**
     * Raises onDeviceConnected. With no single listener it only logs. Exceptions thrown by
     * listeners are not caught here and stop the loop.
     */
    @Override
    public final void unregister(ONetDevice dvd, Bundle payload) {
        if (!this.owner.multiCallbackEnabled) {
            if (this.owner.linkCallback == null) {
                Logger2.debug("try", "onDeviceConnected: Exception;");
                return;
            }
            this.owner.linkCallback.onDeviceConnected(dvd, new Bundle());
            return;
        }
        Logger2.debug("try", "support multi callback onDeviceConnected:" + this.owner.callbacks.size());
        Iterator it = this.owner.callbacks.iterator();
        while (it.hasNext()) {
            LinkCallback linkCallback = (LinkCallback) it.next();
            if (linkCallback == null) {
                Logger2.debug("try", "onDeviceConnected:linkCallback is null!");
            } else {
                linkCallback.onDeviceConnected(dvd, new Bundle());
            }
        }
    }

    /**
     * Raises onDeviceDisconnected, with the same single and multi routing as the method above.
     */
    @Override
    public final void register(ONetDevice dvd, Bundle payload) {
        if (!this.owner.multiCallbackEnabled) {
            if (this.owner.linkCallback == null) {
                Logger2.debug("try", "onDeviceDisconnected: Exception;");
                return;
            }
            this.owner.linkCallback.onDeviceDisconnected(dvd, new Bundle());
            return;
        }
        Logger2.debug("try", "support multi callback onDeviceDisconnected:" + this.owner.callbacks.size());
        Iterator it = this.owner.callbacks.iterator();
        while (it.hasNext()) {
            LinkCallback linkCallback = (LinkCallback) it.next();
            if (linkCallback == null) {
                Logger2.debug("try", "onDeviceDisconnected:linkCallback is null!");
            } else {
                linkCallback.onDeviceDisconnected(dvd, new Bundle());
            }
        }
    }

    /**
     * Ignores the call and its arguments.
     */
    @Override
    public final void setEnabled(ONetDevice dvd, boolean success, Bundle payload) {
    }

    /**
     * Asks onPairTypeReceived. In multi mode every non-null listener is asked and the last answer
     * wins: answers 2 then 5 return 5. With no usable listener the result is 0.
     */
    @Override
    public final int registerWithId(ONetDevice dvd, int id) {
        if (!this.owner.multiCallbackEnabled) {
            if (this.owner.linkCallback == null) {
                Logger2.debug("try", "onPairTypeReceived: Exception;");
                return 0;
            }
            return this.owner.linkCallback.onPairTypeReceived(dvd, id);
        }
        Logger2.debug("try", "support multi callback onPairTypeReceived:" + this.owner.callbacks.size());
        int rsp = 0;
        Iterator it = this.owner.callbacks.iterator();
        while (it.hasNext()) {
            LinkCallback linkCallback = (LinkCallback) it.next();
            if (linkCallback == null) {
                Logger2.debug("try", "onPairTypeReceived:linkCallback is null!");
            } else {
                rsp = linkCallback.onPairTypeReceived(dvd, id);
            }
        }
        return rsp;
    }

    /**
     * Raises onError with the given code. Unlike the other relays, an exception from a listener is
     * caught and logged, and in multi mode it also skips the listeners after it.
     */
    @Override
    public final void sendCommand(ONetDevice dvd, int errorCode, Bundle payload) {
        try {
            if (this.owner.multiCallbackEnabled) {
                Logger2.debug("try", "support multi callback onDeviceDisconnected:" + this.owner.callbacks.size());
                Iterator it = this.owner.callbacks.iterator();
                while (it.hasNext()) {
                    LinkCallback linkCallback = (LinkCallback) it.next();
                    if (linkCallback == null) {
                        Logger2.debug("try", "onError:linkCallback is null!");
                    } else {
                        linkCallback.onError(dvd, errorCode, new Bundle());
                    }
                }
                return;
            }
            if (this.owner.linkCallback == null) {
                Logger2.debug("try", "onError: Exception;");
                return;
            }
            this.owner.linkCallback.onError(dvd, errorCode, new Bundle());
        } catch (Exception e) {
            Logger2.debug("try", "onError: Exception:" + e.toString());
        }
    }

    /**
     * Asks onPairData for bytes. Single mode without a listener returns an empty array. Multi mode
     * with no non-null entry returns null. Otherwise the last non-null listener's result is
     * returned.
     */
    @Override
    public final byte[] getPayload(int type, int size, Bundle salt) {
        if (!this.owner.multiCallbackEnabled) {
            if (this.owner.linkCallback == null) {
                Logger2.debug("try", "onPairData: Exception;");
                return new byte[0];
            }
            return this.owner.linkCallback.onPairData(type, size, new Bundle());
        }
        Logger2.debug("try", "support multi callback onPairData:" + this.owner.callbacks.size());
        byte[] payload = null;
        Iterator it = this.owner.callbacks.iterator();
        while (it.hasNext()) {
            LinkCallback linkCallback = (LinkCallback) it.next();
            if (linkCallback == null) {
                Logger2.debug("try", "onPairData:linkCallback is null!");
            } else {
                payload = linkCallback.onPairData(type, size, new Bundle());
            }
        }
        return payload;
    }
}
