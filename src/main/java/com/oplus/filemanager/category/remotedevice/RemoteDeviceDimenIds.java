package com.oplus.filemanager.category.remotedevice;

/**
 * Dimensions of a remote device's file grid.
 */
public final class RemoteDeviceDimenIds {
    public static int grid_detail_padding_when_selected = R.dimen.grid_detail_padding_when_selected;
    public static int grid_video_icon_height = R.dimen.grid_video_icon_height;
}
