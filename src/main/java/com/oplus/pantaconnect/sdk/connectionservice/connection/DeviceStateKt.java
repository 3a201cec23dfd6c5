/*
 * Converts device states between the public DeviceState enum and the protobuf DeviceStateBuffer.
 * Both directions map by name, so a known value round-trips unchanged. UNRECOGNIZED comes back as
 * DISCOVERED and cannot be restored from it.
 */
package com.oplus.pantaconnect.sdk.connectionservice.connection;

import proto.DeviceStateBuffer;

import kotlin.NoWhenBranchMatchedException;

public final class DeviceStateKt {
    public static final DeviceState toExternalType(DeviceStateBuffer deviceStateBuffer) {
        switch (deviceStateBuffer) {
            case DISCOVERED:
                return DeviceState.DISCOVERED;
            case CONNECTED:
                return DeviceState.CONNECTED;
            case DISCONNECTED:
                return DeviceState.DISCONNECTED;
            case LOST:
                return DeviceState.LOST;
            default:
                // Unrecognized values are treated as discovered
                return DeviceState.DISCOVERED;
        }
    }

    /**
     * Covers every DeviceState constant; the default branch throws only for a constant added
     * without a case here.
     */
    public static final DeviceStateBuffer toBufferType(DeviceState deviceState) {
        switch (deviceState) {
            case DISCOVERED:
                return DeviceStateBuffer.DISCOVERED;
            case CONNECTED:
                return DeviceStateBuffer.CONNECTED;
            case DISCONNECTED:
                return DeviceStateBuffer.DISCONNECTED;
            case LOST:
                return DeviceStateBuffer.LOST;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
