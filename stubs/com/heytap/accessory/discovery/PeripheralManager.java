// Stand-in for the accessory framework SDK's PeripheralManager (outside code, not served by a registry). The
// accessory framework service is not on this device, so init fails and release has nothing to free.
package com.heytap.accessory.discovery;

import android.content.Context;
import android.os.RemoteException;

import com.heytap.accessory.bean.SdkUnsupportedException;

public final class PeripheralManager {
    private static final PeripheralManager INSTANCE = new PeripheralManager();

    private PeripheralManager() {
    }

    public static PeripheralManager getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context) throws SdkUnsupportedException, RemoteException {
        return false;
    }

    public void release() {
    }
}
