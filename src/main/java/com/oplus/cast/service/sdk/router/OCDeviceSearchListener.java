/*
 * Search-result callback that logs every call and also logs an error, but only when the list is
 * non-null and non-empty; the state value and list contents are otherwise ignored.
 */
package com.oplus.cast.service.sdk.router;

import android.util.Log;

import com.oplus.cast.service.sdk.IDeviceSearchListener;

import java.util.List;

public class OCDeviceSearchListener extends IDeviceSearchListener.Stub {
    @Override // com.oplus.cast.service.sdk.IDeviceSearchListener
    public void onDeviceSearched(int state, List list) {
        Log.d("OCDeviceSearchListener", "onDeviceSearched " + ((IDeviceSearchListener) null) + "/" + this);
        if (list == null || list.size() == 0) {
            return;
        }
        Log.e("OCDeviceSearchListener", "mDeviceSearchListener is NULL");
    }
}
