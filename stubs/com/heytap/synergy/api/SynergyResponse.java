// Stand-in for the synergy SDK's response to a request (outside code, not served by a registry).
package com.heytap.synergy.api;

public class SynergyResponse {
    public final int code;
    public final String message;

    public SynergyResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
