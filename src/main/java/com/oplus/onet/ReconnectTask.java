package com.oplus.onet;

import app.logging.Logger2;

/**
 * Armed when the ONet service is bound and cancelled when it connects. If it runs, the service did
 * not connect in time: the client is cleaned up and its delegate told of the failure.
 */
public final class ReconnectTask implements Runnable {
    @Override
    public void run() {
        Logger2.warn("try", "bind ONet service timeout");
        if (ONetSdk.instance instanceof ONetSdkImpl) {
            ((ONetSdkImpl) ONetSdk.instance).cleanUp(false);
        }
    }
}
