// Stand-in for the synergy SDK's transferred file info (outside code, not served by a registry), with
// its conversion to and from the app's file entry.
package com.heytap.synergy.api;

import device.RemoteFile;

public class SynergyFileInfo {
    public final String name;

    public SynergyFileInfo(String name) {
        this.name = name;
    }

    public RemoteFile toFileEntry() {
        return new RemoteFile(name);
    }

    public static SynergyFileInfo fromFileEntry(RemoteFile entry) {
        return new SynergyFileInfo(entry.name);
    }
}
