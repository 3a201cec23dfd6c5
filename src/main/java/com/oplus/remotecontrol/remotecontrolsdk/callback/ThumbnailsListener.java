/*
 * Receives a list of RemoteThumbnailInfo entries in a single call.
 */
package com.oplus.remotecontrol.remotecontrolsdk.callback;

import java.util.List;

import model.RemoteThumbnailInfo;

public interface ThumbnailsListener {

    void onThumbnailsLoaded(List<RemoteThumbnailInfo> thumbnailList);
}
