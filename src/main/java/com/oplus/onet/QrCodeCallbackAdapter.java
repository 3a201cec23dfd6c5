/*
 * Adapts the accessory framework's QR-code callback to the SDK's message callback by passing each
 * result on with null as the second argument. callback must be set before either method runs.
 */
package com.oplus.onet;

import android.os.RemoteException;

import com.heytap.accessory.discovery.IQRCodeCallback;
import com.oplus.onet.callback.IQrCodeMessageCallback;

class QrCodeCallbackAdapter extends IQRCodeCallback {
    public IQrCodeMessageCallback callback;

    @Override
    public final void onSuccess(String message) throws RemoteException {
        this.callback.onSuccess(message, null);
    }

    @Override
    public final void onFailure(int errorId) throws RemoteException {
        this.callback.onFailure(errorId, null);
    }
}
