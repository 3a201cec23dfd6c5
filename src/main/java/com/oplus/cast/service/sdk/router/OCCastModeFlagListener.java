/*
 * Receives cast-window callbacks for show, config change, exit and death, but each method only
 * writes a debug line and an error line and then drops its argument. The debug text concatenates a
 * null listener reference, which Java renders as the literal "null", followed by this object's
 * toString.
 */
package com.oplus.cast.service.sdk.router;

import android.util.Log;

import com.oplus.cast.service.sdk.CastModeFlagInfo;
import com.oplus.cast.service.sdk.ICastModeFlagChangeListener;

public class OCCastModeFlagListener extends ICastModeFlagChangeListener.Stub {
    @Override // com.oplus.cast.service.sdk.ICastModeFlagChangeListener
    public void onMirageWindowShow(CastModeFlagInfo castModeFlagInfo) {
        // castModeFlagInfo is never read, so a null argument passes through without error.
        Log.d("OCCastModeFlagListener", "onMirageWindowShow " + ((ICastModeFlagChangeListener) null) + "/" + this);
        Log.e("OCCastModeFlagListener", "listener is null");
    }

    @Override // com.oplus.cast.service.sdk.ICastModeFlagChangeListener
    public void onMirageWindowConfigChanged(CastModeFlagInfo castModeFlagInfo) {
        Log.d("OCCastModeFlagListener", "onMirageWindConfigChanged " + ((ICastModeFlagChangeListener) null) + "/" + this);
        Log.e("OCCastModeFlagListener", "listener is null");
    }

    @Override // com.oplus.cast.service.sdk.ICastModeFlagChangeListener
    public void onMirageWindowExit(CastModeFlagInfo castModeFlagInfo) {
        Log.d("OCCastModeFlagListener", "onMirageWindowExit " + ((ICastModeFlagChangeListener) null) + "/" + this);
        Log.e("OCCastModeFlagListener", "listener is null");
    }

    @Override // com.oplus.cast.service.sdk.ICastModeFlagChangeListener
    public void onMirageWindowDied(String reason) {
        // The reason string is neither logged nor kept.
        Log.d("OCCastModeFlagListener", "onMirageWindowDied " + ((ICastModeFlagChangeListener) null) + "/" + this);
        Log.e("OCCastModeFlagListener", "listener is null");
    }
}
