package com.oplus.filemanager.category.remotedevice;

/**
 * List item layout of a remote device's files.
 */
public final class RemoteDeviceLayouts {
    public static int remote_list_item = R.layout.remote_list_item;
}
