// Stand-in for the synergy SDK's display state (outside code, not served by a registry): whether the
// file window shown on the connected screen is off or on, as the service numbers it.
package com.oplus.synergy.sdk.bean;

public enum DisplayState {
    UNKNOWN,
    OFF,
    ON;

    /** The state the service's number stands for: 0 off, 1 on, anything else unknown. */
    public static DisplayState fromInt(int value) {
        switch (value) {
            case 0:
                return OFF;
            case 1:
                return ON;
            default:
                return UNKNOWN;
        }
    }
}
