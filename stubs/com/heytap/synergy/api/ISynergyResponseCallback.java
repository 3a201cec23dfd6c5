// Stand-in for the synergy SDK's response callback interface (outside code: the binder interface the
// synergy service reports responses and its connection to the remote screen on).
package com.heytap.synergy.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ISynergyResponseCallback extends IInterface {
    void onCallback(SynergyResponse response);

    void onWebSocketConnected();

    void onWebSocketDisconnected();

    abstract class Stub extends Binder implements ISynergyResponseCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
