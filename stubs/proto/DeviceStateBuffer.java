// Stand-in for the connection service's generated wire enum of a device's state (outside code,
// not served by a registry): each state with its wire number; a number it does not know reads as
// UNRECOGNIZED.
package proto;

public enum DeviceStateBuffer {
    DISCOVERED(0),
    CONNECTED(1),
    DISCONNECTED(2),
    LOST(3),
    UNRECOGNIZED(-1);

    private final int number;

    DeviceStateBuffer(int number) {
        this.number = number;
    }

    /** The state with this wire number, or null for a number outside the enum. */
    public static DeviceStateBuffer forNumber(int number) {
        for (DeviceStateBuffer state : values()) {
            if (state != UNRECOGNIZED && state.number == number) {
                return state;
            }
        }
        return null;
    }
}
