package synergycallback;

import com.heytap.synergy.api.SynergyResponse;

/**
 * The app's side of the synergy service's responses: each response, and the remote screen's
 * connection coming up or going down.
 */
public interface ResponseCallback {
    void onCallback(SynergyResponse response);

    void onWebSocketConnected();

    void onWebSocketDisconnected();
}
