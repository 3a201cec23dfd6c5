package remotedevice;

import java.util.List;

import remote.device2.TransferTask;

/** Part of the stand-in for the remote-device SDK: receives one page of a folder's files. */
public interface FileListConsumer {
    void accept(List<TransferTask> files, int errorType);
}
