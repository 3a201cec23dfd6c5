// Stand-in for the accessory framework SDK's device descriptor (outside code, not served by a
// registry), handed to P2P state listeners. Only the type is used.
package com.heytap.accessory.bean;

public class DeviceInfo {
}
