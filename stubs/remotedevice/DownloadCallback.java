package remotedevice;

/**
 * Part of the stand-in for the remote-device SDK: the progress of a download. A file's state is
 * 1 while it downloads, 2 when done and 3 when the link broke off.
 */
public interface DownloadCallback extends OperationCallback {
    int STATE_DOWNLOADING = 1;
    int STATE_DONE = 2;
    int STATE_INTERRUPTED = 3;

    /** Overall progress (the index of the file being downloaded). */
    void onProgress(int progress);

    /** Progress of one file in percent. */
    void onFileProgress(String path, int state, float progress);

    static boolean isCompleted(int state) {
        return state == STATE_DONE;
    }

    static boolean isErrorState(int state) {
        return state == STATE_INTERRUPTED;
    }

    static boolean isVisibleProgress(int state) {
        return state == STATE_DOWNLOADING;
    }
}
