/*
 * Playback-control callback object covering info bundles, errors, media-type changes, loading,
 * position, start, completion, seek, pause and stop. Every method follows one pattern: a debug
 * line with the method name and a null listener reference that prints as "null", then an error
 * line with a fixed message. Unlike the cast-mode, connect and search listeners, these debug lines
 * don't append this object's toString. No argument is read and there are no fields, so calls may
 * come in any order and leave nothing behind.
 */
package com.oplus.cast.service.sdk.router;

import android.os.Bundle;
import android.util.Log;

import com.oplus.cast.service.sdk.ErrorInfo;
import com.oplus.cast.service.sdk.IDeviceControlListener;

public class OCDeviceControlListener extends IDeviceControlListener.Stub {
    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onInfo(Bundle bundle) {
        // The Bundle isn't inspected, so its contents, or a null Bundle, have no effect.
        Log.d("OCDeviceControlListener", "onInfo " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onError(ErrorInfo errorInfo) {
        // errorInfo is neither read nor logged, so the code it carries doesn't reach the log.
        Log.d("OCDeviceControlListener", "onError " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onPlayMediaTypeChange(int type) {
        // The media type int isn't logged, so every value produces the same log text.
        Log.d("OCDeviceControlListener", "onPlayMediaTypeChange " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onLoading() {
        Log.d("OCDeviceControlListener", "onLoading " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onPositionUpdate(long position, long duration) {
        // Neither position nor duration is logged or checked, so any pair of values, including
        // negative ones, is accepted without effect.
        Log.d("OCDeviceControlListener", "onPositionUpdate " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onStart() {
        Log.d("OCDeviceControlListener", "onStart " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onCompletion() {
        Log.d("OCDeviceControlListener", "onCompletion " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onSeekComplete(int position) {
        // The seek position isn't logged or range-checked.
        Log.d("OCDeviceControlListener", "onSeekComplete " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onPause() {
        // Pause, stop, start and completion carry no data, so these two log lines are all these
        // methods produce.
        Log.d("OCDeviceControlListener", "onPause " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }

    @Override // com.oplus.cast.service.sdk.IDeviceControlListener
    public void onStop() {
        Log.d("OCDeviceControlListener", "onStop " + ((IDeviceControlListener) null));
        Log.e("OCDeviceControlListener", "mDeviceSearchListener is NULL");
    }
}
