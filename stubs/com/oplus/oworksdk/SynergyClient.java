// Stand-in for the O-Work SDK's com.oplus.oworksdk.SynergyClient (the base of the clients that
// talk to the cross-device O-Work service, outside code that can't be had). Without that service
// a client never becomes ready: registering for its state reports the connection closed.
package com.oplus.oworksdk;

import android.content.Context;

import listener.CloseListener;

public abstract class SynergyClient {
    protected final Context context;

    protected SynergyClient(Context context) {
        this.context = context;
    }

    public void connect() {
    }

    /** 0: not connected; the callers need 2 (ready) before they send. */
    public int getReadyState() {
        return 0;
    }

    public void registerSyncState(CloseListener listener) {
        listener.onClose();
    }
}
