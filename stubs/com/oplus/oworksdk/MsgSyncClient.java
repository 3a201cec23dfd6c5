// Stand-in for the O-Work SDK's com.oplus.oworksdk.MsgSyncClient (syncs a message to the
// cross-device O-Work service, outside code that can't be had). With no service nothing is ever
// delivered, so a sync reports state 1 (failed).
package com.oplus.oworksdk;

import android.content.Context;

import listener.StateCallback;

public class MsgSyncClient extends SynergyClient {
    public MsgSyncClient(Context context) {
        super(context);
    }

    public void syncMessage(String id, String payload, StateCallback callback) {
        callback.onState(1);
    }
}
