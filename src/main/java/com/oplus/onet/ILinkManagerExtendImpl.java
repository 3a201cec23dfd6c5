/*
 * Turns an older ONet service's link-manager calls into calls on one app callback. unregister
 * reports a connect, register reports a disconnect, registerWithId reports a pair type,
 * sendCommand reports an error through the wrapper, and getPayload asks for pair data. Where a
 * Bundle is passed on, it is a new empty one, never the incoming payload.
 */
package com.oplus.onet;

import android.os.Bundle;

import com.oplus.onet.callback.ILinkManager;

import device.ONetDevice;
import app.logging.Logger2;

/**
 * Link manager registered with an older ONet service: forwards its link events to the one app
 * callback in the wrapper (none when the wrapper is null) and its ready signal to the delegate.
 */
public final class ILinkManagerExtendImpl extends ILinkManager.Stub {
    private final LinkCallbackWrapper wrapper;
    private final boolean initialized;
    private final ConnectionDelegate delegate;

    /**
     * initialized is fixed here, so a client set up after this object is built still gets no ready
     * signal from reset.
     */
    public ILinkManagerExtendImpl(LinkCallbackWrapper wrapper, boolean initialized, ConnectionDelegate delegate) {
        this.wrapper = wrapper;
        this.initialized = initialized;
        this.delegate = delegate;
    }

    @Override
    public void reset() {
        if (!initialized || delegate == null) {
            return;
        }
        // Exceptions from onReady are logged and kept inside this binder call, while the other
        // forwarders let callback exceptions through.
        try {
            delegate.onReady();
        } catch (Exception e) {
            Logger2.debug("LinkCallbackExtendImpl", "onLinkManagerReady: Exception:" + e);
        }
    }

    @Override
    public void unregister(ONetDevice dvd, Bundle payload) {
        if (wrapper != null) {
            wrapper.callback.onDeviceConnected(dvd, new Bundle());
        }
    }

    @Override
    public void register(ONetDevice dvd, Bundle payload) {
        if (wrapper != null) {
            wrapper.callback.onDeviceDisconnected(dvd, new Bundle());
        }
    }

    @Override
    public void setEnabled(ONetDevice dvd, boolean success, Bundle payload) {
    }

    @Override
    public int registerWithId(ONetDevice dvd, int id) {
        // With no wrapper, the service gets 0 here and an empty array from getPayload.
        return wrapper == null ? 0 : wrapper.callback.onPairTypeReceived(dvd, id);
    }

    @Override
    public void sendCommand(ONetDevice dvd, int errorCode, Bundle payload) {
        if (wrapper != null) {
            wrapper.onError(dvd, errorCode);
        }
    }

    @Override
    public byte[] getPayload(int type, int size, Bundle salt) {
        return wrapper == null ? new byte[0] : wrapper.callback.onPairData(type, size, new Bundle());
    }
}
