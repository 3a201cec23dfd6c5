package remotedevice;

import android.net.Uri;

/** Part of the stand-in for the remote-device SDK: told when a file's preview was written to the uri. */
public interface FilePreviewConsumer {
    void accept(int result, Uri uri);
}
