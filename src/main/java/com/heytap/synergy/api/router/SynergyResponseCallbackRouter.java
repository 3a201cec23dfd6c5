/*
 * Receives a response and WebSocket connect and disconnect events over Binder and passes each one
 * unchanged to the ResponseCallback held in the public callback field. While that field is null,
 * each call only logs an error and drops the event.
 */
package com.heytap.synergy.api.router;

import android.util.Log;

import com.heytap.synergy.api.ISynergyResponseCallback;
import com.heytap.synergy.api.SynergyResponse;

import synergycallback.ResponseCallback;

public class SynergyResponseCallbackRouter extends ISynergyResponseCallback.Stub {
  private static final String TAG = "SynergyResponseCallbackRouter";

  public ResponseCallback callback;

  @Override
  public void onCallback(SynergyResponse response) {
    Log.d(TAG, "onCallback");
    // The field is public and can be set or cleared at any time, so it is checked on every call.
    if (callback != null) {
      callback.onCallback(response);
    } else {
      Log.e(TAG, "mCallback is null");
    }
  }

  @Override
  public void onWebSocketConnected() {
    Log.d(TAG, "onWebSocketConnected ");
    if (callback != null) {
      callback.onWebSocketConnected();
    } else {
      Log.e(TAG, "mCallback is null");
    }
  }

  @Override
  public void onWebSocketDisconnected() {
    Log.d(TAG, "onWebSocketDisConnected ");
    if (callback != null) {
      callback.onWebSocketDisconnected();
    } else {
      Log.e(TAG, "mCallback is null");
    }
  }

}
