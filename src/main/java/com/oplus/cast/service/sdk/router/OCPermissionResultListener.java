/*
 * Permission-result callback whose denied, granted and canceled methods each write the same single
 * error line and return, so the three outcomes can't be told apart in the log.
 */
package com.oplus.cast.service.sdk.router;

import android.util.Log;

import com.oplus.cast.service.sdk.IHeyCastPermissionResultListener;

public class OCPermissionResultListener extends IHeyCastPermissionResultListener.Stub {
    @Override // com.oplus.cast.service.sdk.IHeyCastPermissionResultListener
    public void onPermissionDenied() {
        // No debug line precedes the error here.
        Log.e("OCPermissionResultListener", "mPermissionResultListener is null");
    }

    @Override // com.oplus.cast.service.sdk.IHeyCastPermissionResultListener
    public void onPermissionGranted() {
        Log.e("OCPermissionResultListener", "mPermissionResultListener is null");
    }

    @Override // com.oplus.cast.service.sdk.IHeyCastPermissionResultListener
    public void onPermissionCanceled() {
        Log.e("OCPermissionResultListener", "mPermissionResultListener is null");
    }
}
