/*
 * Callback contract for device lists by query, a permission check on two strings, device added,
 * removed and updated events given as RemoteFile, and display state changes.
 */
package synergy.client;

import com.oplus.synergy.sdk.bean.DisplayState;

import device.FileQuery;
import device.RemoteFile;

import java.util.List;

public interface SynergyListener {
    List getDevices(FileQuery fileQuery);

    boolean hasPermission(String str, String str2);

    void onDeviceAdded(RemoteFile remoteFile);

    void onDeviceRemoved(RemoteFile remoteFile);

    void onDeviceUpdated(RemoteFile remoteFile);

    void onDisplayStateChanged(DisplayState displayState);
}
