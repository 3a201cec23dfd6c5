// Stand-in for the accessory framework SDK's P2pManager (outside code, not served by a registry).
// The accessory framework service is not on this device, so init fails, the listener is never
// called and release has nothing to free.
package com.heytap.accessory.discovery;

import android.content.Context;
import android.os.RemoteException;

import com.heytap.accessory.bean.DeviceInfo;
import com.heytap.accessory.bean.SdkUnsupportedException;

public final class P2pManager {
    private static final P2pManager INSTANCE = new P2pManager();

    private P2pManager() {
    }

    public static P2pManager getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, StateListener listener) throws SdkUnsupportedException, RemoteException {
        return false;
    }

    public void release() {
    }

    public interface StateListener {
        void onStateChange(DeviceInfo deviceInfo, int preState, int nowState);
    }
}
