/*
 * Reports transfer start and completion by request id, and progress by transfer id with byte
 * counts.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

public interface FileTransferCallback {

    void onComplete(int requestId);

    void onProgress(String transferId, long transferred, long total);

    void onStart(int requestId);
}
