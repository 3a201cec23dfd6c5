/*
 * Privacy and permission callback object covering list-based grants, revocations and denials, full
 * grants, privacy acceptance and decline, and privacy item changes. Each method writes one fixed
 * error line under the tag "OCPermissionResultListener", the same tag the permission-result
 * listener uses, so filtering the log by this class's name finds nothing.
 */
package com.oplus.cast.service.sdk.router;

import android.util.Log;

import com.oplus.cast.service.sdk.IPrivacyAndPermissionListener;

import java.util.List;

public class OCPrivacyAndPermissionListener extends IPrivacyAndPermissionListener.Stub {
    @Override // com.oplus.cast.service.sdk.IPrivacyAndPermissionListener
    public void onPermissionsGranted(List list) {
        // None of the List arguments are read, so a null or empty list logs the same line as a
        // full one.
        Log.e("OCPermissionResultListener", "onPartialPermissionsDisallowed is null");
    }

    @Override // com.oplus.cast.service.sdk.IPrivacyAndPermissionListener
    public void onPermissionsRevoked(List list) {
        Log.e("OCPermissionResultListener", "onPartialPermissionsGotoGuard is null");
    }

    @Override // com.oplus.cast.service.sdk.IPrivacyAndPermissionListener
    public void onAllPermissionsGranted() {
        Log.e("OCPermissionResultListener", "onPrivacyCanceled is null");
    }

    @Override // com.oplus.cast.service.sdk.IPrivacyAndPermissionListener
    public void onPrivacyDeclined() {
        Log.e("OCPermissionResultListener", "onPrivacyDisallowed is null");
    }

    @Override // com.oplus.cast.service.sdk.IPrivacyAndPermissionListener
    public void onPermissionsDenied(List list) {
        Log.e("OCPermissionResultListener", "onPartialPermissionsAllowed is null");
    }

    @Override // com.oplus.cast.service.sdk.IPrivacyAndPermissionListener
    public void onPrivacyAccepted() {
        Log.e("OCPermissionResultListener", "mPermissionResultListener is null");
    }

    @Override // com.oplus.cast.service.sdk.IPrivacyAndPermissionListener
    public void onPrivacyItemsChanged(List list) {
        Log.e("OCPermissionResultListener", "onPartialPermissionsCanceled is null");
    }
}
