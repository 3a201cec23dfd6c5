/*
 * Receives file-transfer callbacks over Binder and forwards each one to an app-supplied
 * SynergyListener, which is set through setAppCallback or the public field. Before forwarding,
 * each SynergyFileInfo is turned into an entry with toFileEntry, and the status int is turned into
 * a DisplayState. When no listener is set, each call only logs an error, and the two calls that
 * return a value give false or null. The listener field is the only state, and it is checked on
 * every incoming call.
 */
package com.heytap.synergy.api.router;

import android.util.Log;

import com.heytap.synergy.api.FileInfoQuery;
import com.heytap.synergy.api.ISynergyFileTransferCallback;
import com.heytap.synergy.api.SynergyFileInfo;
import com.oplus.synergy.sdk.bean.DisplayState;

import java.util.ArrayList;
import java.util.List;

import device.RemoteFile;
import synergy.client.SynergyListener;

public class SynergyFileTransferCallbackRouter extends ISynergyFileTransferCallback.Stub {
    private static final String TAG = "SynergyFileTransferCallbackRouter";

    /**
     * Null until assigned; while null, every callback below only logs.
     */
    public SynergyListener callback;

    @Override
    public void onTransferStart(final SynergyFileInfo status) {
        Log.d(TAG, "onFileOpenSuccess");

        if (callback != null) {
            // The start of a transfer reaches the listener as an added entry.
            callback.onDeviceAdded(status.toFileEntry());
        } else {
            Log.e(TAG, "mCallback is null");
        }
    }

    @Override
    public void onTransferProgress(final SynergyFileInfo status) {
        Log.d(TAG, "onFileOpen");

        if (callback != null) {
            // A progress update reaches the listener through onDeviceRemoved.
            callback.onDeviceRemoved(status.toFileEntry());
        } else {
            Log.e(TAG, "mCallback is null");
        }
    }

    @Override
    public void onTransferState(final int status) {
        Log.d(TAG, "onDisplayStateChange");

        if (callback != null) {
            // The raw status int is converted to a DisplayState before forwarding.
            callback.onDisplayStateChanged(DisplayState.fromInt(status));
        } else {
            Log.e(TAG, "mCallback is null");
        }
    }

    @Override
    public void onTransferEnd(SynergyFileInfo status) {
        Log.d(TAG, "onFileOpenFail");

        if (callback != null) {
            // The end of a transfer reaches the listener as an updated entry.
            callback.onDeviceUpdated(status.toFileEntry());
        } else {
            Log.e(TAG, "mCallback is null");
        }
    }

    @Override
    public boolean checkTransfer(final String fromDeviceName, final String fromDeviceId) {
        Log.d(TAG, "onSendFileComplete");

        if (callback != null) {
            // The listener decides whether a transfer from this device name and id is allowed;
            // with no listener the answer is false, so transfers are refused.
            return callback.hasPermission(fromDeviceName, fromDeviceId);
        } else {
            Log.e(TAG, "mCallback is null");
            return false;
        }
    }

    @Override
    public List getTransferList(FileInfoQuery query) {
        Log.d(TAG, "onGetFileInfo");
        if (callback != null) {
            List<SynergyFileInfo> list = new ArrayList();

            // The query is unwrapped with getQueryInfo, and each returned RemoteFile is converted
            // back to a SynergyFileInfo in the same order.
            List<RemoteFile> synergyFileInfoList = callback.getDevices(query.getQueryInfo());
            Log.d(TAG, "onGetFileInfo synergyFileInfoList:" + synergyFileInfoList);

            // A null or empty result falls through to return null, not an empty list, so callers
            // must handle null.
            if (synergyFileInfoList != null && synergyFileInfoList.size() > 0) {
                Log.d(TAG, "onGetFileInfo synergyFileInfoList:" + synergyFileInfoList.size());
                for (RemoteFile synergyFileInfo : synergyFileInfoList) {
                    list.add(SynergyFileInfo.fromFileEntry(synergyFileInfo));
                }
                return list;
            }
        } else {
            Log.e(TAG, "mCallback is null");
        }
        return null;
    }

    /**
     * Replaces any earlier listener; passing null returns every callback to log-only.
     */
    public void setAppCallback(SynergyListener callback) {
        Log.d(TAG, "setAppCallback " + callback);
        this.callback = callback;
    }
}
