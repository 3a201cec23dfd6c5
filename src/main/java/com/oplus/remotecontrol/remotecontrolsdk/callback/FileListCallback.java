package com.oplus.remotecontrol.remotecontrolsdk.callback;

import java.util.List;

import model.FileListInfo;

/**
 * Local callback for a listing or search of a remote device's files: a result code and the files,
 * the same pair IFileListInfoCallback carries over binder.
 */
public interface FileListCallback {
    void onResult(int code, List<FileListInfo> list);
}
