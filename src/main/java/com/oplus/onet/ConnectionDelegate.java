package com.oplus.onet;

/**
 * Told whether the ONet client became ready. Failure codes: 1 the service was lost or could not
 * be set up, 3 ONet is disabled, 4 binding was refused.
 */
public interface ConnectionDelegate {
    void onReady();

    void onFailure(int code);
}
