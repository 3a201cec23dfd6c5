package com.oplus.filemanager.category.remotedevice;

/**
 * Grid item layout of a remote device's files.
 */
public final class RemoteDeviceLayoutIds {
    public static int remote_grid_item = R.layout.remote_grid_item;
}
