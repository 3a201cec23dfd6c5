/*
 * Wraps a LinkCallback so that errors are logged and then forwarded with an empty Bundle.
 */
package com.oplus.onet;

import android.os.Bundle;

import device.ONetDevice;
import app.logging.Logger2;

public final class LinkCallbackWrapper {
    public LinkCallback callback;

    public LinkCallbackWrapper(LinkCallback callback) {
        this.callback = callback;
    }

    public final void onError(ONetDevice dvd, int errorCode) {
        // dvd must be non-null, because toString is called on it for the log.
        Logger2.debug("LinkCallbackExtendImpl", "onError :errorCode=" + errorCode + ", dvd=" + dvd.toString());
        this.callback.onError(dvd, errorCode, new Bundle());
    }
}
