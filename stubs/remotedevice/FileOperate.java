package remotedevice;

import remote.device2.ThumbnailInfo;

/** Part of the stand-in for the remote-device SDK: receives a remote file's thumbnail. */
public interface FileOperate {
    void onResult(ThumbnailInfo info);
}
