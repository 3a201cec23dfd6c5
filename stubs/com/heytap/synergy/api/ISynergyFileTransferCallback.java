// Stand-in for the synergy SDK's file-transfer callback interface (outside code: the binder interface
// the synergy service calls back on). Only the members the app implements.
package com.heytap.synergy.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface ISynergyFileTransferCallback extends IInterface {
    void onTransferStart(SynergyFileInfo info);

    void onTransferProgress(SynergyFileInfo info);

    void onTransferState(int state);

    void onTransferEnd(SynergyFileInfo info);

    boolean checkTransfer(String fromDeviceName, String fromDeviceId);

    List getTransferList(FileInfoQuery query);

    abstract class Stub extends Binder implements ISynergyFileTransferCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
