package com.oplus.filemanager.category.remotedevice;

/**
 * Drawables of a remote device's file list.
 */
public final class RemoteDeviceDrawables {
    public static int remote_file_icon = R.drawable.remote_file_icon;
}
