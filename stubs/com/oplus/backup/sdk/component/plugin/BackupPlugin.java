package com.oplus.backup.sdk.component.plugin;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

/**
 * Stand-in for the host backup app's SDK (com.oplus.backup.sdk, not served): a plugin the host
 * asks for its data; each file it names is created (emptied) for writing.
 */
public abstract class BackupPlugin extends BRPlugin {
    public abstract void onBackup(Bundle bundle);

    public FileDescriptor getFileDescriptor(String path) {
        return openFile(path, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE);
    }
}
