package com.oplus.remotecontrol.remotecontrolsdk.callback;

/**
 * Local callback for the outcome of one remote-control request: a result code and a message.
 */
public interface ResultCallback {
    void onResult(int result, String msg);
}
