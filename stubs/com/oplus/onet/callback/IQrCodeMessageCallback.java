// Stand-in for the ONet SDK's binder callback for QR-code messages (outside code, not served by a
// registry): the answer to a QR-code request, a message or an error id, each with extra data.
package com.oplus.onet.callback;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQrCodeMessageCallback extends IInterface {
    void onSuccess(String message, Bundle extras) throws RemoteException;

    void onFailure(int errorId, Bundle extras) throws RemoteException;
}
